/*
 * Tests the cart screen against the test server, whose cart for each user maps product ids to
 * counts. The first test logs in with two lines, raises one count, deletes a line and follows the
 * screen's links. The second checks that a logged-out cart leads to login and that an empty cart
 * leads back to the main screen. The helpers count and fetch cart lines by skipping header and
 * footer rows, because the adapter's count includes them.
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
import com.qihoo.mall.CartActivity;
import com.qihoo.mall.MainActivity;
import com.qihoo.mall.ProductDetailHotActivity;
import com.qihoo.mall.R;
import com.qihoo.mall.SubmitOrderActivity;
import com.qihoo.mall.TestState;
import com.qihoo.mall.api.Requests;
import com.qihoo.mall.stub.MallServer;
import com.qihoo.mall.user.UCActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CartTest {
    private MallServer server;

    @Before
    public void setUp() throws Exception {
        TestState.reset();
        server = Requests.startServer();
    }

    @After
    public void tearDown() {
        TestState.close();
        server.stop();
    }

    /** The cart lines, without the list's header and footer rows. */
    private static int lines(ListView list) {
        // Example: an adapter count of 4 with one header and one footer gives 2 cart lines.
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    private static View row(ListView list, int line) {
        // Line numbers start after the header rows. The row is built without a recycled view, and
        // the clicks act on that row's own listeners.
        return list.getAdapter().getView(list.getHeaderViewsCount() + line, null, list);
    }

    @Test
    public void theCartListsChangesAndOrdersItsLines() {
        Requests.login("q1", "t1");
        server.user("q1").cart.put("101", 2);
        server.user("q1").cart.put("201", 1);
        CartActivity cart = TestState.setupActivity(CartActivity.class);
        final ListView list = ((PullToRefreshListView) cart.findViewById(R.id.ptr_cart)).getRefreshableView();
        final TextView total = cart.findViewById(R.id.txt_total_price);
        Requests.until(() -> list.getAdapter() != null && lines(list) == 2);
        // Two of product 101 and one of 201 total 397.00.
        assertEquals("397.00", total.getText().toString());

        row(list, 0).findViewById(R.id.img_increase).performClick();
        Requests.until(() -> Integer.valueOf(3).equals(server.user("q1").cart.get("101")));
        // Going from 397.00 to 496.00 for one more of product 101 gives 101 a price of 99.00, so
        // 201 costs 397.00 − 198.00 = 199.00. Both the server count and the shown total are
        // awaited.
        Requests.until(() -> "496.00".equals(total.getText().toString()));

        row(list, 1).findViewById(R.id.img_delete).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.btnPositive).performClick();
        Requests.until(() -> !server.user("q1").cart.containsKey("201"));
        Requests.until(() -> lines(list) == 1);

        // The title opens the product page and the order button opens SubmitOrderActivity, read in
        // that order from the shadow's queue.
        row(list, 0).findViewById(R.id.txt_title).performClick();
        assertEquals(ProductDetailHotActivity.class.getName(), shadowOf(cart).getNextStartedActivity().getComponent().getClassName());
        cart.findViewById(R.id.txt_goto_order).performClick();
        assertEquals(SubmitOrderActivity.class.getName(), shadowOf(cart).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loggedOutAndEmptyCartsLeadOn() {
        CartActivity cart = TestState.setupActivity(CartActivity.class);
        // No login has been saved in this test, so the not-logged-in panel is visible straight
        // after setup.
        assertEquals(View.VISIBLE, cart.findViewById(R.id.rlt_not_login).getVisibility());
        cart.findViewById(R.id.btn_login).performClick();
        assertEquals(UCActivity.class.getName(), shadowOf(cart).getNextStartedActivity().getComponent().getClassName());

        // q2 has nothing in its server cart, so the empty view appears once the cart has loaded.
        Requests.login("q2", "t2");
        CartActivity empty = TestState.setupActivity(CartActivity.class);
        final View emptyView = empty.findViewById(R.id.rlt_empty);
        Requests.until(() -> emptyView.getVisibility() == View.VISIBLE);
        empty.findViewById(R.id.btn_shopping).performClick();
        Intent main = shadowOf(empty).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The shopping button opens MainActivity with the tab extra set to 1.
        assertEquals(1, main.getIntExtra("tab", -1));
    }
}
