package com.qihoo.mall.ScaleView;

import android.content.Context;
import android.util.AttributeSet;

import uk.co.senab.photoview.PhotoView;

/**
 * A picture that zooms and pans with the fingers (PhotoView), and tells its ScaleExitListener
 * when it is pinched smaller than its fitted size.
 */
public class ScaleView extends PhotoView {

    public ScaleView(Context context) {
        super(context);
    }

    public ScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScaleExitListener(ScaleAttacher.ScaleExitListener listener) {
        setOnScaleChangeListener(new ScaleAttacher(this, listener));
    }
}
