/*
 * Builds Universal Image Loader display options and thumbnail URLs, and loads either the full
 * image or a rewritten thumbnail URL into an ImageView. displayThumbnail and the share popup both
 * depend on the URL layout produced by buildThumbnailUrl.
 */
package com.qihoo.mall.util;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.qihoo.mall.R;

import java.io.File;

public final class ImageLoaderUtil {
    
    /**
     * Shows a placeholder while loading, caches in memory and on disk, and downsamples by an
     * integer factor. Each view is cleared first, so a reused view never briefly shows its
     * previous image.
     */
    public static DisplayImageOptions createDisplayOptions() {
    	DisplayImageOptions options = new DisplayImageOptions.Builder()
  		.showImageOnLoading(R.drawable.default_image_loading_product_bg_1)
    		.cacheInMemory(true).cacheOnDisk(true)
    		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
    		.resetViewBeforeLoading(true)
			.displayer(new SimpleBitmapDisplayer()).build();
        return options;
    }

    public static String buildThumbnailUrl(String imageUrl, int width, int height) {
        String thumbnailUrl = null;
        if (!TextUtils.isEmpty(imageUrl)) {
            // The file name is taken only from the part before the first ? or #, so slashes in a
            // query can't shift it.
            String[] urlParts = imageUrl.replace("?", "#").split("#");
            final String splitter = File.separator;
            String thumbnailPath = "dr" + splitter + width + "_" + height + "_" + 100 + splitter;
            String oldImageName = urlParts[0].substring(urlParts[0].lastIndexOf(splitter) + 1);
            thumbnailUrl = imageUrl.replace(oldImageName, thumbnailPath + oldImageName);
        }
        return thumbnailUrl;
    }

    public static void displayImage(ImageView imageView, String imageUrl) {
    	DisplayImageOptions options = createDisplayOptions();
    	ImageLoader.getInstance().displayImage(imageUrl, imageView,options,new EmptyImageLoadingListener());
    }

    public static void displayThumbnail(ImageView imageView, String imageUrl, int width, int height) {
        String thumbnailUrl = ImageLoaderUtil.buildThumbnailUrl(imageUrl, width, height);
        DisplayImageOptions options = createDisplayOptions();
    	ImageLoader.getInstance().displayImage(thumbnailUrl, imageView,options,new EmptyImageLoadingListener());
    }
    
    private static final class EmptyImageLoadingListener extends SimpleImageLoadingListener {
    }
   
}
