/*
 * Opens a URL in the app. Links under the store item prefix go to the native product page with the
 * extracted item id; any other URL opens in a web view screen.
 */
package com.qihoo.mall.helper;

import android.content.Context;

import com.qihoo.mall.ProductDetailHotActivity;
import com.qihoo.mall.SingleWebViewActivity;

public final class UrlRouter {
    /** 商城的url */
    private static final String MALL_ITEM_URL = "http://store.example/shop/item";

    /**
     * (跳转)页面
     * 
     * @param url
     */
    public static void openUrl(Context context, String url) {
        // url must not be null.
        if (url.startsWith(MALL_ITEM_URL)) { // 商城商品
            String itemId = null;
            int itemIdIndex = url.indexOf("item_id");
            if (itemIdIndex >= 0) {
                String[] attrs = url.substring(itemIdIndex).split("&");
                for (String attr : attrs) {
                    if (attr.contains("item_id=")) {
                        itemId = attr.substring(attr.indexOf("=") + 1);
                        break;
                    }
                }
            }
            ProductDetailHotActivity.start(context, itemId);
        } else {
            SingleWebViewActivity.start(context, url);
        }
    }
}
