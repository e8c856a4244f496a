package com.qihoo360.accounts.ui.a;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebViewClient;

import com.qihoo360.accounts.ui.v.SafeWebView;

/**
 * Shows an account web page (the licence, finding the password) given by the extras "title" and
 * "url".
 */
public class WebViewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SafeWebView webView = new SafeWebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        setTitle(getIntent().getStringExtra("title"));
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
