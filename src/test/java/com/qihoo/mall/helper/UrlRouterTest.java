/*
 * Checks which screen UrlRouter.openUrl picks for a link, reading each launch back from the
 * Robolectric shadow of a plain test activity.
 */
package com.qihoo.mall.helper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.qihoo.mall.ProductDetailHotActivity;
import com.qihoo.mall.SingleWebViewActivity;
import com.qihoo.mall.TestState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UrlRouterTest {

    @After
    public void tearDown() {
        TestState.close();
    }

    @Test
    public void shopItemLinksOpenTheProductAndOthersTheWebPage() {
        Activity activity = TestState.setupActivity(Activity.class);
        // An http shop/item link with item_id among other query parameters opens the product
        // screen, with that parameter's value, 42, as the id extra.
        UrlRouter.openUrl(activity, "http://store.example/shop/item?a=1&item_id=42&b=2");
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProductDetailHotActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("42", detail.getStringExtra("id"));

        // The https link to the same path, with item_id alone, opens the web view instead and
        // passes the whole link unchanged as the url extra.
        UrlRouter.openUrl(activity, "https://store.example/shop/item?item_id=42");
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(SingleWebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://store.example/shop/item?item_id=42", page.getStringExtra("url"));
    }
}
