/*
 * Replaces WebView's own JavaScript bridge with injected script. addJavascriptInterface only
 * records the object under its name, rebuilds one javascript: URL that defines a window object for
 * each recorded name, and loads that URL. Each generated method calls prompt with the text
 * 'MyApp:' followed by a JSON object naming the interface, the method and the arguments, so the
 * page's calls arrive as prompt requests. The constructors also remove three named interfaces
 * through reflection on WebView.
 */
package com.qihoo360.accounts.ui.v;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.WebView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 此webView 目的主要解决 addJacascriptInterface对系统版本的兼容
 */
@SuppressLint("SetJavaScriptEnabled")
public class SafeWebView extends WebView {

	/**
	 * Maps each interface name to its object; a repeated name replaces the earlier object, and the
	 * HashMap's iteration order decides script order.
	 */
	private final HashMap<String, Object> javascriptInterfaces = new HashMap<String, Object>();

	/**
	 * Holds the most recently generated javascript: URL.
	 */
	private String pendingUrl = null;

	@SuppressWarnings("deprecation")
	public SafeWebView(Context context) {
		super(context);
		removeUnsafeJsInterfaces();
	}

	@SuppressWarnings("deprecation")
	public SafeWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		removeUnsafeJsInterfaces();
	}

	@SuppressWarnings("deprecation")
	public SafeWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		removeUnsafeJsInterfaces();
	}

	/**
	 * 覆写以使用安全的 addJavagsriptInterface。 该方法先缓存传入参数，
	 * 再加载生成的 javascript 脚本以动态注入。
	 * 
	 * @param obj
	 *            插入的对象。
	 * @param interfaceName
	 *            对象的名字。
	 */
	@Override
	@SuppressLint("AddJavascriptInterface")
	public void addJavascriptInterface(Object obj, String interfaceName) {

		// Empty or null names are ignored, and WebView's own addJavascriptInterface is never
		// called.
		if (!TextUtils.isEmpty(interfaceName)) {
			javascriptInterfaces.put(interfaceName, obj);
			// The script is rebuilt on every registration, so it reflects all interfaces
			// registered so far.
			pendingUrl = buildInjectionScript();
			reloadUrl();
		}
	}

	/**
	 * 修复WebView中的3个有潜在安全风险的JavaScriptInterface，分别为
	 * searchBoxJavaBridge_ 、accessibility 和accessibilityTraversal。
	 */
	private void removeUnsafeJsInterfaces() {

		// Each removal has its own try, so one failure does not stop the others.
		try {
			invokeWebViewMethod("removeJavascriptInterface", "searchBoxJavaBridge_");
		} catch (Exception e) {
		}

		try {
			invokeWebViewMethod("removeJavascriptInterface", "accessibility");

		} catch (Exception e) {
		}

		try {
			invokeWebViewMethod("removeJavascriptInterface", "accessibilityTraversal");

		} catch (Exception e) {
		}

	}

	/**
	 * Methods inherited from Object that getMethods would also return; any public method with one
	 * of these names is left out of the script, overloads included.
	 */
	private static final String[] blockedMethodNames = {"getClass", "hashCode", "notify", "notifyAll",
			"equals", "toString", "wait"};

	private static void appendInterfaceScript(String iname, Object iobj, StringBuilder builder) {

		if (TextUtils.isEmpty(iname) || iobj == null || builder == null)
			return;

		Class<? extends Object> clazz = iobj.getClass();

		// If window already has a property of this name, the empty branch leaves it alone, so
		// loading the script again does not overwrite an existing object.
		builder.append("if(typeof(window.").append(iname).append(")").append("!='undefined'){");
		builder.append("}else {");
		builder.append("    window.").append(iname).append("={");
		// getMethods returns public methods including inherited ones, so superclass methods are
		// exposed too. Two overloads with one name give repeated keys in the object literal, and
		// the later one wins in JavaScript.
		Method[] methods = clazz.getMethods();
		for (Method method : methods) {
			String mname = method.getName();
			boolean isBlocked = false;
			for (String name : blockedMethodNames) {
				if (name.equals(mname)) {
					isBlocked = true;
					break;
				}
			}
			if (isBlocked)
				continue;
			// For interface "bridge" with a method int foo(int, String), this emits
			// foo:function(arg0,arg1) { return
			// prompt('MyApp:'+JSON.stringify({obj:'bridge',func:'foo',args:[arg0,arg1]})); }, and
			// a void method drops the return.
			builder.append("        ").append(mname).append(":function(");
			Class<?>[] pars = method.getParameterTypes();
			int pcount = pars.length;
			if (pcount > 0) {
				int i = 0;
				for (; i < pcount - 1; i++) {
					builder.append("arg").append(i).append(",");
				}
				builder.append("arg").append(i);
			}
			builder.append(") {");
			if (method.getReturnType() != void.class) {
				builder.append("            return prompt('MyApp:'+");
			} else {
				builder.append("            prompt('MyApp:'+");
			}
			builder.append("JSON.stringify({");
			builder.append("obj:'").append(iname).append("',");
			builder.append("func:'").append(mname).append("',");
			builder.append("args:[");
			if (pcount > 0) {
				int i = 0;
				for (; i < pcount - 1; i++) {
					builder.append("arg").append(i).append(",");
				}
				builder.append("arg").append(i);
			}
			builder.append("]})");
			builder.append(");");
			builder.append("        }, ");
		}
		builder.append("    };");
		builder.append("}");
	}

	/**
	 * 使用反射调用 android.webkit.WebView 中的方法。
	 * 
	 * @param methodName
	 *            方法名。
	 * @param param
	 *            参数。
	 */
	private void invokeWebViewMethod(String methodName, String param) {
		try {

			// Looks only at methods declared by WebView itself that take one String. The
			// reflection exceptions are printed and swallowed, and other exceptions reach the
			// caller.
			Method method = WebView.class.getDeclaredMethod(methodName, new Class[]{String.class});
			method.setAccessible(true);
			method.invoke(this, param);

		} catch (NoSuchMethodException ex) {
			ex.printStackTrace();
		} catch (IllegalArgumentException ex) {
			ex.printStackTrace();
		} catch (IllegalAccessException ex) {
			ex.printStackTrace();
		} catch (InvocationTargetException ex) {
			ex.printStackTrace();
		}
	}

	private void reloadUrl() {
		try {
			// Loading errors are swallowed, so a failed injection leaves no trace here.
			if (!TextUtils.isEmpty(pendingUrl)) {
				loadUrl(pendingUrl);
			}
		} catch (Exception e) {
		}

	}

	private String buildInjectionScript() {

		// With no interfaces the pending URL is cleared and null is returned, which reloadUrl
		// treats as nothing to load.
		if (javascriptInterfaces.size() == 0) {
			pendingUrl = null;
			return null;
		}
		Iterator<Map.Entry<String, Object>> iterator = javascriptInterfaces.entrySet().iterator();

		StringBuilder builder = new StringBuilder();
		builder.append("javascript:(function JsAddJavascriptInterface_(){");

		// An exception while building stops the loop, but the function wrapper is still closed and
		// the text built so far is returned.
		try {

			while (iterator.hasNext()) {
				Map.Entry<String, Object> entry = iterator.next();
				String iname = entry.getKey();
				Object iobj = entry.getValue();
				appendInterfaceScript(iname, iobj, builder);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return builder.append("})()").toString();

	}

}
