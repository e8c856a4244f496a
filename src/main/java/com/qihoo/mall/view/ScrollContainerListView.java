package com.qihoo.mall.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class ScrollContainerListView extends ListView {

	public ScrollContainerListView(Context context) {
		super(context);
	}

	public ScrollContainerListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollContainerListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	// Measure with an unbounded height so that every row is laid out inside a scrolling parent
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The size is shifted right by two because a MeasureSpec keeps its mode in the top two
		// bits, so a larger size would spill into the mode.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
				MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
