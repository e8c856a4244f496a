/*
 * Places orders through SubmitOrderActivity against a stub mall server. setUp logs in as q1 and
 * stores one delivery address for the user. Invoice and coupon choices reach the screen's fragment
 * as EventBus events, so the tests post them directly. They then check the totals, what the server
 * saved and the cart it left. The last test checks that back needs confirming and that the
 * fragment leaves the bus when the screen is destroyed.
 */
package com.qihoo.mall.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.qihoo.mall.MainActivity;
import com.qihoo.mall.OrderSuccessActivity;
import com.qihoo.mall.R;
import com.qihoo.mall.SubmitOrderActivity;
import com.qihoo.mall.TestState;
import com.qihoo.mall.api.Requests;
import com.qihoo.mall.holder.ItemInfo;
import com.qihoo.mall.holder.OrderEntry;
import com.qihoo.mall.stub.MallServer;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SubmitOrderTest {
    private MallServer server;

    @Before
    public void setUp() throws Exception {
        TestState.reset();
        server = Requests.startServer();
        Requests.login("q1", "t1");
        // This address is what the order screen shows, so realname comes back as the name checked
        // after open().
        server.user("q1").addresses.add(new JSONObject().put("realname", "张三").put("mobile", "13800000000")
                .put("postcode", "100000").put("detail", "示例路1号").put("address", "北京市 北京市 东城区 示例路1号")
                .put("province", 110000).put("city", 110100).put("county", 110101));
    }

    @After
    public void tearDown() {
        TestState.close();
        server.stop();
    }

    private SubmitOrderActivity open() {
        // open() returns only once the payable total has text, since that is filled from a server
        // reply.
        final SubmitOrderActivity submit = TestState.setupActivity(SubmitOrderActivity.class);
        final TextView total = submit.findViewById(R.id.txtPayment2);
        Requests.until(() -> total.getText().length() > 0);
        return submit;
    }

    @Test
    public void theOrderIsSavedWithTheChosenInvoiceAndCouponAndGoesToPay() {
        server.user("q1").cart.put("101", 2);
        // MainActivity is kept alive so its cart badge and cart tab can be seen updating after the
        // order is placed.
        ActivityController<MainActivity> main = TestState.buildActivity(MainActivity.class).setup();
        final TextView badge = main.get().findViewById(R.id.txt_cart_num);
        final ListView cartList = ((PullToRefreshListView) main.get().findViewById(R.id.ptr_cart)).getRefreshableView();
        // The badge reads 2, the cart quantity; the list needs rows beyond its headers and footers
        // before the order screen opens.
        Requests.until(() -> "2".equals(badge.getText().toString()) && cartList.getAdapter() != null
                && cartList.getAdapter().getCount() > cartList.getFooterViewsCount() + cartList.getHeaderViewsCount());
        SubmitOrderActivity submit = open();
        assertEquals("张三", ((TextView) submit.findViewById(R.id.txtName)).getText().toString());
        // Two of item 101 at 99.00 each give 198.00 before any coupon.
        assertEquals("总商品金额：198.00 元", ((TextView) submit.findViewById(R.id.txt_original_price)).getText().toString());
        assertEquals("198.00 元", ((TextView) submit.findViewById(R.id.txtPayment2)).getText().toString());

        // An invoice choice with code 2 sets the invoice label, and later the order's billType.
        EventBus.getDefault().post(new ItemInfo().setCode(2).setName("示例公司"));
        EventBus.getDefault().post(new OrderEntry(2, null, 10));
        // The coupon event posted just above carries 10, and 198.00 minus 10 gives 188.00 payable.
        assertEquals("188.00 元", ((TextView) submit.findViewById(R.id.txtPayment2)).getText().toString());
        assertEquals("示例公司", ((TextView) submit.findViewById(R.id.txtInvoiceInfo)).getText().toString());

        submit.findViewById(R.id.btnPayNow).performClick();
        Requests.until(submit::isFinishing);
        Intent pay = shadowOf(submit).getNextStartedActivity();
        assertEquals(OrderSuccessActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals(2, server.user("q1").orders.get(0).billType);
        // Placing the order empties the server cart as well as saving the order.
        assertTrue(server.user("q1").cart.isEmpty());
        // Main's cart tab and its badge follow the emptied cart.
        Requests.until(() -> badge.getVisibility() == View.GONE
                && cartList.getAdapter().getCount() == cartList.getFooterViewsCount() + cartList.getHeaderViewsCount());
    }

    @Test
    public void soldOutLinesStopTheOrder() {
        server.user("q1").cart.put("102", 2);
        SubmitOrderActivity submit = open();
        submit.findViewById(R.id.btnPayNow).performClick();
        // The latest dialog may be a different one until the sold-out message appears, so the wait
        // also needs the content text view.
        Requests.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.txtContentText) != null);
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.txtContentText);
        assertEquals("购物车中的商品:示例T恤 黑色已售完,请修改后继续下单。", message.getText().toString());
        // The sold-out check stops submission, so no order is saved.
        assertTrue(server.user("q1").orders.isEmpty());
    }

    @Test
    public void backAsksBeforeLeavingAndTheScreenStopsListening() {
        server.user("q1").cart.put("101", 1);
        ActivityController<SubmitOrderActivity> controller = TestState.buildActivity(SubmitOrderActivity.class).setup();
        SubmitOrderActivity submit = controller.get();
        // Back only shows a confirm dialog; the screen keeps running until the negative button is
        // pressed.
        submit.onBackPressed();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertFalse(submit.isFinishing());
        confirm.findViewById(R.id.btnNegative).performClick();
        assertTrue(submit.isFinishing());
        SubmitOrderFragment fragment = (SubmitOrderFragment) submit.getSupportFragmentManager().findFragmentById(R.id.flt_container);
        // The fragment is looked up before destroy, so it can be checked after the screen is gone.
        controller.destroy();
        assertFalse(EventBus.getDefault().isRegistered(fragment));
    }
}
