package com.qihoo.mall.util;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.b.a.b.c_2;
import com.b.a.b.d_2;
import com.qihoo.mall.R;

import java.io.File;

public final class ImageLoaderUtil {
    
    public static c_2 createDisplayOptions() {
    	c_2 options = new c_2.a_2()
  		.a(R.drawable.default_image_loading_product_bg_1)
    		.a().b()
    		.a(com.b.a.b.a.d.IN_SAMPLE_INT)
    		.c()
			.a(new com.b.a.b.c.b()).d();
        return options;
    }

    public static String buildThumbnailUrl(String imageUrl, int width, int height) {
        String thumbnailUrl = null;
        if (!TextUtils.isEmpty(imageUrl)) {
            // Anything after "?" or "#" is split off, so the file name comes from the path alone.
            String[] urlParts = imageUrl.replace("?", "#").split("#");
            final String splitter = File.separator;
            String thumbnailPath = "dr" + splitter + width + "_" + height + "_" + 100 + splitter;
            String oldImageName = urlParts[0].substring(imageUrl.lastIndexOf(splitter) + 1);
            thumbnailUrl = imageUrl.replace(oldImageName, thumbnailPath + oldImageName);
        }
        return thumbnailUrl;
    }

    /**
     * Uses fresh display options and a listener that ignores every callback.
     */
    public static void displayImage(ImageView imageView, String imageUrl) {
    	c_2 options = createDisplayOptions();
    	d_2.a().a(imageUrl, imageView,options,new EmptyImageLoadingListener());
    }

    public static void displayThumbnail(ImageView imageView, String imageUrl, int width, int height) {
        String thumbnailUrl = ImageLoaderUtil.buildThumbnailUrl(imageUrl, width, height);
        c_2 options = createDisplayOptions();
    	d_2.a().a(thumbnailUrl, imageView,options,new EmptyImageLoadingListener());
    }
    
    /**
     * Listener whose methods all do nothing, for callers that need no result.
     */
    private static final class EmptyImageLoadingListener implements com.b.a.b.f.a_2 {

		@Override
		public void a() {
		}

		@Override
		public void b() {
		}

		@Override
		public void a(String paramString, View paramView,
				Bitmap paramBitmap) {
		}
    	
    }
   
}
