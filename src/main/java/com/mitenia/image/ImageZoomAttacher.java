package com.mitenia.image;

import android.view.View;
import android.widget.ImageView;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Lets a picture be zoomed and panned with the fingers (PhotoView's attacher), and tells its
 * listener about taps.
 */
public final class ImageZoomAttacher {

    public interface ImageZoomListener {
        void onViewTap();
    }

    private final PhotoViewAttacher attacher;

    public ImageZoomAttacher(ImageView imageView) {
        attacher = new PhotoViewAttacher(imageView);
    }

    public void setImageZoomListener(final ImageZoomListener listener) {
        attacher.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
                listener.onViewTap();
            }
        });
    }

    public void setOnLongClickListener(View.OnLongClickListener listener) {
        attacher.setOnLongClickListener(listener);
    }
}
