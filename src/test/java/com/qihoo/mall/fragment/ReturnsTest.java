/*
 * Follows a return request from start to end against a stub mall server: apply for a finished
 * order, land on the result and list screens, open the request's detail and enter an express
 * number. The test builds each screen by hand from the intent the previous screen started; next()
 * checks that intent's target and hands it on. firstRow waits for data rows and returns the first
 * one below any headers. Server state is checked directly after each save, so every step relies on
 * the one before it.
 */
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
        // The order is saved as done with a quantity of 2, and that 2 comes back later as the
        // returned item's num.
        order = Requests.saveOrder(server, "q1", 2, MallServer.STATUS_DONE);
    }

    @After
    public void tearDown() {
        TestState.close();
        server.stop();
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each started screen can be checked
     * only once.
     */
    private static Intent next(Activity from, Class<?> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static View firstRow(final ListView list) {
        // Requires more rows than headers plus footers; with 1 header and 1 footer, the count must
        // reach 3, and the row shown is index 1.
        Requests.until(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
        return TestState.shown(list, list.getHeaderViewsCount());
    }

    @Test
    public void aReturnIsAppliedListedAndGetsItsExpressNumber() {
        ApplyReturnActivity apply = TestState.buildActivity(ApplyReturnActivity.class,
                new Intent().putExtra("order_id", order.orderId)).setup().get();
        View item = firstRow((ListView) apply.findViewById(R.id.list_product));
        TestState.tap(apply.findViewById(R.id.btn_commit));
        // Committing before any product is ticked gives the not-selected toast and does not finish
        // the screen.
        assertEquals(apply.getString(R.string.apply_return_toast_product_not_select), ShadowToast.getTextOfLatestToast());

        ((CheckBox) item.findViewById(R.id.cbx_select_product)).setChecked(true);
        TestState.tap(apply.findViewById(R.id.rlt_reason));
        ListView reasons = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        // Picks the reason at position 1 of the dialog's list; the view argument may be null for
        // performItemClick.
        reasons.performItemClick(null, 1, 1);
        ((EditText) apply.findViewById(R.id.edt_describe)).setText("坏了");
        TestState.tap(apply.findViewById(R.id.btn_commit));
        Requests.until(() -> apply.isFinishing());
        // The return stores the whole ordered quantity, 2, for the ticked item.
        assertEquals("2", server.user("q1").returns.get(0).optJSONArray("items").optJSONObject(0).optString("num"));
        next(apply, ApplyReturnResultActivity.class);

        Activity result = TestState.setupActivity(ApplyReturnResultActivity.class);
        TestState.tap(result.findViewById(R.id.btn_start));
        next(result, MyReturnListActivity.class);

        MyReturnListActivity returns = TestState.setupActivity(MyReturnListActivity.class);
        View row = firstRow(((PullToRefreshListView) returns.findViewById(R.id.ptr_my_return)).getRefreshableView());
        // The request's own lines open it; its goods below open the goods.
        TestState.tap(row.findViewById(R.id.txt_order_id));
        Intent detailIntent = next(returns, MyReturnDetailActivity.class);

        MyReturnDetailActivity detail = TestState.buildActivity(MyReturnDetailActivity.class, detailIntent).setup().get();
        final TextView preOrder = detail.findViewById(R.id.txt_order_id);
        // The detail screen stays open while the express screen runs, and is read again at the
        // end.
        Requests.until(() -> preOrder.getText().toString().contains(order.orderId));
        TestState.tap(detail.findViewById(R.id.input_express));
        Intent inputIntent = next(detail, InputReturnExpressActivity.class);

        InputReturnExpressActivity input = TestState.buildActivity(InputReturnExpressActivity.class, inputIntent).setup().get();
        TestState.tap(input.findViewById(R.id.expressCompany));
        PopupWindow companies = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        TestState.tap(TestState.shown((ListView) companies.getContentView().findViewById(R.id.listExpressCompay), 0));
        TestState.tap(input.findViewById(R.id.bthSave));
        // Saving with a company but no number gives this toast and keeps the screen open.
        assertEquals("请输入快递单号", ShadowToast.getTextOfLatestToast());
        ((EditText) input.findViewById(R.id.editTextExpressNo)).setText("SF123");
        TestState.tap(input.findViewById(R.id.bthSave));
        Requests.until(() -> input.isFinishing());
        assertEquals("SF123", server.user("q1").returns.get(0).optString("express_no"));
        final TextView expressNo = detail.findViewById(R.id.txt_express_no);
        // The detail screen already open shows the new number after the input screen finishes,
        // without being rebuilt.
        Requests.until(() -> expressNo.getText().toString().contains("SF123"));
        assertTrue(expressNo.getVisibility() == View.VISIBLE);
    }
}
