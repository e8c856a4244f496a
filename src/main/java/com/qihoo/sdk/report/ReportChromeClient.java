/*
 * Wraps another WebChromeClient and passes every callback to it unchanged, except onJsPrompt.
 * Prompts whose message is "event" or "ekv" are taken over: their default value is parsed as JSON
 * and handed with the stored Context to StatAgent. Those prompts are then cancelled instead of
 * reaching the delegate.
 */
package com.qihoo.sdk.report;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Message;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

class ReportChromeClient extends WebChromeClient {
    /**
     * Receives every callback not handled here, including prompts with any other message.
     */
    private final WebChromeClient delegate;
    /**
     * Used only as the first argument to the StatAgent calls.
     */
    private final Context context;

    public ReportChromeClient(WebChromeClient delegate, Context context) {
        this.delegate = delegate;
        this.context = context;
    }

    @Override
    public void onCloseWindow(WebView window) {
        delegate.onCloseWindow(window);
    }

    @Override
    public void onConsoleMessage(String message, int lineNumber, String sourceID) {
        delegate.onConsoleMessage(message, lineNumber, sourceID);
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage cm) {
        return delegate.onConsoleMessage(cm);
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
        return delegate.onCreateWindow(view, dialog, userGesture, resultMsg);
    }

    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
            long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
        delegate.onExceededDatabaseQuota(url, databaseIdentifier, currentQuota, estimatedSize,
                totalUsedQuota, quotaUpdater);
    }

    @Override
    public void onGeolocationPermissionsHidePrompt() {
        delegate.onGeolocationPermissionsHidePrompt();
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin,
            GeolocationPermissions.Callback callback) {
        delegate.onGeolocationPermissionsShowPrompt(origin, callback);
    }

    @Override
    public void onHideCustomView() {
        delegate.onHideCustomView();
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        return delegate.onJsAlert(view, url, message, result);
    }

    @Override
    public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
        return delegate.onJsBeforeUnload(view, url, message, result);
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        return delegate.onJsConfirm(view, url, message, result);
    }

    /**
     * The page uses window.prompt as a channel: message selects the kind of record and
     * defaultValue carries the JSON payload. For both "event" and "ekv" the method returns true
     * after result.cancel(), so the WebView shows no prompt dialog. Any other message goes to the
     * delegate, and its return value is used.
     */
    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue,
            JsPromptResult result) {
        boolean _stat = true;
        if (message.equals("event")) {
            try {
                // Example: {"tag":"buy","count":"3"} gives tag "buy", label null, count 3 and
                // duration null. A missing "tag" makes get throw, and nothing is recorded.
                JSONObject data = new JSONObject(defaultValue);
                String tag = data.get("tag").toString();
                String label = null;
                Long duration = null;
                Integer count = 1;
                if (data.has("label")) {
                    label = data.get("label").toString();
                }
                if (data.has("count")) {
                    // Going through toString lets count arrive as a JSON number or a string. A
                    // value like 2.5 or "abc" throws NumberFormatException, which the catch below
                    // absorbs, so no record is made.
                    count = Integer.parseInt(data.get("count").toString());
                }
                if (data.has("duration")) {
                    duration = Long.parseLong(data.get("duration").toString());
                }
                // Summary of the event; not used further
                String _s = "tag:" + tag + ",label:" + label + ",count:" + count + ",duration:"
                        + duration;
                // Record the statistic
                StatAgent.recordEventValue(context, tag, label, count, duration);
            } catch (Exception e) {
                // Any parse failure only prints the stack trace; the prompt is still cancelled
                // below, so the page never sees an error.
                e.printStackTrace();
            }
            result.cancel();
        } else if (message.equals("ekv")) {
            try {
                JSONObject data = new JSONObject(defaultValue);
                HashMap<String, String> map = new HashMap<String, String>();
                String tag = data.get("tag").toString();
                Long duration = null;
                int count = 1;
                // Unlike "event", "ekv" requires a "map" object; without one getJSONObject throws
                // and nothing is recorded.
                JSONObject _json = data.getJSONObject("map");
                Iterator<?> itr = _json.keys();
                while (itr.hasNext()) {
                    String key = itr.next().toString();
                    // getString turns each value into a string, so numbers or booleans in the map
                    // reach StatAgent as text.
                    map.put(key, _json.getString(key));
                }
                if (data.has("count")) {
                    count = Integer.parseInt(data.get("count").toString());
                }
                if (data.has("duration")) {
                    duration = Long.parseLong(data.get("duration").toString());
                }
                // Summary of the event; not used further
                String _s = "tag:" + tag + ",map:" + _json.toString() + ",count:" + count
                        + ",duration:" + duration;
                // Record the statistic
                StatAgent.recordEventMap(context, tag, map, count, duration);
            } catch (Exception e) {
                e.printStackTrace();
            }
            result.cancel();
        } else {
            // Only this branch lets the delegate decide whether the prompt was handled.
            _stat = delegate.onJsPrompt(view, url, message, defaultValue, result);
        }
        return _stat;
    }

    @Override
    public boolean onJsTimeout() {
        return delegate.onJsTimeout();
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        delegate.onProgressChanged(view, newProgress);
    }

    @Override
    public void onReachedMaxAppCacheSize(long spaceNeeded, long totalUsedQuota,
            WebStorage.QuotaUpdater quotaUpdater) {
        delegate.onReachedMaxAppCacheSize(spaceNeeded, totalUsedQuota, quotaUpdater);
    }

    @Override
    public void onReceivedIcon(WebView view, Bitmap favicon) {
        delegate.onReceivedIcon(view, favicon);
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        delegate.onReceivedTitle(view, title);
    }

    @Override
    public void onReceivedTouchIconUrl(WebView view, String url, boolean precomposed) {
        delegate.onReceivedTouchIconUrl(view, url, precomposed);
    }

    @Override
    public void onRequestFocus(WebView view) {
        delegate.onRequestFocus(view);
    }

    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        delegate.onShowCustomView(view, callback);
    }

}
