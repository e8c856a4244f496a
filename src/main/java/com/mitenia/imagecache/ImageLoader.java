/*
 * Wraps Universal-Image-Loader's own singleton. The first getInstance call builds this wrapper and
 * initialises the library with default settings, unless the library is already initialised.
 * display then passes each URL to the library with options built for that call.
 */
package com.mitenia.imagecache;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Shows pictures from the web with Universal-Image-Loader, set up on first use when the host app
 * has not done it.
 */
public final class ImageLoader {
    private static ImageLoader instance;

    private ImageLoader(Context context) {
        com.nostra13.universalimageloader.core.ImageLoader loader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
        // A configuration set elsewhere is left in place.
        if (!loader.isInited()) {
            loader.init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
        }
    }

    public static synchronized ImageLoader getInstance(Context context) {
        if (instance == null) {
            // Only the first caller's context counts, and only its application context is handed
            // to the library.
            instance = new ImageLoader(context);
        }
        return instance;
    }

    public void display(String url, ImageView view, int loadingResId, int failResId) {
        // One failure drawable covers both an empty URL and a failed load, and loaded pictures are
        // cached in memory and on disk.
        DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(loadingResId)
                .showImageForEmptyUri(failResId).showImageOnFail(failResId).cacheInMemory(true).cacheOnDisk(true)
                .build();
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(url, view, options);
    }
}
