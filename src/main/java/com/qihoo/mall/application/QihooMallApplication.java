/*
 * Sets up the whole app process. The push service is started in attachBaseContext, which runs
 * before onCreate. onCreate then sets up cache directories and request parameters, builds the
 * image loader with an unlimited disk cache, syncs cookies for a logged-in account, and registers
 * with EventBus. LimitHolder events then stop, start or restart the push service, and pushStarted
 * records whether a start succeeded.
 */
package com.qihoo.mall.application;

import de.greenrobot.event.EventBus;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.qihoo.mall.helper.CacheDirs;
import com.qihoo.mall.config.RequestParams;
import com.qihoo.mall.holder.LimitHolder;
import com.qihoo.mall.push.PushReciver;
import com.qihoo.mall.user.AccountCookies;
import com.qihoo.mall.user.LoginSession;
import com.qihoo360.pushsdk.support.RegisterIdProvider;

import java.io.File;

public class QihooMallApplication extends Application {
	
	/**
	 * Set in onCreate, so getInstance returns null before that, including during
	 * attachBaseContext.
	 */
	private static QihooMallApplication instance = null;
	
	
	/**
	 * Lets stopPushService skip the stop call when no start has succeeded.
	 */
	private boolean pushStarted = false;
	
	public static Context getInstance() {
		return instance;
	}
	
	/**
	 * The saved account's qid is used first, and RegisterIdProvider.get(this) only when that token is null or
	 * empty. Any exception is printed and leaves pushStarted false.
	 */
	private void startPushService() {
		try {
			Intent intent = new Intent(this, PushReciver.class);
			String token = null;
			// The saved account is loaded twice: once to check it and once to read its qid.
			if(LoginSession.loadAccount(this) != null) {
				token = LoginSession.loadAccount(this).qid;
			}
			if (TextUtils.isEmpty(token)) {
				token = RegisterIdProvider.get(this);
			}
			intent.putExtra("registerId", token);
			startService(intent);
			pushStarted = true;
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	private void stopPushService() {
		// The stop runs only after a successful start, and it clears the flag.
		if(pushStarted == true) {
			Intent intent = new Intent(this, PushReciver.class);
			stopService(intent);
			pushStarted = false;
		}
	}
	
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// This runs before onCreate, so CacheDirs and RequestParams are not yet initialised when
		// the push service starts.
		startPushService();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		
		CacheDirs.getInstance().init(this);
		RequestParams.getInstance().populateParams(this);
		
        // This must come after CacheDirs is initialised, because the image cache path is read from
        // it.
        File cacheDir = new File(CacheDirs.getInstance().getImageCacheDir());

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).diskCache(new UnlimitedDiskCache(cacheDir)).build();
        ImageLoader.getInstance().init(config);
		
		if (LoginSession.isLoggedIn(this)) {
			AccountCookies.syncCookies(this, LoginSession.loadAccount(this));
		}
		
		// With greenrobot EventBus, registering makes onEventMainThread receive each posted
		// LimitHolder on the main thread.
		EventBus.getDefault().register(this);
	}
	
	public void onEventMainThread(LimitHolder holder) {
		// 0 stops the push service and 1 starts it. 2 stops and starts it again, which reads the
		// token anew, so a newly saved account's qid is used. Any other value is ignored.
		switch (holder.getLimit()) {
		case 0:
			stopPushService();
			break;
		case 1:
			startPushService();
			break;
		case 2:
			stopPushService();
			startPushService();
			break;
		default:
			break;
		}
	}
}
