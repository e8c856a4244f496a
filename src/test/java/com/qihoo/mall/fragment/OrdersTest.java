/*
 * Tests the order list and order detail screens for user q1. Each order is saved through the app's
 * own order request with one of product 301, and the test then sets its status on the server's
 * order. MyOrderActivity opens on the tab given by the tab extra, and rows are read from the list
 * on the pager's current page. The detail screen is opened with the order's id. Waits cover both
 * the screens' reloads and the order fields on the server, status and address, that the app's
 * calls change.
 */
package com.qihoo.mall.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.qihoo.mall.ApplyReturnActivity;
import com.qihoo.mall.MyOrderActivity;
import com.qihoo.mall.MyOrderHistoryActivity;
import com.qihoo.mall.OrderDetailActivity;
import com.qihoo.mall.OrderSuccessActivity;
import com.qihoo.mall.R;
import com.qihoo.mall.TestState;
import com.qihoo.mall.api.Requests;
import com.qihoo.mall.stub.MallServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class OrdersTest {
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

    /**
     * Saves one of product 301 as q1 and sets the status on the order object that saveOrder
     * returns. Later waits read that same object, so they see the app's changes to it.
     */
    private MallServer.Order order(int status) {
        return Requests.saveOrder(server, "q1", 1, status);
    }

    /**
     * Finds the list on the shown page by asking the pager's adapter for the fragment at the
     * current item, which the tab extra chose.
     */
    private ListView shownList(MyOrderActivity orders) {
        android.support.v4.view.ViewPager pager = orders.findViewById(R.id.pager);
        View page = ((com.qihoo.mall.adapter.OrderPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
        return ((com.handmark.pulltorefresh.library.PullToRefreshListView) page.findViewById(R.id.ptr_order_list)).getRefreshableView();
    }

    private View row(final ListView list) {
        // Waits until the adapter has at least one row beyond its headers and footers, then
        // returns the first of those rows.
        Requests.until(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
        View row = TestState.shown(list, list.getHeaderViewsCount());
        return row;
    }

    @Test
    public void toPayTabListsTheUnpaidOrderAndItsRowOpensPayAndDetail() throws Exception {
        // On tab 1 the unpaid order's row shows its order number and hides the confirm-receipt
        // button.
        MallServer.Order unpaid = order(MallServer.STATUS_TO_PAY);
        MyOrderActivity orders = TestState.buildActivity(MyOrderActivity.class, new Intent().putExtra("tab", 1)).setup().get();
        View row = row(shownList(orders));
        assertEquals("订单号：" + unpaid.orderId, ((TextView) row.findViewById(R.id.txt_order_id)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.txt_finish).getVisibility());

        // Pay opens OrderSuccessActivity, and the top part opens the detail screen with the
        // order's id. The two are read in that order from the shadow.
        TestState.tap(row.findViewById(R.id.txt_pay));
        Intent pay = shadowOf(orders).getNextStartedActivity();
        assertEquals(OrderSuccessActivity.class.getName(), pay.getComponent().getClassName());
        TestState.tap(row.findViewById(R.id.rlt_top_part));
        Intent detail = shadowOf(orders).getNextStartedActivity();
        assertEquals(OrderDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(unpaid.id, detail.getStringExtra("id"));
    }

    @Test
    public void confirmingReceiptFinishesTheOrderAndReloadsTheList() throws Exception {
        // On tab 3 the sent order's row offers order history and confirm receipt.
        MallServer.Order sent = order(MallServer.STATUS_TO_RECEIVE);
        MyOrderActivity orders = TestState.buildActivity(MyOrderActivity.class, new Intent().putExtra("tab", 3)).setup().get();
        final ListView list = shownList(orders);
        View row = row(list);
        TestState.tap(row.findViewById(R.id.txt_view_his));
        assertEquals(MyOrderHistoryActivity.class.getName(), shadowOf(orders).getNextStartedActivity().getComponent().getClassName());

        TestState.tap(row.findViewById(R.id.txt_finish));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
        // After confirming, the server marks the order done and the reloaded list has no order
        // rows left.
        Requests.until(() -> sent.status == MallServer.STATUS_DONE
                && list.getAdapter().getCount() == list.getHeaderViewsCount() + list.getFooterViewsCount());
    }

    @Test
    public void aDoneOrderOffersReturn() throws Exception {
        // On tab 0 the done order's row offers a return.
        order(MallServer.STATUS_DONE);
        MyOrderActivity orders = TestState.buildActivity(MyOrderActivity.class, new Intent().putExtra("tab", 0)).setup().get();
        View row = row(shownList(orders));
        TestState.tap(row.findViewById(R.id.txt_return));
        assertEquals(ApplyReturnActivity.class.getName(), shadowOf(orders).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cancellingAnUnpaidOrderOrAPaidOneUsesItsOwnCall() throws Exception {
        // An unpaid order and a paid, unsent order go through the same steps. Each shows the
        // address-change marker, and each ends with its server order cancelled and the detail
        // screen finishing.
        for (int status : new int[] {MallServer.STATUS_TO_PAY, MallServer.STATUS_TO_SEND}) {
            final MallServer.Order order = order(status);
            final OrderDetailActivity detail = TestState.buildActivity(OrderDetailActivity.class,
                    new Intent().putExtra("id", order.id)).setup().get();
            final TextView id = detail.findViewById(R.id.txt_id);
            // The detail screen has loaded once its id text contains the order number.
            Requests.until(() -> id.getText().toString().contains(order.orderId));
            assertEquals(View.VISIBLE, detail.findViewById(R.id.imgAddressModifyIndexer).getVisibility());
            TestState.tap(detail.findViewById(R.id.txt_cancel));
            ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
            Requests.until(() -> order.status == MallServer.STATUS_CANCELLED && detail.isFinishing());
        }
    }

    @Test
    public void aPayableOrdersAddressIsChangedFromItsDetailAndASentOneIsFixed() throws Exception {
        final MallServer.Order order = order(MallServer.STATUS_TO_PAY);
        // The server's address carries area names but no area codes, and its full text starts with
        // those names.
        order.address = new org.json.JSONObject().put("realname", "张三").put("mobile", "13800000000").put("postcode", "100000")
                .put("province", "北京市").put("city", "北京市").put("county", "东城区").put("address", "北京市 北京市 东城区 示例路1号");
        final OrderDetailActivity detail = TestState.buildActivity(OrderDetailActivity.class,
                new Intent().putExtra("id", order.id)).setup().get();
        final TextView name = detail.findViewById(R.id.txt_name);
        Requests.until(() -> ((TextView) detail.findViewById(R.id.txt_id)).getText().toString().contains(order.orderId));
        TestState.tap(detail.findViewById(R.id.lltAdressInfo));
        Intent edit = shadowOf(detail).getNextStartedActivity();
        // Tapping the address starts the editor with op 3, and the editor is then built from that
        // intent.
        assertEquals(3, edit.getIntExtra("op", -1));
        com.qihoo.mall.MyAddressDetailActivity editor = TestState.buildActivity(com.qihoo.mall.MyAddressDetailActivity.class, edit).setup().get();
        // The order's address comes by area names: the editor shows them and the street as they are.
        assertEquals("北京市 北京市 东城区 ", ((TextView) editor.findViewById(R.id.txt_pcd)).getText().toString());
        // The street is the full text with the leading area names removed: 北京市 北京市 东城区 示例路1号
        // leaves 示例路1号.
        assertEquals("示例路1号", ((TextView) editor.findViewById(R.id.edt_address)).getText().toString());
        ((android.widget.EditText) editor.findViewById(R.id.edt_name)).setText("王五");
        TestState.tap(editor.findViewById(R.id.txt_right_btn));
        // Only the name changes. County and full address come back exactly as set, so the area
        // names survive the save without codes.
        Requests.until(() -> editor.isFinishing() && "王五".equals(order.address.optString("realname")));
        assertEquals("东城区", order.address.optString("county"));
        assertEquals("北京市 北京市 东城区 示例路1号", order.address.optString("address"));
        // The detail screen reloads after the edit and shows the new name.
        Requests.until(() -> name.getText().toString().contains("王五"));

        final MallServer.Order sent = order(MallServer.STATUS_TO_RECEIVE);
        final OrderDetailActivity fixed = TestState.buildActivity(OrderDetailActivity.class,
                new Intent().putExtra("id", sent.id)).setup().get();
        Requests.until(() -> ((TextView) fixed.findViewById(R.id.txt_id)).getText().toString().contains(sent.orderId));
        // An order awaiting receipt hides the address-change marker that payable orders show.
        assertEquals(View.GONE, fixed.findViewById(R.id.imgAddressModifyIndexer).getVisibility());
    }
}
