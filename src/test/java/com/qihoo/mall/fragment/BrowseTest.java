/*
 * Checks the home and category tabs of MainActivity against the test server, with MainActivity
 * opened in setUp. The home tab shows three banners and three hot products, and a reload does not
 * double the banners. Taps open product detail, a promotion web page and the user centre. Started
 * activities are read from the activity's shadow in order.
 */
package com.qihoo.mall.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;
import android.widget.RadioButton;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.qihoo.mall.MainActivity;
import com.qihoo.mall.ProductDetailHotActivity;
import com.qihoo.mall.R;
import com.qihoo.mall.SingleWebViewActivity;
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

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    private MallServer server;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        TestState.reset();
        server = Requests.startServer();
        main = TestState.setupActivity(MainActivity.class);
    }

    @After
    public void tearDown() {
        TestState.close();
        server.stop();
    }

    /**
     * Takes the next started activity from the shadow's queue and returns its class name, or null
     * when none was started.
     */
    private String nextActivity() {
        Intent next = shadowOf(main).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void homeShowsTheShopAndRoutesItsLinks() throws Exception {
        final GridView hot = main.findViewById(R.id.gdv_hot_product);
        // Waits for the home data before counting. The banner dot row then has one child per
        // banner, three here.
        Requests.until(() -> hot.getAdapter() != null);
        android.view.ViewGroup bannerDots = main.findViewById(R.id.vpg_loop).findViewById(R.id.viewGroup);
        assertEquals(3, bannerDots.getChildCount());
        assertEquals(3, hot.getAdapter().getCount());
        // Loading again shows the same banners once each.
        final android.widget.ListAdapter first = hot.getAdapter();
        ((HomeFragment) main.getSupportFragmentManager().getFragments().get(0)).retry();
        Requests.until(() -> hot.getAdapter() != first);
        assertEquals(3, bannerDots.getChildCount());

        TestState.tap(TestState.shown(hot, 1).findViewById(R.id.llt_item));
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(ProductDetailHotActivity.class.getName(), detail.getComponent().getClassName());
        // Row 1 is the hot product with id 201, passed to the detail screen as a string extra.
        assertEquals("201", detail.getStringExtra("id"));

        TestState.tap(main.findViewById(R.id.img_left1));
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(SingleWebViewActivity.class.getName(), page.getComponent().getClassName());
        // The page URL begins with the server's base URL, the value startServer put in mall.api.
        assertEquals(server.baseUrl() + "/promotion/0", page.getStringExtra("url"));

        TestState.tap(main.findViewById(R.id.llt_express));
        assertEquals(UCActivity.class.getName(), nextActivity());

        // A home screen closed before its data came back takes the reply without failing.
        Requests.whileRequestsWait(() -> TestState.buildActivity(MainActivity.class).setup().pause().stop().destroy());
    }

    @Test
    public void categoryListsTheProductsAndOpensOne() {
        ((RadioButton) main.findViewById(R.id.rbt_category)).setChecked(true);
        // Checking the category button switches the tab, and its grid loads without further taps.
        // The test therefore waits for a non-empty adapter before counting.
        PullToRefreshGridView grid = main.findViewById(R.id.ptr_product);
        Requests.until(() -> grid.getRefreshableView().getAdapter() != null && grid.getRefreshableView().getAdapter().getCount() > 0);
        GridView products = grid.getRefreshableView();
        assertEquals(3, products.getAdapter().getCount());
        // Position 2 is the product with id 301, the one the order tests buy.
        TestState.tap(TestState.shown(products, 2).findViewById(R.id.llt_item));
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(ProductDetailHotActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("301", detail.getStringExtra("id"));
    }
}
