package com.qihoo.mall.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.qihoo.mall.ApplyReturnActivity;
import com.qihoo.mall.ApplyReturnResultActivity;
import com.qihoo.mall.InputReturnExpressActivity;
import com.qihoo.mall.MyReturnDetailActivity;
import com.qihoo.mall.MyReturnListActivity;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReturnsTest {
    private MallServer server;
    private MallServer.Order order;

    @Before
    public void setUp() throws Exception {
        TestState.reset();
        server = Requests.startServer();
        Requests.login("q1", "t1");
        order = Requests.saveOrder(server, "q1", 2, MallServer.STATUS_DONE);
    }

    @After
    public void tearDown() {
        TestState.close();
        server.stop();
    }

    private static Intent next(Activity from, Class<?> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static View firstRow(final ListView list) {
        Requests.until(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
        return list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
    }

    @Test
    public void aReturnIsAppliedListedAndGetsItsExpressNumber() {
        ApplyReturnActivity apply = TestState.buildActivity(ApplyReturnActivity.class,
                new Intent().putExtra("order_id", order.orderId)).setup().get();
        View item = firstRow((ListView) apply.findViewById(R.id.list_product));
        apply.findViewById(R.id.btn_commit).performClick();
        assertEquals(apply.getString(R.string.apply_return_toast_product_not_select), ShadowToast.getTextOfLatestToast());

        ((CheckBox) item.findViewById(R.id.cbx_select_product)).setChecked(true);
        apply.findViewById(R.id.rlt_reason).performClick();
        ListView reasons = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        reasons.performItemClick(null, 1, 1);
        ((EditText) apply.findViewById(R.id.edt_describe)).setText("坏了");
        apply.findViewById(R.id.btn_commit).performClick();
        Requests.until(() -> apply.isFinishing());
        assertEquals("2", server.user("q1").returns.get(0).optJSONArray("items").optJSONObject(0).optString("num"));
        next(apply, ApplyReturnResultActivity.class);

        Activity result = TestState.setupActivity(ApplyReturnResultActivity.class);
        result.findViewById(R.id.btn_start).performClick();
        next(result, MyReturnListActivity.class);

        MyReturnListActivity returns = TestState.setupActivity(MyReturnListActivity.class);
        View row = firstRow(((PullToRefreshListView) returns.findViewById(R.id.ptr_my_return)).getRefreshableView());
        row.findViewById(R.id.llt_item).performClick();
        Intent detailIntent = next(returns, MyReturnDetailActivity.class);

        MyReturnDetailActivity detail = TestState.buildActivity(MyReturnDetailActivity.class, detailIntent).setup().get();
        final TextView preOrder = detail.findViewById(R.id.txt_order_id);
        Requests.until(() -> preOrder.getText().toString().contains(order.orderId));
        detail.findViewById(R.id.input_express).performClick();
        Intent inputIntent = next(detail, InputReturnExpressActivity.class);

        InputReturnExpressActivity input = TestState.buildActivity(InputReturnExpressActivity.class, inputIntent).setup().get();
        input.findViewById(R.id.expressCompany).performClick();
        PopupWindow companies = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((ListView) companies.getContentView().findViewById(R.id.listExpressCompay)).performItemClick(null, 0, 0);
        input.findViewById(R.id.bthSave).performClick();
        assertEquals("请输入快递单号", ShadowToast.getTextOfLatestToast());
        ((EditText) input.findViewById(R.id.editTextExpressNo)).setText("SF123");
        input.findViewById(R.id.bthSave).performClick();
        Requests.until(() -> input.isFinishing());
        assertEquals("SF123", server.user("q1").returns.get(0).optString("express_no"));
        final TextView expressNo = detail.findViewById(R.id.txt_express_no);
        Requests.until(() -> expressNo.getText().toString().contains("SF123"));
        assertTrue(expressNo.getVisibility() == View.VISIBLE);
    }
}
