package com.qihoo.mall.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * An on/off switch for a setting.
 */
public class SwitchButton extends CheckBox {

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
