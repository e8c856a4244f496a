/*
 * Runs the order-payment screens against a stub mall server. setUp logs in as q1 and saves an
 * order waiting for payment. Each pay test opens OrderSuccessActivity for that order, clicks pay
 * and checks the toast or the next started screen. The payment SDK classes return canned answers
 * through answerWith: tests change them to steer the result, and tearDown puts them back. Waits
 * use peek, so the started intent stays queued for the get that follows.
 */
package com.qihoo.mall.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alipay.sdk.app.b;
import com.iapppay.sdk.main.IAppPay;
import com.junnet.heepay.ui.activity.WelcomeActivity;
import com.qihoo.mall.MainActivity;
import com.qihoo.mall.MyOrderActivity;
import com.qihoo.mall.OrderSuccessActivity;
import com.qihoo.mall.PaySuccessActivity;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PayTest {
    private MallServer server;
    private String orderId;

    @Before
    public void setUp() throws Exception {
        TestState.reset();
        server = Requests.startServer();
        Requests.login("q1", "t1");
        orderId = Requests.saveOrder(server, "q1", 1, MallServer.STATUS_TO_PAY).orderId;
    }

    @After
    public void tearDown() {
        TestState.close();
        b.answerWith(b.UNPAID);
        IAppPay.answerWith(IAppPay.RESULT_UNPAID);
        WelcomeActivity.answerWith("01");
        server.stop();
    }

    /**
     * Both pay tests start here; the order-number label proves the order_id extra reached the
     * screen before any click.
     */
    private OrderSuccessActivity open() {
        Intent intent = new Intent().putExtra("order_id", orderId).putExtra("amount", "49.00");
        OrderSuccessActivity pay = TestState.buildActivity(OrderSuccessActivity.class, intent).setup().get();
        assertEquals("订单号：" + orderId, ((TextView) pay.findViewById(R.id.txt_order_id)).getText().toString());
        return pay;
    }

    @Test
    public void alipayAnswersUnpaidUnlessPaid() {
        OrderSuccessActivity pay = open();
        pay.findViewById(R.id.btn_start_pay).performClick();
        // Before any answer is changed, the click ends in the failure toast and starts no screen,
        // as the next line checks.
        Requests.until(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(pay).getNextStartedActivity());

        b.answerWith("resultStatus={9000};memo={};result={}");
        pay.findViewById(R.id.btn_start_pay).performClick();
        // peek does not remove the intent, so getNextStartedActivity on the next line still finds
        // it and checks its target.
        Requests.until(() -> shadowOf(pay).peekNextStartedActivity() != null);
        Intent success = shadowOf(pay).getNextStartedActivity();
        assertEquals(PaySuccessActivity.class.getName(), success.getComponent().getClassName());
    }

    @Test
    public void weixinPaysThroughTheChannelTheServerNames() {
        OrderSuccessActivity pay = open();
        ((RadioButton) pay.findViewById(R.id.rbtn_pay_wx)).setChecked(true);
        pay.findViewById(R.id.btn_start_pay).performClick();
        // The weixin choice stops at this install toast until a package named com.tencent.mm
        // exists, so the next lines install a bare PackageInfo under that name.
        assertEquals("请先安装微信", ShadowToast.getTextOfLatestToast());

        PackageInfo weixin = new PackageInfo();
        weixin.packageName = "com.tencent.mm";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weixin);
        pay.findViewById(R.id.btn_start_pay).performClick();
        // With weixin present the click reaches payment; IAppPay's answer is still unchanged, so
        // the toast starts with the failure text and a bracketed code.
        Requests.until(() -> ShadowToast.getTextOfLatestToast().startsWith("支付失败（3）"));

        // A zero answer turns the same click into PaySuccessActivity, as checked two lines below.
        IAppPay.answerWith(0);
        pay.findViewById(R.id.btn_start_pay).performClick();
        Requests.until(() -> shadowOf(pay).peekNextStartedActivity() != null);
        assertEquals(PaySuccessActivity.class.getName(), shadowOf(pay).getNextStartedActivity().getComponent().getClassName());

        // Drains every started intent, so the wait on the new screen below can't be met by one
        // queued earlier.
        while (shadowOf(pay).getNextStartedActivity() != null) {
            // The screens started so far are not the subject of what follows.
        }
        // With this channel the weixin choice starts WelcomeActivity instead, as checked below; a
        // fresh screen is opened after the change.
        server.weixinChannel = "HEEPAY_WEIXIN";
        OrderSuccessActivity heepay = open();
        ((RadioButton) heepay.findViewById(R.id.rbtn_pay_wx)).setChecked(true);
        heepay.findViewById(R.id.btn_start_pay).performClick();
        Requests.until(() -> shadowOf(heepay).peekNextStartedActivity() != null);
        Intent sdk = shadowOf(heepay).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), sdk.getComponent().getClassName());
        // Hands back RESULT_PAY with result_code 01, the code tearDown restores, and that yields
        // the plain failure toast.
        shadowOf(heepay).receiveResult(sdk, WelcomeActivity.RESULT_PAY, new Intent().putExtra("result_code", "01"));
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void paySuccessLeadsToOrdersOrHome() {
        Intent intent = new Intent().putExtra("order_id", orderId).putExtra("amount", "49.00");
        PaySuccessActivity done = TestState.buildActivity(PaySuccessActivity.class, intent).setup().get();
        assertEquals("应付金额：49.00 元", ((TextView) done.findViewById(R.id.txt_amount)).getText().toString());
        done.findViewById(R.id.btn_start_my_order).performClick();
        assertEquals(MyOrderActivity.class.getName(), shadowOf(done).getNextStartedActivity().getComponent().getClassName());
        done.findViewById(R.id.btn_start_main).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(done).getNextStartedActivity().getComponent().getClassName());
        // Back does more than close the screen: it starts MyOrderActivity, the same target as the
        // my-order button.
        done.onBackPressed();
        Intent back = shadowOf(done).getNextStartedActivity();
        assertEquals(MyOrderActivity.class.getName(), back.getComponent().getClassName());
    }
}
