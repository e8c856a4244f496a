/*
 * Tests the coupon, sale-code and invoice screens, which hand their choice over the default
 * EventBus. The test registers itself, and its onEvent methods keep the latest OrderEntry,
 * ItemInfo or BillHolder in answer. setUp logs in q1 and puts product 101 in q1's server cart, the
 * order the coupons are checked against. The invoice test saves an order through SaveOrderRequest
 * so the change can be read back from the server's order. Checks that answer is still null show
 * that a refused input posted nothing.
 */
package com.qihoo.mall.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.qihoo.mall.ChooseInvoiceActivity;
import com.qihoo.mall.R;
import com.qihoo.mall.TestState;
import com.qihoo.mall.UseCouponActivity;
import com.qihoo.mall.api.Requests;
import com.qihoo.mall.holder.BillHolder;
import com.qihoo.mall.holder.ItemInfo;
import com.qihoo.mall.holder.OrderEntry;
import com.qihoo.mall.model.BillInfo;
import com.qihoo.mall.model.CouponListResponse;
import com.qihoo.mall.stub.MallServer;

import de.greenrobot.event.EventBus;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CouponAndInvoiceTest {
    private MallServer server;
    /**
     * Holds whichever event arrived last, and stays null while none has; the refusal checks rely
     * on that.
     */
    private Object answer;

    /**
     * EventBus delivers each posted event to the onEvent method matching its type, and each method
     * overwrites answer.
     */
    public void onEvent(OrderEntry entry) {
        answer = entry;
    }

    public void onEvent(ItemInfo info) {
        answer = info;
    }

    public void onEvent(BillHolder bill) {
        answer = bill;
    }

    @Before
    public void setUp() throws Exception {
        TestState.reset();
        server = Requests.startServer();
        Requests.login("q1", "t1");
        // The order being made: the coupons are checked against it.
        server.user("q1").cart.put("101", 1);
        // The test is unregistered in tearDown, so events from a later test never reach this
        // instance.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        TestState.close();
        EventBus.getDefault().unregister(this);
        server.stop();
    }

    /**
     * Builds the coupon screen with one coupon that takes 10 off 99, is tied to product 101, and
     * runs from a minute ago to a minute ahead. The type extra picks the opening page: 1 for the
     * coupon list, 2 for the sale-code page.
     */
    private UseCouponActivity openCoupons(int type) throws Exception {
        // The coupon times are in seconds, so now − 60 and now + 60 keep the coupon valid while
        // the test runs.
        long now = System.currentTimeMillis() / 1000;
        JSONArray coupons = new JSONArray().put(new JSONObject().put("id", "1").put("code", "CNOUSED").put("type", "1")
                .put("start_time", now - 60).put("end_time", now + 60).put("batch_title", "满99减10")
                .put("sale_json", new JSONObject().put("full", "99").put("minus", "10"))
                .put("item_arr", new JSONArray().put(new JSONObject().put("item_id", "101").put("title", "示例T恤 白色"))));
        Intent intent = new Intent().putExtra("coupons", new CouponListResponse(coupons)).putExtra("type", type);
        return TestState.buildActivity(UseCouponActivity.class, intent).setup().get();
    }

    @Test
    public void aChosenCouponIsCheckedAndHandedToTheOrder() throws Exception {
        UseCouponActivity coupons = openCoupons(1);
        ListView list = coupons.findViewById(R.id.listCoupons);
        // Tapping the first coupon's item area selects it before submitting.
        list.getAdapter().getView(0, null, list).findViewById(R.id.itemArea).performClick();
        coupons.findViewById(R.id.btnSubmit).performClick();
        Requests.until(coupons::isFinishing);
        OrderEntry entry = (OrderEntry) answer;
        assertEquals(1, entry.getType());
        assertEquals("CNOUSED", entry.getMethod().code);
        // The posted entry has type 1, the coupon's code, and an amount equal to its minus value,
        // 10.
        assertEquals(10, entry.getAmount(), 0);
    }

    @Test
    public void aTypedSaleCodeIsCheckedAndAnEmptyOneRefused() throws Exception {
        UseCouponActivity coupons = openCoupons(2);
        ViewPager pager = coupons.findViewById(R.id.pager);
        // Type 2 opens the pager on item 1, the sale-code page, whose view is found through its
        // fragment.
        assertEquals(1, pager.getCurrentItem());
        View page = null;
        for (android.support.v4.app.Fragment fragment : coupons.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof UseSaleCodeFragment) {
                page = fragment.getView();
            }
        }
        page.findViewById(R.id.btnSubmit).performClick();
        // An empty code is refused with a toast, and answer stays null, so no entry was posted.
        assertEquals("请输入优惠码", ShadowToast.getTextOfLatestToast());
        assertNull(answer);

        ((EditText) page.findViewById(R.id.editTextCoupon)).setText("NOPE");
        page.findViewById(R.id.btnSubmit).performClick();
        // The unknown code NOPE is refused only after its check comes back, so the test waits for
        // the toast; the screen stays open.
        Requests.until(() -> "优惠码无效".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(coupons.isFinishing());

        ((EditText) page.findViewById(R.id.editTextCoupon)).setText("SALE10");
        // SALE10 is accepted: the screen finishes and posts an entry of type 2 with that code.
        page.findViewById(R.id.btnSubmit).performClick();
        Requests.until(coupons::isFinishing);
        assertEquals(2, ((OrderEntry) answer).getType());
        assertEquals("SALE10", ((OrderEntry) answer).getMethod().code);
    }

    @Test
    public void aCompanyInvoiceNeedsAName() {
        ChooseInvoiceActivity invoice = TestState.buildActivity(ChooseInvoiceActivity.class,
                new Intent().putExtra("type", 1)).setup().get();
        // The company name AB is refused with a toast and posts nothing. A longer name then saves.
        invoice.findViewById(R.id.bthInvoiceCompany).performClick();
        ((EditText) invoice.findViewById(R.id.editTextCompany)).setText("AB");
        invoice.findViewById(R.id.bthSave).performClick();
        assertEquals("请输入正确的公司名称", ShadowToast.getTextOfLatestToast());
        assertNull(answer);
        ((EditText) invoice.findViewById(R.id.editTextCompany)).setText("示例公司");
        invoice.findViewById(R.id.bthSave).performClick();
        assertEquals("示例公司", ((ItemInfo) answer).getName());
        // A company invoice comes back as code 2 with the typed name. The screen finishes at once,
        // as isFinishing is checked without waiting.
        assertEquals(2, ((ItemInfo) answer).getCode());
        assertTrue(invoice.isFinishing());
    }

    @Test
    public void anOrdersInvoiceIsChangedOnTheServer() throws Exception {
        server.user("q1").cart.put("301", 1);
        // Saving an order for product 301 directly through the request gives the id and token the
        // invoice screen needs to change this order.
        JSONObject saved = (JSONObject) Requests.run(new com.qihoo.mall.api.SaveOrderRequest(
                TestState.setupActivity(android.app.Activity.class), new com.qihoo.mall.model.AddressItem(), null, 0, ""));
        MallServer.Order order = server.user("q1").orders.get(0);
        // Type 2 with order_id, token and the current bill_info opens the screen for an existing
        // order. The saved choice is then read from the server's order.
        Intent intent = new Intent().putExtra("type", 2).putExtra("order_id", order.id).putExtra("token", order.token)
                .putExtra("bill_info", new BillInfo(0, "无"));
        ChooseInvoiceActivity invoice = TestState.buildActivity(ChooseInvoiceActivity.class, intent).setup().get();
        invoice.findViewById(R.id.bthInvoicePersonal).performClick();
        invoice.findViewById(R.id.bthSave).performClick();
        Requests.until(invoice::isFinishing);
        // A personal invoice becomes bill type 1 with content 个人 on the server, and a BillHolder
        // is posted.
        assertEquals(1, order.billType);
        assertEquals("个人", order.billContent);
        assertTrue(answer instanceof BillHolder);

        // An order's company invoice opens with its name and saves as it is.
        intent.putExtra("bill_info", new BillInfo(2, "示例公司"));
        // Opened with bill info 2 and a company name, the screen starts with that choice, so
        // saving without any taps keeps type 2 and the name.
        ChooseInvoiceActivity company = TestState.buildActivity(ChooseInvoiceActivity.class, intent).setup().get();
        company.findViewById(R.id.bthSave).performClick();
        Requests.until(company::isFinishing);
        assertEquals(2, order.billType);
        assertEquals("示例公司", order.billContent);
    }
}
