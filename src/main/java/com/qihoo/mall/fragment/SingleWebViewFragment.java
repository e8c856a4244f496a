/*
 * Shows one web page, whose URL comes from the fragment arguments, with a progress bar and a
 * not-logged-in panel that can take the web view's place. onCreateView reads the arguments,
 * registers with LoginSession, configures the WebView and attaches both clients, and then loads
 * the URL. A login session change runs the page's login_finish script and re-checks login state.
 * Each finished page runs a script that sends the page's nav-title text to the injected "bridge"
 * object and then notifies the PageFinishedListener.
 */
package com.qihoo.mall.fragment;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.qihoo.mall.R;
import com.qihoo.mall.safewebview.BridgeInterface;
import com.qihoo.mall.safewebview.InjectedChromeClient;
import com.qihoo.mall.user.LoginSession;

public class SingleWebViewFragment extends Fragment implements LoginSession.SessionListener {

	private WebView webView;
	private ProgressBar progressBar;
	private RelativeLayout notLoginLayout;
	
	private Button loginButton;
	
	private LoginClickListener loginClickListener = new LoginClickListener();
	
	/**
	 * Called after every finished page load; onPageFinished calls it without a null check, so it
	 * has to be set before the first load completes.
	 */
	private PageFinishedListener pageFinishedListener;
	
	public void setPageFinishedListener(PageFinishedListener listener){
		this.pageFinishedListener = listener;
	}
	
	private JsBridge jsBridge = new JsBridge();
	
	/**
	 * Sets show_login to false, so for fragments made here refreshLoginState neither swaps views
	 * nor loads the cart.
	 */
	public static SingleWebViewFragment newInstance(String url){
		SingleWebViewFragment fragment = new SingleWebViewFragment();
		
		Bundle args = new Bundle();
		args.putString("url", url);
		args.putBoolean("show_login", false);
		fragment.setArguments(args);
		
		return fragment;
	}


	/**
	 * Steps back one entry in the WebView history; with no history left it finishes the host
	 * activity instead.
	 */
	public void goBack(){
		if(this.webView.canGoBack()){
			this.webView.goBack();
		}
		else {
			this.getActivity().finish();
		}
	}
	
	
	/** The cart page; the setting "mall.web" (a system property) gives its host, by default the mall's own. */
	private static final String CART_URL = System.getProperty("mall.web", "http://mall.example") + "/shop/shopcart";

	protected String url;
	private SingleWebViewClient webViewClient = new SingleWebViewClient();
	/**
	 * Passed the name "bridge", the same object name the title script in JsBridge calls through
	 * window.bridge, so the two must stay in step.
	 */
	private MyWebChromeClient chromeClient= new MyWebChromeClient("bridge", BridgeInterface.class);

	/**
	 * When true, the web view is shown only while logged in, and each login check reloads the cart
	 * page.
	 */
	private boolean showLogin = false;
	
	@Override
	public void onSessionChanged() {
		// Runs the page's login_finish script before the state check, so the current page gets the
		// callback even when refreshLoginState then loads the cart.
		jsBridge.loginFinish();
		refreshLoginState();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Paired with the removal in onDestroyView, so the listener lives only as long as the view
		// does.
		LoginSession.addListener(this);

		Bundle args = this.getArguments();
		if(args != null){
			this.url = args.getString("url");
			this.showLogin = args.getBoolean("show_login");
		}
		
		View view = inflater.inflate(R.layout.fragment_single_webview, container, false);
		this.webView = (WebView) view.findViewById(R.id.web_view);

		WebSettings set = webView.getSettings();
		set.setLoadWithOverviewMode(true);
		set.setUseWideViewPort(true);
		set.setPluginState(WebSettings.PluginState.OFF);
		set.setGeolocationEnabled(false);
		// Needed because JsBridge drives the page through javascript: URLs.
		set.setJavaScriptEnabled(true);
		
		String ua = set.getUserAgentString();
		
		// Keeps the default user agent and appends the app marker after it.
		set.setUserAgentString(ua + " QikooApp-android");
		
		// removeJavascriptInterface exists only from API level 11, hence the version guard.
		if (Build.VERSION.SDK_INT >= 11) {
			this.webView.removeJavascriptInterface("searchBoxJavaBridge_");
		}
		
		webView.setWebViewClient(webViewClient);
		webView.setWebChromeClient(chromeClient);
		
		progressBar = (ProgressBar) view.findViewById(R.id.pgb_loading);

		notLoginLayout = (RelativeLayout)view.findViewById(R.id.rlt_not_login);
		loginButton = (Button)view.findViewById(R.id.btn_login);
		loginButton.setOnClickListener(loginClickListener);
		
		// Runs after notLoginLayout is found, because refreshLoginState changes its visibility
		// when showLogin is set.
		refreshLoginState();
		
		if(showLogin){
			LoginSession.isLoggedIn(getActivity());
		}
		
		// Loaded after both clients are attached, so the first page's progress and finish events
		// reach them.
		webView.loadUrl(this.url);

		return view;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		LoginSession.removeListener(this);
	}
	
	public void onResume() {
		super.onResume();

		String targetUrl = webView.getUrl();
		// Exact string match with CART_URL: only that exact page is reloaded on each resume, and a
		// cart URL with an extra query or fragment does not match.
		if(!TextUtils.isEmpty(targetUrl) && targetUrl.equals(CART_URL)){
			//刷新页面
			webView.loadUrl(targetUrl);
		}
	}
	
	
	/**
	 * Does nothing unless showLogin is set; logged in, it shows the web view and loads the cart
	 * (again on every call), otherwise it hides the web view behind the login panel.
	 */
	private void refreshLoginState(){
		if(this.showLogin){
			boolean isLogin = LoginSession.isLoggedIn(getActivity());
			
			if(isLogin){
				webView.setVisibility(View.VISIBLE);
				notLoginLayout.setVisibility(View.GONE);
				
				webView.loadUrl(CART_URL);
			}
			else {
				webView.setVisibility(View.GONE);
				notLoginLayout.setVisibility(View.VISIBLE);
			}
		}
	}
	
	
	/**
	 * Calls from native code into the page, made by loading javascript: URLs into the current
	 * page.
	 */
	private final class JsBridge {
		
		public final void loginFinish(){
			SingleWebViewFragment.this.webView.loadUrl("javascript:login_finish()");
		}
		
		public final void setNativeTitleByWebNavTitle(){
			// Takes the innerHTML of the first element with class nav-title; on a page with no
			// such element the script throws inside the page and no title is sent.
			String title = "javascript:window.bridge.setNativeTitle(document.getElementsByClassName('nav-title')[0].innerHTML);";
    		webView.loadUrl(title);
		}
	}
	
	private final class SingleWebViewClient extends WebViewClient {
		
		public final void onPageFinished(WebView webView, String s) {

			super.onPageFinished(webView, s);
			
			// Runs after every finished page, reloads included, before the listener is told.
			jsBridge.setNativeTitleByWebNavTitle();
			pageFinishedListener.onPageReady();
		}
		
		public final void onPageStarted(WebView webView, String s,
				Bitmap bitmap) {
			super.onPageStarted(webView, s, bitmap);
		}
	}
	
	private final class LoginClickListener implements View.OnClickListener {

		@Override
		public final void onClick(View view) {
			// Only the login button is handled; it opens the user center from the host activity.
			switch (view.getId()) {
			case R.id.btn_login:
				LoginSession.startUserCenter(SingleWebViewFragment.this.getActivity());
				break;

			default:
				break;
			}
		}
		
	}
	
	
	public interface PageFinishedListener {
		public void onPageReady();
	}

	
	private class MyWebChromeClient extends InjectedChromeClient {

        public MyWebChromeClient(String injectedName, Class injectedCls) {
            super(injectedName, injectedCls);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message,
                JsResult result) {
            return super.onJsAlert(view, url, message, result);
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message,
                String defaultValue, JsPromptResult result) {
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // WebView progress runs from 0 to 100; the bar is hidden when a load reaches 100, and
            // this client never makes it visible again.
            progressBar.setProgress(newProgress);

            if (newProgress == 100) {
            	progressBar.setVisibility(View.GONE);
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
        }

    }
	
}
