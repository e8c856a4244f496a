package com.mitenia.chatnet;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import com.mitenia.chat.ChatManager;
import com.mitenia.db.ChatDao;
import com.mitenia.db.DatabaseManager;
import com.mitenia.model.ChatMessage;
import com.mitenia.voice.BusyFlag;

/**
 * Stores a received chat message if its msgid is not saved yet, updates the
 * unread total and broadcasts it; an already saved message from a
 * non-_T2D_ user gets its send status updated instead.
 */
final class MessageSaveTask extends Thread {

    /** Outer manager reference, used to reach messageDao. */
    private final ConnectionManager connectionManager;

    /** Message built from the received entry. */
    private final ChatMessage chatMessage;

    /** settingId. */
    private final String settingId;

    /** msgid string. */
    private final String msgId;

    /** userid of the message's sender. */
    private final String userId;

    /** usericon url. */
    private final String userIcon;

    /** Outer context (used for broadcast intents). */
    private final Context context;

    /** Handler to post the list refresh onto. */
    private final Handler handler;

    MessageSaveTask(final ConnectionManager connectionManager,
                    final ChatMessage chatMessage,
                    final String settingId,
                    final String msgId,
                    final String userId,
                    final String userIcon,
                    final Context context,
                    final Handler handler) {
        super();
        this.connectionManager = connectionManager;
        this.chatMessage = chatMessage;
        this.settingId = settingId;
        this.msgId = msgId;
        this.userId = userId;
        this.userIcon = userIcon;
        this.context = context;
        this.handler = handler;
    }

    /**
     * Runs on its own thread. It reads ConnectionManager.messageDao at run time, which
     * startPolling replaces on each poll.
     */
    @Override
    public final void run() {
        // Message types 5 and 4 are not stored
        if (String.valueOf(5).equals(chatMessage.getThumbnail())
                || String.valueOf(4).equals(chatMessage.getThumbnail())) {
            return;
        }
        // Without a settingId nothing is stored or broadcast.
        if (settingId == null) {
            return;
        }
        // Check for an existing row with this msgid
        final ChatDao chatDao = connectionManager.messageDao;
        final String queryMsgid = msgId;
        boolean msgidAbsent = true;
        final SQLiteDatabase db =
                DatabaseManager.getInstance().openReadable();
        Cursor localCursor = db.rawQuery(
                "select * from listChat where msgid=?", new String[]{queryMsgid});
        // An empty result makes moveToLast false, so the loop exits with msgidAbsent still true. A
        // row with a non-null msgid marks the message as already saved.
        while (localCursor.moveToLast()) {
            if (localCursor.getString(
                    localCursor.getColumnIndex("msgid")) != null) {
                msgidAbsent = false;
                break;
            }
        }
        // The cursor is closed before any write.
        localCursor.close();

        if (msgidAbsent) {
            // Insert the message
            final ChatDao dao2 = connectionManager.messageDao;
            dao2.insertMessage(chatMessage);
            final String msgidDebug = "msgid:" + msgId;
            BusyFlag.waitWhileBusy();
            // If the icon changed, update both type-0 and type-2 rows
            if (userId.contains("_T2D_")) {
                String sIconDebug = "usericon，tchat：" + userIcon;
                BusyFlag.waitWhileBusy();
                final ChatDao dao3 = connectionManager.messageDao;
                final ChatDao dao4 = connectionManager.messageDao;
                if (dao3.isIconChanged(String.valueOf(0), userId, userIcon)
                        || dao4.isIconChanged(String.valueOf(2), userId, userIcon)) {
                    final ChatDao daoUpdate = connectionManager.messageDao;
                    daoUpdate.updateUserIcon(userId, String.valueOf(0), userIcon);
                    final ChatDao daoUpdate2 = connectionManager.messageDao;
                    daoUpdate2.updateUserIcon(userId, String.valueOf(2), userIcon);
                }
            }
            if (!ChatManager.chatReady) {
                // Chat not ready: increment the unread total and broadcast it.
                final ChatDao dao = connectionManager.messageDao;
                // Increments the stored total. For example, 4 is stored as "5" and broadcast as
                // "5" along with the settingid.
                int oldCount = dao.getGroupTotal(settingId, ChatManager.settings.getDistrict());
                connectionManager.messageDao.updateGroupTotal(settingId,
                        ChatManager.settings.getDistrict(), String.valueOf(oldCount + 1));
                final String sTotal = String.valueOf(oldCount + 1);
                final String sSettingId = settingId;
                final Intent intent = new Intent();
                intent.setAction("com.mitenia.msgbroadcast");
                intent.putExtra("total", sTotal);
                intent.putExtra("settingid", sSettingId);
                context.sendBroadcast(intent);
            } else {
                // Chat ready: zero the unread total, broadcast it and
                // refresh the chat list on the handler.
                connectionManager.messageDao.updateGroupTotal(settingId,
                        ChatManager.settings.getDistrict(), String.valueOf(0));
                final String tmp = String.valueOf(0);
                final String sSettingId2 = settingId;
                final Intent intent2 = new Intent();
                intent2.setAction("com.mitenia.msgbroadcast");
                intent2.putExtra("total", tmp);
                intent2.putExtra("settingid", sSettingId2);
                context.sendBroadcast(intent2);
                // The refresh runs on the handler's thread, not this worker. It happens only while
                // the current settingId still matches this message's settingId.
                handler.post(new Runnable() {
                    public final void run() {
                        if (ChatManager.settings.getDistrict() != null
                                && ChatManager.settings.getCity().equals(settingId)) {
                            ChatManager.refreshChatList(ChatManager.pageSize, true);
                        }
                    }
                });
            }
        } else {
            // msgid already saved: for non-_T2D_ users set the row's
            // status to 1.
            if (!userId.contains("_T2D_")) {
                // Status "1" is written only to rows matching both this msgid and this userid.
                connectionManager.messageDao.updateSendStatusByMsgId(
                        msgId, String.valueOf(1), userId);
            }
        }
    }
}
