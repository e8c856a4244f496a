package com.qihoo.mall.safewebview;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;

/**
 * The methods a page may call as window.bridge.&lt;name&gt;(...) through InjectedChromeClient.
 */
public final class BridgeInterface {

    /** Shows the page's own title as the screen's title. */
    public static void setNativeTitle(WebView view, String title) {
        Context context = view.getContext();
        if (context instanceof Activity) {
            ((Activity) context).setTitle(title);
        }
    }
}
