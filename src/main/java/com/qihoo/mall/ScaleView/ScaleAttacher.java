package com.qihoo.mall.ScaleView;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Watches a ScaleView's zoom: pinching the picture smaller than its fitted size is the gesture
 * that leaves the viewer.
 */
public final class ScaleAttacher implements PhotoViewAttacher.OnScaleChangeListener {

    public interface ScaleExitListener {
        void close();
    }

    private final ScaleView view;
    private final ScaleExitListener listener;

    public ScaleAttacher(ScaleView view, ScaleExitListener listener) {
        this.view = view;
        this.listener = listener;
    }

    @Override
    public void onScaleChange(float scaleFactor, float focusX, float focusY) {
        if (scaleFactor < 1f && view.getScale() < view.getMinimumScale()) {
            listener.close();
        }
    }
}
