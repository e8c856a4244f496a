package com.qihoo.mall.safewebview;

import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * A JavaScript bridge without addJavascriptInterface: once the page has loaded far enough, the
 * object window.&lt;injectedName&gt; is defined with one function for each public static method of
 * the injected class whose first parameter is the WebView. A call goes to the page's prompt() as
 * "&lt;injectedName&gt;:{"method":..,"args":[..]}", and onJsPrompt invokes the method with the
 * WebView and the arguments as strings.
 */
public class InjectedChromeClient extends WebChromeClient {
    private final String injectedName;
    private final Class<?> injectedClass;
    private boolean injected;

    public InjectedChromeClient(String injectedName, Class injectedCls) {
        this.injectedName = injectedName;
        this.injectedClass = injectedCls;
    }

    private String buildScript() {
        StringBuilder js = new StringBuilder("javascript:(function(){var b=window.").append(injectedName)
                .append("={};");
        for (Method method : injectedClass.getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            if (Modifier.isStatic(method.getModifiers()) && types.length > 0 && types[0] == WebView.class) {
                js.append("b.").append(method.getName()).append("=function(){return prompt('").append(injectedName)
                        .append(":'+JSON.stringify({method:'").append(method.getName())
                        .append("',args:Array.prototype.slice.call(arguments)}));};");
            }
        }
        return js.append("})()").toString();
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // A new page starts without the object, so it is defined again for each page.
        if (newProgress <= 25) {
            injected = false;
        } else if (!injected) {
            view.loadUrl(buildScript());
            injected = true;
        }
        super.onProgressChanged(view, newProgress);
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        if (message == null || !message.startsWith(injectedName + ":")) {
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }
        try {
            JSONObject call = new JSONObject(message.substring(injectedName.length() + 1));
            JSONArray args = call.optJSONArray("args");
            int count = args == null ? 0 : args.length();
            Object[] values = new Object[count + 1];
            Class<?>[] types = new Class<?>[count + 1];
            values[0] = view;
            types[0] = WebView.class;
            for (int i = 0; i < count; i++) {
                values[i + 1] = args.optString(i);
                types[i + 1] = String.class;
            }
            Object value = injectedClass.getMethod(call.getString("method"), types).invoke(null, values);
            result.confirm(value == null ? "" : value.toString());
        } catch (Exception e) {
            result.cancel();
        }
        return true;
    }
}
