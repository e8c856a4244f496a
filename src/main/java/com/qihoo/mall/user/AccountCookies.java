/*
 * Pushes a logged-in account's token and secret into the WebView cookie store as Q and T cookies
 * for both the shop and checkout domains, so pages loaded afterwards carry the login. Session
 * cookies are cleared first, the four cookies are written, and then a sync is forced, with short
 * sleeps that block the calling thread.
 */
package com.qihoo.mall.user;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.qihoo360.accounts.QihooAccount;

/**
* 帐号COOKIE相关工具类
*/
public final class AccountCookies {

    public static void syncCookies(Context context, QihooAccount account) {
        /*
         * 同步Cookie
         */
        CookieSyncManager.createInstance(context);
        CookieSyncManager.getInstance().startSync();
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        //清除会话cookie
        cookieManager.removeSessionCookie();
        try {
            Thread.sleep(500);
        } catch (InterruptedException e2) {
            e2.printStackTrace();
        }
        //设置商城域下的cookie
        cookieManager.setCookie("http://shop.example", "Q=" + account.authToken);
        cookieManager.setCookie("http://shop.example", "T=" + account.authSecret);
        //设置支付域下的cookie
        cookieManager.setCookie("https://checkout.example", "Q=" + account.authToken);
        cookieManager.setCookie("https://checkout.example", "T=" + account.authSecret);
        // Flushes the four cookies set above; the 200 ms sleep after it gives the flush time
        // before the caller continues.
        CookieSyncManager.getInstance().sync();
        try {
            Thread.sleep(200);
        } catch (InterruptedException e2) {
            e2.printStackTrace();
        }
    }
}
