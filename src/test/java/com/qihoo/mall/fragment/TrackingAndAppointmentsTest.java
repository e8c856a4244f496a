/*
 * Checks order tracking and the appointments list against a stub mall server, with q1 logged in by
 * setUp. The tracking test saves an order waiting for receipt and starts MyOrderHistoryActivity
 * through its static start helper. It then builds that screen from the captured intent and reads
 * the list. The appointments test first makes loading fail, restores the API setting, retries
 * through the error view and opens a row.
 */
package com.qihoo.mall.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.qihoo.mall.MyAppointmentActivity;
import com.qihoo.mall.MyOrderHistoryActivity;
import com.qihoo.mall.R;
import com.qihoo.mall.SingleWebViewActivity;
import com.qihoo.mall.TestState;
import com.qihoo.mall.api.Requests;
import com.qihoo.mall.model.CommonOrderItem;
import com.qihoo.mall.stub.MallServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackingAndAppointmentsTest {
    private MallServer server;

    @Before
    public void setUp() throws Exception {
        TestState.reset();
        server = Requests.startServer();
        Requests.login("q1", "t1");
    }

    @After
    public void tearDown() {
        TestState.close();
        server.stop();
    }

    @Test
    public void trackingShowsTheHeaderAndEveryEntry() {
        MallServer.Order order = Requests.saveOrder(server, "q1", 1, MallServer.STATUS_TO_RECEIVE);
        // The start helper only needs some activity to launch from, so a plain Activity is set up
        // for it; the tracking number is SF followed by the order id.
        MyOrderHistoryActivity.start(TestState.setupActivity(Activity.class),
                new CommonOrderItem(order.id, order.orderId, "待收货", order.time, "SF" + order.orderId));
        // The intent is taken from the application's queue, since it was started from that plain
        // Activity rather than the screen under test.
        Intent started = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
        MyOrderHistoryActivity tracking = TestState.buildActivity(MyOrderHistoryActivity.class, started).setup().get();
        final ListView history = tracking.findViewById(R.id.list_history);
        // The list waits for its headers plus exactly two tracking entries.
        Requests.until(() -> history.getAdapter() != null
                && history.getAdapter().getCount() == history.getHeaderViewsCount() + 2);
        // The view at position 0 must hold the order id line, built by the adapter directly rather
        // than taken from the screen.
        TextView id = history.getAdapter().getView(0, null, history).findViewById(R.id.txt_order_id);
        assertEquals(true, id.getText().toString().contains(order.orderId));
    }

    @Test
    public void appointmentsRetryAfterAnErrorAndBuyNowOpensItsPage() {
        String live = System.getProperty("mall.api");
        // Repointing the API property makes the first load fail, so the error view appears; the
        // live value is kept for restoring.
        System.setProperty("mall.api", "http://127.0.0.1:1");
        MyAppointmentActivity appointments = TestState.setupActivity(MyAppointmentActivity.class);
        final View error = appointments.findViewById(R.id.llt_net_error);
        Requests.until(() -> error.getVisibility() == View.VISIBLE);

        System.setProperty("mall.api", live);
        // With the real setting back, tapping the error view retries the load; afterwards the
        // loading view is hidden.
        error.performClick();
        final ListView list = ((PullToRefreshListView) appointments.findViewById(R.id.my_appointment_list)).getRefreshableView();
        Requests.until(() -> list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
        assertEquals(View.GONE, appointments.findViewById(R.id.rlt_network_loading).getVisibility());

        View row = TestState.shown(list, list.getHeaderViewsCount());
        // Tapping a row's top part reveals its appointment time; go_to_buy opens a web page.
        TestState.tap(row.findViewById(R.id.rlt_top_part));
        assertEquals(View.VISIBLE, row.findViewById(R.id.product_appointment_time_tv).getVisibility());
        TestState.tap(row.findViewById(R.id.go_to_buy));
        Intent buy = shadowOf(appointments).getNextStartedActivity();
        assertEquals(SingleWebViewActivity.class.getName(), buy.getComponent().getClassName());
    }
}
