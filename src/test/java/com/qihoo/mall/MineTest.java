/*
 * Checks the Mine tab and the screens it leads to against a local stub mall server. The tests
 * cover the account and order counters, the entries that require login, logging out, feedback,
 * update checks, the coupon list with its paging, and the red-bag reward. Each test resets the
 * app's singletons and starts the server first; tearDown destroys the screens and then stops the
 * server. Server replies arrive off the main thread, so the tests wait on conditions with
 * Requests.until rather than asserting straight away.
 */
package com.qihoo.mall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.qihoo.mall.api.Requests;
import com.qihoo.mall.stub.MallServer;
import com.qihoo.mall.user.LoginSession;
import com.qihoo.mall.user.UCActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MineTest {
    private MallServer server;

    @Before
    public void setUp() throws Exception {
        TestState.reset();
        // The stub server records each call and holds per-user data, which the tests read back,
        // for example its feedback list and its calls.
        server = Requests.startServer();
    }

    @After
    public void tearDown() {
        TestState.close();
        // The screens are destroyed before the server stops, so no screen is left sending requests
        // to a closed port.
        server.stop();
    }

    /** Main on its Mine tab, its start-up work done. */
    private MainActivity mine() {
        ActivityController<MainActivity> controller = TestState.buildActivity(MainActivity.class).setup();
        // A second intent with "tab" 3 switches the running main screen to Mine, the same path
        // that MainActivity.start uses.
        controller.newIntent(new Intent().putExtra("tab", 3)).resume();
        // Runs the main looper's tasks, including delayed ones, for five seconds of looper time,
        // so that start-up requests and posted UI updates finish before the screen is returned.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        return controller.get();
    }

    /**
     * Takes the oldest started intent that has not been read yet and checks that it targets the
     * expected screen. Each call consumes one intent, so the calls must follow the order of the
     * taps.
     */
    private static Intent next(Activity from, Class<?> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void loggedInMineShowsTheAccountTheCountersAndOpensTheEntries() {
        Requests.login("q1", "t1");
        // The stub holds one to-pay order for q1, so the to-pay counter should show "1" once the
        // reply arrives.
        Requests.saveOrder(server, "q1", 1, MallServer.STATUS_TO_PAY);
        MainActivity main = mine();
        assertEquals("user@example.com", ((TextView) main.findViewById(R.id.txt_username)).getText().toString());
        final TextView toPay = main.findViewById(R.id.txt_to_pay_count);
        Requests.until(() -> toPay.getVisibility() == View.VISIBLE && "1".equals(toPay.getText().toString()));

        // Drops intents started during start-up so that next() reads only the intents the taps
        // start.
        shadowOf(main).clearNextStartedActivities();
        TestState.tap(main.findViewById(R.id.rlt_to_pay));
        // The to-pay entry opens the order list on its tab 1.
        assertEquals(1, next(main, MyOrderActivity.class).getIntExtra("tab", -1));
        TestState.tap(main.findViewById(R.id.rlt_my_discount_ticket));
        next(main, MyDiscountTicketActivity.class);
        TestState.tap(main.findViewById(R.id.rlt_hotline));
        assertEquals(Intent.ACTION_DIAL, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void loggedOutEntriesAskForTheLoginAndSettingsLogsOut() {
        // Not logged in, the address entry goes to the login screen, while feedback opens
        // directly.
        MainActivity main = mine();
        shadowOf(main).clearNextStartedActivities();
        TestState.tap(main.findViewById(R.id.rlt_address));
        next(main, UCActivity.class);
        TestState.tap(main.findViewById(R.id.rlt_feedback));
        next(main, FeedbackActivity.class);

        Requests.login("q1", "t1");
        SettingActivity settings = TestState.setupActivity(SettingActivity.class);
        TestState.tap(settings.findViewById(R.id.llt_logout));
        // Logging out asks for confirmation first, and the positive button of the newest dialog
        // confirms it.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
        assertTrue(!LoginSession.isLoggedIn(settings));
        // Once logged out, the settings screen hides its logout row.
        assertEquals(View.GONE, settings.findViewById(R.id.llt_logout).getVisibility());
    }

    @Test
    public void feedbackNeedsContentAndContactThenIsSent() {
        FeedbackActivity feedback = TestState.setupActivity(FeedbackActivity.class);
        View send = feedback.findViewById(R.id.txt_right_btn);
        ((EditText) feedback.findViewById(R.id.edt_content)).setText("很好用");
        TestState.tap(send);
        assertEquals(feedback.getString(R.string.feedback_toast_contact_empty), ShadowToast.getTextOfLatestToast());
        ((EditText) feedback.findViewById(R.id.edt_contact)).setText("13800000000");
        TestState.tap(send);
        // Once both fields are filled, the screen closes after the request succeeds. The stub
        // keeps the content as the first field of each feedback entry.
        Requests.until(feedback::isFinishing);
        assertEquals("很好用", server.feedback.get(0)[0]);
    }

    @Test
    public void updateAnswersNoneSoftOrHard() {
        MainActivity main = mine();
        View check = main.findViewById(R.id.rlt_update);
        TestState.tap(check);
        Requests.until(() -> "已经是最新版本，快点去购物啦！".equals(ShadowToast.getTextOfLatestToast()));

        // The stub's updateType decides the update reply. With its starting value the app reports
        // that it is already up to date; 1 is expected to offer an optional update and 2 a forced
        // one.
        server.updateType = 1;
        TestState.tap(check);
        Dialog soft = offering("新版本");
        soft.findViewById(R.id.btnPositive).performClick();
        // After the update is accepted, a connectivity-change broadcast is sent, and exactly one
        // download request is then expected in the download manager.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        DownloadManager downloads = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
        Requests.until(() -> shadowOf(downloads).getRequestCount() == 1);

        server.updateType = 2;
        TestState.tap(check);
        // Waits for a dialog other than the soft-update one, so that offering() does not match the
        // earlier dialog, which shows the same message.
        Requests.until(() -> ShadowDialog.getLatestDialog() != soft);
        Dialog hard = offering("新版本");
        // The forced-update dialog has no cancel button.
        assertEquals(View.GONE, hard.findViewById(R.id.btnNegative).getVisibility());
    }

    /** The latest dialog once it shows this message. */
    private static Dialog offering(final String message) {
        // Polls until the newest dialog is showing and its content text equals the message. A
        // missing dialog or text view counts as not yet, rather than failing.
        Requests.until(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            TextView text = dialog == null ? null : (TextView) dialog.findViewById(R.id.txtContentText);
            return text != null && dialog.isShowing() && message.equals(text.getText().toString());
        });
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void myCouponsListByStateAndExpand() throws Exception {
        Requests.login("q1", "t1");
        MyDiscountTicketActivity coupons = TestState.setupActivity(MyDiscountTicketActivity.class);
        android.support.v4.view.ViewPager pager = coupons.findViewById(R.id.discount_ticket_pager);
        // The current pager page's fragment supplies the view that holds the pull-to-refresh
        // coupon list.
        View page = ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
        final ListView list = ((PullToRefreshListView) page.findViewById(R.id.ptr_discount_ticket_list)).getRefreshableView();
        // Waits until the adapter has rows beyond its header and footer views, meaning the first
        // page of coupons has arrived.
        Requests.until(() -> list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
        // The first data row sits right after the headers, and shown() scrolls it into view before
        // it is returned.
        View row = TestState.shown(list, list.getHeaderViewsCount());
        // Tapping a coupon's top part expands it to show its usage instructions.
        TestState.tap(row.findViewById(R.id.rlt_discount_ticket_top_part));
        assertEquals(View.VISIBLE, row.findViewById(R.id.use_instruction_tv).getVisibility());
        // The title bar's right button opens the coupon help page, whose address is passed as
        // "url".
        TestState.tap(coupons.findViewById(R.id.txt_right_btn));
        assertEquals("http://mall.example/help/coupon", shadowOf(coupons).getNextStartedActivity().getStringExtra("url"));

        // The list's bottom, reached twice while the next page is on its way, asks for that page once.
        final PullToRefreshListView pulled = page.findViewById(R.id.ptr_discount_ticket_list);
        Requests.whileRequestsWait(() -> {
            for (int i = 0; i < 2; i++) {
                // With the first visible item at 0 and the visible count equal to the total, the
                // list reports that its last item is in view. The idle scroll state that follows
                // is what triggers loading the next page.
                pulled.onScroll(list, 0, list.getCount(), list.getCount());
                pulled.onScrollStateChanged(list, android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            }
        });
        // Counts coupon requests for any page other than 1; exactly one is expected despite the
        // two bottom events.
        assertEquals(1, server.calls.stream().filter(call -> call.startsWith("app/mycoupon") && !call.contains("page=1")).count());
    }

    @Test
    public void theRedBagIsClaimedOnceThenSaidClaimed() {
        Requests.login("q1", "t1");
        MainActivity main = mine();
        // Logged in, the Mine tab offers the red bag in a dialog, which is recognised by its "want
        // to receive" view.
        Requests.until(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.red_bag_want_receive_tv) != null);
        Dialog offer = ShadowDialog.getLatestDialog();
        offer.findViewById(R.id.red_bag_want_receive_tv).performClick();
        // After the claim, a new dialog with a use-time field shows success, and the stub marks
        // q1's bag as claimed.
        Requests.until(() -> ShadowDialog.getLatestDialog() != offer
                && ShadowDialog.getLatestDialog().findViewById(R.id.txt_use_time) != null);
        assertTrue(server.user("q1").redBagClaimed);

        Dialog success = ShadowDialog.getLatestDialog();
        // Asking for the reward again should bring a new dialog saying the bag was already
        // claimed, without the use-time field.
        main.redBagManager.requestReward(true, true);
        Requests.until(() -> ShadowDialog.getLatestDialog() != success);
        assertEquals("您已领取过红包", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.receive_state_des_tv)).getText().toString());
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.txt_use_time));
    }
}
