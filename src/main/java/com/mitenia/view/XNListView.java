/*
 * A ListView that adds nothing beyond the constructor that layout inflation calls.
 */
package com.mitenia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The list of chat messages.
 */
public class XNListView extends ListView {

    public XNListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
