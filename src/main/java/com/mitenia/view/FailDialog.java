/*
 * A dialog that builds a TextView holding the service-failure string in onCreate and closes on a
 * touch outside it; its theme comes from the caller.
 */
package com.mitenia.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.mitenia.res.R;

/**
 * Tells that the chat service could not be had for this app.
 */
public class FailDialog extends Dialog {

    public FailDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built in code rather than inflated, so it keeps TextView defaults.
        TextView text = new TextView(getContext());
        text.setText(R.string.xn_toast_getservicefail);
        setContentView(text);
        setCanceledOnTouchOutside(true);
    }
}
