/*
 * Checks the single-page web screen: it loads the URL from the intent, adds an app marker to the
 * user agent, and injects a script bridge once a page finishes. A bridge prompt from the page can
 * set the screen's title, the share button opens a popup, and back first steps through the web
 * history.
 */
package com.qihoo.mall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class SingleWebViewTest {

    @After
    public void tearDown() {
        TestState.close();
    }

    @Test
    public void thePageLoadsNamesItselfAndCanBeShared() {
        Intent intent = new Intent().putExtra("url", "http://store.example/help/about");
        SingleWebViewActivity activity = TestState.buildActivity(SingleWebViewActivity.class, intent).setup().get();
        WebView web = activity.findViewById(R.id.web_view);
        ShadowWebView shadow = shadowOf(web);
        assertEquals("http://store.example/help/about", shadow.getLastLoadedUrl());
        // The app appends " QikooApp-android" to the web view's user agent.
        assertTrue(web.getSettings().getUserAgentString().endsWith(" QikooApp-android"));

        // When a page finishes loading, the screen loads a javascript: URL that sets up
        // window.bridge.setNativeTitle, and the share button is shown.
        shadow.getWebViewClient().onPageFinished(web, "http://store.example/help/about");
        assertTrue(shadow.getLastLoadedUrl().startsWith("javascript:window.bridge.setNativeTitle("));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.share_iv).getVisibility());

        // The page's script calls window.bridge.setNativeTitle("关于我们"), which arrives as a prompt.
        shadow.getWebChromeClient().onProgressChanged(web, 100);
        assertTrue(shadow.getLastLoadedUrl().contains("setNativeTitle"));
        // A JsPromptResult is built through reflection with a null receiver, only to have
        // something to pass to onJsPrompt.
        JsPromptResult result = org.robolectric.util.ReflectionHelpers.callConstructor(JsPromptResult.class,
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(JsPromptResult.ResultReceiver.class, null));
        // A prompt whose text is "bridge:" followed by JSON naming a method and its arguments is
        // handled by the screen, which returns true, and here it sets the title to the argument.
        assertTrue(shadow.getWebChromeClient().onJsPrompt(web, "http://store.example/help/about",
                "bridge:{\"method\":\"setNativeTitle\",\"args\":[\"关于我们\"]}", "", result));
        assertEquals("关于我们", ((TextView) activity.findViewById(R.id.txt_title)).getText().toString());

        activity.findViewById(R.id.share_iv).performClick();
        assertTrue(shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
    }

    @Test
    public void backStepsThroughTheHistoryFirst() {
        Intent intent = new Intent().putExtra("url", "http://store.example/a");
        SingleWebViewActivity activity = TestState.buildActivity(SingleWebViewActivity.class, intent).setup().get();
        WebView web = activity.findViewById(R.id.web_view);
        // The view's history is given two entries, with the current one second, so there is a page
        // to go back to.
        web.loadUrl("http://store.example/b");
        shadowOf(web).pushEntryToHistory("http://store.example/a");
        shadowOf(web).pushEntryToHistory("http://store.example/b");
        // With history behind the current page, back calls goBack on the web view once instead of
        // closing the screen.
        activity.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
    }
}
