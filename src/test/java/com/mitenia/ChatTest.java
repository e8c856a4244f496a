/*
 * Drives the customer-service chat end to end under Robolectric, against a ChatServer and a mall
 * server started in setUp. One long test opens the chat from MainActivity and then goes through
 * sending, receiving, retries, emoji input, rating, leaving a message, gallery, camera and voice
 * messages, playback, the offline dialog and a refused session. Every step shares the same
 * ChatActivity and ChatServer, so later steps depend on the state earlier ones leave; this is why
 * counts of server.received are taken just before a step. The private helpers find messages by
 * matching their text through getSender.
 */
package com.mitenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.mitenia.activity.ChatActivity;
import com.mitenia.chat.ChatManager;
import com.qihoo.mall.MainActivity;
import com.qihoo.mall.R;
import com.qihoo.mall.TestState;
import org.robolectric.shadows.ShadowDialog;
import com.qihoo.mall.api.Requests;
import com.qihoo.mall.stub.ChatServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    private ChatServer server;
    private com.qihoo.mall.stub.MallServer mall;
    private TimeZone zone;

    @Before
    public void setUp() throws Exception {
        TestState.reset();
        TestState.onWifi();
        mall = Requests.startServer();
        server = new ChatServer();
        // The chat server's config URL is published as a system property before any activity is
        // built.
        System.setProperty("chat.config", server.configUrl());
        // Online service answers from 8:00 to 22:00 local time: a zone where it is now noon.
        zone = TimeZone.getDefault();
        int utcHour = java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC).getHour();
        // Example: at 03:00 UTC, utcHour is 3 and offset 9, giving "GMT+09:00", where it is 12:00;
        // at 20:00 UTC, offset -8 gives "GMT-08:00". %+03d writes a sign and at least two digits.
        int offset = 12 - utcHour;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset > 14 ? offset - 24 : offset)));
    }

    @After
    public void tearDown() {
        TestState.close();
        // The default zone is JVM-wide, so the zone saved in setUp is put back; otherwise later
        // tests would run in the shifted zone.
        TimeZone.setDefault(zone);
        server.stop();
        mall.stop();
    }

    @Test
    public void chatOpenedFromMineLogsInSendsAndReceives() throws Exception {
        ActivityController<MainActivity> main = TestState.buildActivity(MainActivity.class).setup();
        // The tab extra arrives through newIntent after setup, the path a running activity takes
        // for a new intent; the customer-service row is then looked up.
        main.newIntent(new Intent().putExtra("tab", 3)).resume();
        // Clearing this queue makes getNextStartedActivity below return the activity the tap
        // starts, not one started during setup.
        shadowOf(main.get()).clearNextStartedActivities();
        TestState.tap(main.get().findViewById(R.id.rlt_contact_customer_service));
        Intent open = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());

        ChatActivity chat = TestState.buildActivity(ChatActivity.class, open).setup().get();
        // The connectivity broadcast is sent after the chat screen is set up. The next condition
        // needs both a login on the server and ServerLoader's paused flag.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Requests.until(() -> !server.logins.isEmpty() && com.mitenia.chatnet.ServerLoader.getInstance().paused);
        // The new session tells the agent which goods the visitor came from.
        Requests.until(() -> server.received.stream().anyMatch(sent -> sent.contains("systype=\"goodsinfo\"")));

        ((EditText) chat.findViewById(R.id.et_sendmessage)).setText("请问T恤有货吗");
        chat.findViewById(R.id.btn_send).performClick();
        Requests.until(() -> server.received.contains("请问T恤有货吗"));

        server.agentSays("有货的");
        Requests.until(() -> shows("有货的"));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(sent -> "com.mitenia.msgbroadcast".equals(sent.getAction())));

        // A long press on the agent's message offers to copy its text.
        final ListView messages = chat.findViewById(R.id.chatListView);
        // Keeps the last ChatMessage whose text is the agent's reply; the long press then goes to
        // that row's content view.
        int agentRow = -1;
        for (int i = 0; i < messages.getAdapter().getCount(); i++) {
            Object item = messages.getAdapter().getItem(i);
            if (item instanceof com.mitenia.model.ChatMessage && "有货的".equals(((com.mitenia.model.ChatMessage) item).getSender())) {
                agentRow = i;
            }
        }
        // getView builds the row fresh, with no recycled view. The popup's copy button must then
        // put the reply on the clipboard.
        messages.getAdapter().getView(agentRow, null, messages).findViewById(R.id.tv_chatcontent).performLongClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_copytext).performClick();
        android.text.ClipboardManager clipboard = (android.text.ClipboardManager) chat.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        assertEquals("有货的", clipboard.getText().toString());
        Requests.until(() -> "1".equals(sent("请问T恤有货吗")));

        // A message the server keeps refusing is sent three times more, then shown as failed.
        server.refuseMessages = true;
        ((EditText) chat.findViewById(R.id.et_sendmessage)).setText("还在吗");
        chat.findViewById(R.id.btn_send).performClick();
        // Flag "2" is the failed state. Four received copies are the first send plus three
        // retries, and refuseMessages is switched off again so later sends go through.
        Requests.until(() -> "2".equals(sent("还在吗")));
        assertEquals(4, server.received.stream().filter("还在吗"::equals).count());
        server.refuseMessages = false;

        // The face panel: an emoji goes in as its picture and the delete key takes the whole code.
        EditText input = chat.findViewById(R.id.et_sendmessage);
        com.mitenia.view.FaceRelativeLayout faces = chat.findViewById(R.id.FaceRelativeLayout);
        chat.findViewById(R.id.btn_face).performClick();
        assertEquals(android.view.View.VISIBLE, chat.findViewById(R.id.ll_facechoose).getVisibility());
        // Grid position 0 inserts "[微笑] " shown as one ImageSpan. The test treats position 8 as
        // the delete key, and two presses of it leave the field empty.
        faces.onItemClick(null, null, 0, 0);
        assertEquals("[微笑] ", input.getText().toString());
        assertEquals(1, input.getText().getSpans(0, input.length(), android.text.style.ImageSpan.class).length);
        faces.onItemClick(null, null, 8, 0);
        faces.onItemClick(null, null, 8, 0);
        assertEquals("", input.getText().toString());

        // Rating the service sends the chosen level as a message.
        int sentBefore = server.received.size();
        com.mitenia.activity.ValuationActivity rate = TestState.setupActivity(com.mitenia.activity.ValuationActivity.class);
        rate.findViewById(R.id.re_good).performClick();
        rate.findViewById(R.id.sdk_define).performClick();
        Requests.until(() -> server.received.size() > sentBefore);

        // A left message needs a phone number or e-mail, then goes to the manage server.
        com.mitenia.activity.LeaveMsgActivity leave = TestState.setupActivity(com.mitenia.activity.LeaveMsgActivity.class);
        ((EditText) leave.findViewById(R.id.tv_leavemsg)).setText("请联系我");
        ((EditText) leave.findViewById(R.id.tv_name)).setText("张先生");
        // The first tap has text and a name but no phone or e-mail, so only the tip toast appears.
        // After a phone number is added, the second tap must deliver the message and finish the
        // screen.
        leave.findViewById(R.id.sdk_chat_finsh).performClick();
        assertEquals(leave.getString(R.string.xn_tt_leavemsgtip_phoneormail), ShadowToast.getTextOfLatestToast());
        ((EditText) leave.findViewById(R.id.tv_phone)).setText("13800000000");
        leave.findViewById(R.id.sdk_chat_finsh).performClick();
        Requests.until(() -> !server.leaveMessages.isEmpty() && leave.isFinishing());
        assertEquals("请联系我", server.leaveMessages.get(0).get("msg_content"));

        // A picture picked from the gallery is uploaded to the file server and sent as an image.
        java.io.File picture = new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(), "photo.png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(picture)) {
            android.graphics.Bitmap.createBitmap(64, 64, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        android.content.ContentProvider gallery = new android.content.ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public android.database.Cursor query(android.net.Uri uri, String[] p, String s, String[] a, String o) {
                android.database.MatrixCursor cursor = new android.database.MatrixCursor(new String[] {"_id", "_data"});
                cursor.addRow(new Object[] {1, picture.getAbsolutePath()});
                return cursor;
            }
            @Override public String getType(android.net.Uri uri) { return "image/png"; }
            @Override public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues v) { return null; }
            @Override public int delete(android.net.Uri uri, String s, String[] a) { return 0; }
            @Override public int update(android.net.Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
        };
        org.robolectric.shadows.ShadowContentResolver.registerProviderInternal(android.provider.MediaStore.AUTHORITY, gallery);
        int beforePicture = server.received.size();
        com.mitenia.activity.ShowPhotoActivity photo = TestState.setupActivity(com.mitenia.activity.ShowPhotoActivity.class);
        // ShowPhotoActivity must start an ACTION_PICK for a result during setup. The test answers
        // it with RESULT_OK and a media URI.
        Intent pick = shadowOf(photo).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(photo).receiveResult(pick, android.app.Activity.RESULT_OK,
                new Intent().setData(android.net.Uri.parse("content://media/external/images/media/1")));
        Requests.until(() -> server.files.size() == 1 && server.received.size() > beforePicture);
        assertTrue(server.received.get(server.received.size() - 1).contains("/files/"));

        // A photo from the camera app is uploaded and sent as an image.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        android.content.pm.ResolveInfo camera = new android.content.pm.ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE), camera);
        int beforePhoto = server.received.size();
        com.mitenia.activity.ShowCameraActivity shot = TestState.setupActivity(com.mitenia.activity.ShowCameraActivity.class);
        Intent capture = shadowOf(shot).getNextStartedActivityForResult().intent;
        // The app picks the photo's location through EXTRA_OUTPUT. The test writes a 64 by 48 JPEG
        // there, creating the folders, and returns RESULT_OK with null data because the picture is
        // at that path rather than in the result.
        java.io.File taken = new java.io.File(((android.net.Uri) capture.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT)).getPath());
        taken.getParentFile().mkdirs();
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(taken)) {
            android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(shot).receiveResult(capture, android.app.Activity.RESULT_OK, null);
        Requests.until(() -> server.files.size() == 2 && server.received.size() > beforePhoto);

        // The full-screen viewer shows an uploaded picture and saves it to storage.
        String shown = server.configUrl() + "/files/" + server.files.keySet().iterator().next();
        com.mitenia.activity.XNDialogImageActivity viewer = TestState.buildActivity(com.mitenia.activity.XNDialogImageActivity.class,
                new Intent().putExtra("url", shown).putExtra("extension", "jpg").putExtra("locationurl", "")).setup().get();
        viewer.findViewById(R.id.tv_stolocal).performClick();
        assertEquals(viewer.getString(R.string.xn_tt_savepicture_success), ShadowToast.getTextOfLatestToast());
        java.io.File[] saved = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "xnuserstorage").listFiles();
        assertTrue(saved != null && java.util.Arrays.stream(saved).anyMatch(f -> f.getName().endsWith("user.jpg")));

        // A voice message: hold the record button while the microphone fills the file, let go after
        // a second; the recording is uploaded and sent.
        chat.findViewById(R.id.btn_voice).performClick();
        android.view.View record = chat.findViewById(R.id.btn_record);
        int beforeVoice = server.received.size();
        // The two touch events carry event times 0 and 1200 ms, so the hold lasts 1.2 seconds.
        record.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 10, 200, 0));
        // encodedVoicePath is read only after ACTION_DOWN. Bytes starting with the AMR file header
        // are then written at that path.
        String recording = org.robolectric.util.ReflectionHelpers.getField(chat, "encodedVoicePath");
        java.nio.file.Files.write(java.nio.file.Paths.get(recording), "#!AMR\nvoice".getBytes("UTF-8"));
        Requests.until(() -> ChatActivity.recordVolume >= 1);
        record.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 1200, android.view.MotionEvent.ACTION_UP, 10, 200, 0));
        Requests.until(() -> server.files.size() == 3 && server.received.size() > beforeVoice);
        assertTrue(server.received.get(server.received.size() - 1).contains(".amr"));

        // Tapping the sent voice row downloads the clip once and plays it.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(
                source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));
        final ListView list = chat.findViewById(R.id.chatListView);
        // The visitor's voice message, once the server took it.
        java.util.function.Predicate<com.mitenia.model.ChatMessage> sentVoice = message -> "1".equals(message.getFlag());
        // The visitor's voice row counts only after the server accepted it. A tap on its
        // i_tv_chatcc view must set the adapter's static isPlaying flag.
        Requests.until(() -> voiceRow(list, sentVoice) >= 0);
        TestState.tap(TestState.shown(list, voiceRow(list, sentVoice)).findViewById(R.id.i_tv_chatcc));
        Requests.until(() -> org.robolectric.util.ReflectionHelpers.<Boolean>getStaticField(
                com.mitenia.adapter.ChatMessageAdapter.class, "isPlaying"));

        // The agent's voice message plays when tapped too.
        final String clip = server.agentSendsVoice("#!AMR\nagent".getBytes("UTF-8"));
        java.util.function.Predicate<com.mitenia.model.ChatMessage> agent = message -> message.getStatus().startsWith("agent");
        Requests.until(() -> voiceRow(list, agent) >= 0);
        TestState.tap(TestState.shown(list, voiceRow(list, agent)).findViewById(R.id.i_tv_chatcc));
        // The list's adapter is a HeaderViewListAdapter, so playingUrl is read from the adapter it
        // wraps and must end in "/" plus the clip name agentSendsVoice returned.
        Requests.until(() -> org.robolectric.util.ReflectionHelpers.<String>getField(((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter(), "playingUrl").endsWith("/" + clip));

        // With the network gone, a tap on the input bar offers to leave a message or to connect again.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        // With no active network, each tap brings up a dialog. The negative button must close it,
        // and the positive one must start LeaveMsgActivity.
        TestState.tap(chat.findViewById(R.id.btn_face));
        TestState.tap(ShadowDialog.getLatestDialog().findViewById(R.id.negativeButton));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        TestState.tap(chat.findViewById(R.id.btn_face));
        TestState.tap(ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton));
        assertEquals(com.mitenia.activity.LeaveMsgActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        // A session without an app key is refused.
        ChatManager.startChat(chat, "", "u1", "visitor", "", "setting1", "客服", "", "", "", "");
        assertEquals(chat.getString(R.string.xn_toast_paramserror), ShadowToast.getTextOfLatestToast());
    }

    /** The list position of the first voice message that also passes the test, or -1. */
    private static int voiceRow(ListView list, java.util.function.Predicate<com.mitenia.model.ChatMessage> test) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // The test takes a thumbnail of "6" to mark a voice message; the first row that passes
            // both checks is returned.
            if (item instanceof com.mitenia.model.ChatMessage && "6".equals(((com.mitenia.model.ChatMessage) item).getThumbnail())
                    && test.test((com.mitenia.model.ChatMessage) item)) {
                return i;
            }
        }
        return -1;
    }

    /** The send status of the listed message with this text (1 once the server took it). */
    private static String sent(String text) {
        // Loops over a copy of the shared list, so an element added during the loop cannot make
        // this iterator throw ConcurrentModificationException.
        for (com.mitenia.model.ChatMessage message : new java.util.ArrayList<com.mitenia.model.ChatMessage>(ChatManager.chatMessages)) {
            if (text.equals(message.getSender())) {
                // The first match decides. Null means no message with this text exists yet, which
                // the callers' equals checks treat as not sent.
                return message.getFlag();
            }
        }
        return null;
    }

    /** Whether the chat's list holds a message with this text. */
    private static boolean shows(String text) {
        for (com.mitenia.model.ChatMessage message : new java.util.ArrayList<com.mitenia.model.ChatMessage>(ChatManager.chatMessages)) {
            if (text.equals(message.getSender())) {
                return true;
            }
        }
        return false;
    }
}
