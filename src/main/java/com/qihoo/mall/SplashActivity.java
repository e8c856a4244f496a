/*
 * Startup screen. It broadcasts a launcher shortcut request once, shows the cached splash image or
 * the bundled default, and sends a FlashRequest whose successful reply refreshes splash, tab icon
 * and home entry URLs in the "qihoo_mall_settings" preferences and preloads those images.
 * Independently, after 1500 ms, it opens GuideActivity or MainActivity depending on a stored flag
 * and finishes.
 */
package com.qihoo.mall;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.qihoo.mall.api.FlashRequest;
import com.qihoo.mall.api.HttpRequestTask;
import com.qihoo.mall.helper.PrefsHelper;
import com.qihoo.mall.model.HomeTabResponse;
import com.qihoo.mall.util.AppUtils;
import com.qihoo.mall.util.ImageLoaderUtil;
import com.qihoo.mall.util.StringUtils;

public class SplashActivity extends BaseActivity {

    private ImageView splashView;

    /**
     * Called only from the FlashRequest listener after errno 0. It uses the first three middle
     * banner URLs, and only when at least three exist; with fewer, or with no banner, nothing is
     * stored and earlier values remain. Each image is preloaded at 106x106 and saved under
     * home_entry0 to home_entry2.
     */
    final void onConfigLoaded(final HomeTabResponse homeTabResponse) {
    	HomeTabResponse.MiddleBanner middleBanner = homeTabResponse.middleBanner;
    	if (middleBanner != null) {
    		String[] middleEntryUrls = middleBanner.urls;
    		if (middleEntryUrls != null && middleEntryUrls.length >= 3) {
    			final ImageSize imageSize = new ImageSize(106, 106);    			
    	        for (int i = 0; i < 3; i++) {
    	    		ImageLoader.getInstance().loadImage(middleEntryUrls[i], imageSize, null);
    	    		PrefsHelper.getInstance(SplashActivity.this, "qihoo_mall_settings").putString("home_entry" + i, middleEntryUrls[i]);
    	        }
    		}
    	}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        final PrefsHelper prefsHelper = PrefsHelper.getInstance(this, "qihoo_mall_settings");
        final boolean needCreateShortCut = prefsHelper.getBoolean("need_create_shortcut");
        // The shortcut is requested only while this flag is true, and it is cleared after the
        // broadcast, so later launches skip this block.
        if (needCreateShortCut) {
            Intent shortcut = new Intent(
                    "com.android.launcher.action.INSTALL_SHORTCUT");

            // 快捷方式的名称
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
            shortcut.putExtra("duplicate", false); // 不允许重复创建

            Intent shortcutIntent = new Intent(Intent.ACTION_MAIN, null);
            shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);

            // getLocalClassName is relative to the package, so with package com.qihoo.mall and
            // local name SplashActivity the path is com.qihoo.mall.SplashActivity, and the
            // shortcut launches this activity.
            String className = getLocalClassName();
            String rootPath = getPackageName();
            String classPath = rootPath + "." + className;
            final ComponentName componentName = new ComponentName(rootPath, classPath);
            shortcutIntent.setComponent(componentName);

            shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);

            Parcelable icon = Intent.ShortcutIconResource.fromContext(
                    this, R.drawable.app_icon);

            shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);

            sendBroadcast(shortcut);

            prefsHelper.putBoolean("need_create_shortcut", false);
        }
        splashView = (ImageView) findViewById(R.id.img_splash);

        // The empty default means that with no cached URL the bundled splash_bg is shown.
        final String splashImage = prefsHelper.getString("splash_image", "");
        if (!TextUtils.isEmpty(splashImage)) {
            ImageLoaderUtil.displayImage(splashView, splashImage);
        } else {
            splashView.setImageResource(R.drawable.splash_bg);
        }

        final FlashRequest flashRequest = new FlashRequest(this);
        flashRequest.setListener(new HttpRequestTask.ResultListener() {
            @Override
            public final void onResult(HttpRequestTask task, Object result) {
                // A null result or a nonzero errno leaves every cached value as it was.
                if (result != null) {
                    final HomeTabResponse response = (HomeTabResponse) result;
                    if (response.errno == 0) {
                        final String url = response.img;
                        // A blank URL clears the cache, so the next launch shows splash_bg.
                        if (StringUtils.isBlankOrNull(url)) {
                            prefsHelper.putString("splash_image", "");
                        } else {
                            // The thumbnail URL includes the screen width and height, and it is
                            // compared with the stored thumbnail URL, so the same image at the
                            // same screen size is not downloaded again.
                            final String urlThumbnailUrl = ImageLoaderUtil.buildThumbnailUrl(url,
                                    AppUtils.getScreenWidth(SplashActivity.this),
                                    AppUtils.getScreenHeight(SplashActivity.this));
                            final String oldThumbnailUrl = prefsHelper.getString("splash_image", "");
                            if (!oldThumbnailUrl.equals(urlThumbnailUrl)) {
                                ImageLoader.getInstance().loadImage(urlThumbnailUrl, ImageLoaderUtil.createDisplayOptions(), new SimpleImageLoadingListener() {
                                    @Override
                                    public void onLoadingComplete(String url, View view, Bitmap bitmap) {
                                        // The URL is stored only after the image has loaded, so a
                                        // failed download keeps the previous value.
                                        prefsHelper.putString("splash_image", urlThumbnailUrl);
                                    }
                                });
                            }
                        }
                        final HomeTabResponse.TabItem[] tabs = response.tabs;
                        // At least four tabs are required and only the first four are used. Normal
                        // and selected icons are preloaded at 60x60 and saved under
                        // main_tab_normal0 to 3 and main_tab_checked0 to 3.
                        if (tabs != null && tabs.length >= 4) {
                            final ImageSize imageSize = new ImageSize(60, 60);
                            for (int i = 0; i < 4; i++) {
                                ImageLoader.getInstance().loadImage(tabs[i].url, imageSize, null);
                                ImageLoader.getInstance().loadImage(tabs[i].urlSel, imageSize, null);
                                prefsHelper.putString("main_tab_normal" + i, tabs[i].url);
                                prefsHelper.putString("main_tab_checked" + i, tabs[i].urlSel);
                            }
                        }
                        onConfigLoaded(response);
                    }
                }
            }
        });
        flashRequest.execute();

        // The timer does not wait for FlashRequest; navigation happens after 1500 ms whether or
        // not the reply has arrived.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public final void run() {
                final boolean needShowGuide = prefsHelper.getBoolean("need_show_guide");
                Intent intent;
                if (needShowGuide) {
                    intent = new Intent(SplashActivity.this, GuideActivity.class);
                } else {
                    intent = new Intent(SplashActivity.this, MainActivity.class);
                }
                startActivity(intent);
                // finish removes the splash screen from the back stack, so pressing back on the
                // next screen does not return here.
                finish();
            }
        }, 1500);

    }

}
