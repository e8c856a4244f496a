/*
 * Opens ProductDetailHotActivity for ids served by a stub mall server and checks what it shows and
 * starts. The tests cover the loaded product, its image banner and parameter tab, a withdrawn id,
 * the SKU popup that adds to the cart, the login gate and the share popup. The test object can
 * also subscribe to EventBus to count cart-number events, but only the SKU test registers it. Each
 * async result is awaited with Requests.until before any assertion, because views fill only after
 * server replies.
 */
package com.qihoo.mall.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.qihoo.mall.CartActivity;
import com.qihoo.mall.ProductDetailHotActivity;
import com.qihoo.mall.R;
import com.qihoo.mall.SingleWebViewActivity;
import com.qihoo.mall.TestState;
import com.qihoo.mall.api.Requests;
import com.qihoo.mall.holder.CartNumHolder;
import com.qihoo.mall.stub.MallServer;
import com.qihoo.mall.user.UCActivity;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProductDetailTest {
    private MallServer server;
    /**
     * A one-slot array serves as the counter, so the onEvent handler can increment it in place.
     */
    private final int[] cartEvents = new int[1];

    /**
     * Public and named onEvent so the greenrobot EventBus finds it by that name once this object
     * is registered.
     */
    public void onEvent(CartNumHolder event) {
        cartEvents[0]++;
    }

    @Before
    public void setUp() throws Exception {
        TestState.reset();
        server = Requests.startServer();
    }

    @After
    public void tearDown() {
        TestState.close();
        // Only the SKU test registers, so the check keeps tearDown from unregistering an object
        // that never subscribed.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        server.stop();
    }

    private ProductDetailHotActivity open(String id) {
        Intent intent = new Intent().putExtra("id", id);
        return TestState.buildActivity(ProductDetailHotActivity.class, intent).setup().get();
    }

    @Test
    public void detailShowsTheProductItsTabsAndWhatOthersBought() {
        final ProductDetailHotActivity detail = open("101");
        final TextView name = detail.findViewById(R.id.product_name_tv);
        final RecyclerView alsoBought = detail.findViewById(R.id.recyclerview_horizontal);
        // The name and the also-bought list arrive separately, so the wait needs both before the
        // price and item count are read.
        Requests.until(() -> name.getText().length() > 0 && alsoBought.getAdapter() != null);
        assertEquals("示例T恤 白色", name.getText().toString());
        assertEquals("99.00", ((TextView) detail.findViewById(R.id.product_price2_tv)).getText().toString());
        assertEquals(2, alsoBought.getAdapter().getItemCount());

        // The banner shows the item's pictures as soon as it loads; a tap opens them large.
        final View banner = detail.findViewById(R.id.product_detail_hot_imagecycleview);
        final String picture = server.baseUrl() + "/img/101.png";
        // Banner images are found by a tag equal to their URL, which only exists once the banner
        // has loaded them.
        Requests.until(() -> banner.findViewWithTag(picture) != null);
        banner.findViewWithTag(picture).performClick();
        // The tap passes every picture URL, in order, as a string list extra, not just the one
        // tapped.
        assertEquals(java.util.Arrays.asList(picture, server.baseUrl() + "/img/101b.png"),
                shadowOf(detail).getNextStartedActivity().getStringArrayListExtra("imageCycleViewImgUrls"));

        detail.findViewById(R.id.params_tv).performClick();
        ListView list = detail.findViewById(R.id.product_listview);
        assertEquals(View.VISIBLE, list.getVisibility());
        // The params tab swaps in a list that holds one row for this product.
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void aWithdrawnProductOpensItsWebPage() {
        ProductDetailHotActivity detail = open("999");
        // Id 999 is served as withdrawn: the screen finishes itself and opens a web page whose URL
        // carries item_id=999.
        Requests.until(detail::isFinishing);
        Intent page = shadowOf(detail).getNextStartedActivity();
        assertEquals(SingleWebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://store.example/shop/item?item_id=999", page.getStringExtra("url"));
    }

    @Test
    public void theSkuPopupAddsTheChosenItemToTheCart() {
        Requests.login("q1", "t1");
        // Registered before the screen opens, so the cart-number event posted by the purchase is
        // counted.
        EventBus.getDefault().register(this);
        ProductDetailHotActivity detail = open("101");
        final TextView name = detail.findViewById(R.id.product_name_tv);
        Requests.until(() -> name.getText().length() > 0);
        detail.findViewById(R.id.add_shop_cart_tv).performClick();
        PopupWindow popup = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        final View sheet = popup.getContentView();
        android.view.ViewGroup tags = sheet.findViewById(R.id.classify_flowlayout);
        assertEquals(2, tags.getChildCount());
        // The second tag switches the popup to another SKU; the black variant's name shows when
        // the switch is done.
        tags.getChildAt(1).performClick();
        final TextView popupName = sheet.findViewById(R.id.product_name_tv);
        Requests.until(() -> popupName.getText().toString().equals("示例T恤 黑色"));
        sheet.findViewById(R.id.buy_product_now_tv).performClick();
        Requests.until(() -> !popup.isShowing());
        // The chosen SKU, id 102 rather than the 101 that was opened, goes to the server cart with
        // quantity 1.
        assertEquals(Integer.valueOf(1), server.user("q1").cart.get("102"));
        assertEquals(CartActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        // Exactly one cart-number event is posted for the single purchase.
        assertEquals(1, cartEvents[0]);
    }

    @Test
    public void buyingAsksForTheLoginFirst() {
        // setUp does not log in, so buying starts the login screen, UCActivity, instead.
        ProductDetailHotActivity detail = open("101");
        detail.findViewById(R.id.buy_product_now_tv).performClick();
        Intent login = shadowOf(detail).getNextStartedActivity();
        assertEquals(UCActivity.class.getName(), login.getComponent().getClassName());
    }

    @Test
    public void sharingSaysWhenTheShareAppsAreMissing() {
        ProductDetailHotActivity detail = open("101");
        final View share = detail.findViewById(R.id.share_iv);
        Requests.until(() -> share.getVisibility() == View.VISIBLE);
        share.performClick();
        // Each tap on share shows a new popup window, so the window is fetched again before the
        // sina tap further down.
        final PopupWindow weixin = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        weixin.getContentView().findViewById(R.id.weixin_iv).performClick();
        Requests.until(() -> "抱歉，您未安装微信客户端！".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        // The weixin popup closes after the not-installed toast, so the second share tap starts
        // from a closed popup.
        Requests.until(() -> !weixin.isShowing());

        share.performClick();
        PopupWindow sina = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        sina.getContentView().findViewById(R.id.sina_iv).performClick();
        Requests.until(() -> org.robolectric.shadows.ShadowToast.getTextOfLatestToast().startsWith("微博客户端不支持分享"));
    }
}
