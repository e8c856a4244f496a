/*
 * Draws divider drawables between the visible children of a LinearLayout, in either orientation.
 * onMeasure makes room for each divider by replacing a child's leading margin with the divider's
 * size and remembering the original margin. onDraw then paints the divider into that reserved gap.
 * hasVisibleChildBefore decides both steps, so reserved space and drawing stay in step.
 * setDividerDrawable caches the drawable's intrinsic size and turns drawing on only while a
 * divider is set.
 */
package com.qihoo360.accounts.ui.v;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.Map;
import java.util.WeakHashMap;

import com.qihoo360.accounts.R;

/**
 * A LinearLayout that draws its own dividers between visible child views.
 */
public class IcsLinearLayout extends LinearLayout {
    /**
     * Intrinsic size of the divider, or 0 when none is set; used both as the reserved margin and
     * as the drawn thickness.
     */
    private int dividerWidth, dividerHeight;
    private Drawable divider;
    /**
     * Bit flags from the showDividers attribute; only SHOW_DIVIDER_MIDDLE is consulted.
     */
    private int showDividers;
    private int dividerPadding;
    // Margin each child had before onMeasure replaced it with the divider size.
    private final Map<View, Integer> marginBeforeDivider = new WeakHashMap<View, Integer>();

    public IcsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Attribute indices: 0 divider, 1 showDividers, 2 dividerPadding
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IcsLinearLayout);
        setDividerDrawable(a.getDrawable(0));
        dividerPadding = a.getDimensionPixelSize(2, 0);
        showDividers = a.getInteger(1, 0);
        a.recycle();
    }

    /**
     * True when the child at this index gets a divider in front of it. That is never the case for
     * index 0 or an index equal to the child count, never unless the middle flag is set, and
     * otherwise only if some earlier child is not GONE. For example, with A GONE, B visible and C
     * visible, B gets none and C gets one.
     */
    private boolean hasVisibleChildBefore(int child) {
        if (child == 0 || child == getChildCount()) {
            return false;
        }
        if ((showDividers & SHOW_DIVIDER_MIDDLE) == 0) {
            return false;
        }
        for (int i = child - 1; i >= 0; i--) {
            if (getChildAt(i).getVisibility() != GONE) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Draw the dividers in front of every visible child that follows another visible child.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (divider != null) {
            if (this.getOrientation() == LinearLayout.VERTICAL) {
                final int count = getChildCount();
                for (int i = 0; i < count; i++) {
                    final View child = getChildAt(i);

                    if (child != null && child.getVisibility() != GONE && hasVisibleChildBefore(i)) {
                        final LayoutParams lp = (LayoutParams) child.getLayoutParams();
                        // The child's top minus its margin is where the reserved gap starts; after
                        // onMeasure set that margin to dividerHeight, the divider fills it
                        // exactly, e.g. a child at top 120 with margin 2 gets a divider from 118
                        // to 120.
                        final int top = child.getTop() - lp.topMargin;
                        // Spans the layout's width inside its padding, further inset by
                        // dividerPadding on both sides.
                        divider.setBounds(getPaddingLeft() + dividerPadding, top,
                            this.getWidth() - getPaddingRight() - dividerPadding, top + dividerHeight);
                        divider.draw(canvas);
                    }
                }
            } else {
                final int count = getChildCount();
                for (int i = 0; i < count; i++) {
                    final View child = getChildAt(i);

                    if (child != null && child.getVisibility() != GONE && hasVisibleChildBefore(i)) {
                        final LayoutParams lp = (LayoutParams) child.getLayoutParams();
                        // Same as the vertical case, with the gap on the child's left edge and the
                        // divider spanning the height inside padding and dividerPadding.
                        final int left = child.getLeft() - lp.leftMargin;
                        divider.setBounds(left, getPaddingTop() + dividerPadding, left + dividerWidth, this.getHeight()
                            - getPaddingBottom() - dividerPadding);
                        divider.draw(canvas);
                    }
                }
            }
        }

        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            final int index = indexOfChild(child);
            int orientation = getOrientation();
            final LayoutParams lp = (LayoutParams) child.getLayoutParams();
    
            // The original margin is saved only the first time, so later passes never record the
            // divider size as the original. When a child stops needing a divider, for instance
            // after every earlier sibling becomes GONE, its saved margin is restored and the entry
            // dropped.
            if (hasVisibleChildBefore(index)) {
                if (orientation == LinearLayout.VERTICAL) {
                    if (!marginBeforeDivider.containsKey(child)) {
                        marginBeforeDivider.put(child, lp.topMargin);
                    }
                    lp.topMargin = dividerHeight;
                } else {
                    if (!marginBeforeDivider.containsKey(child)) {
                        marginBeforeDivider.put(child, lp.leftMargin);
                    }
                    lp.leftMargin = dividerWidth;
                }
            } else {
                Integer oldMargin = marginBeforeDivider.remove(child);
                if (oldMargin != null) {
                    if (orientation == LinearLayout.VERTICAL) {
                        lp.topMargin = oldMargin;
                    } else {
                        lp.leftMargin = oldMargin;
                    }
                }
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    
    /**
     * Set a drawable to be divider between items.
     * 
     * @param divider
     *            Drawable that will divide each item.
     */
    @Override
    public void setDividerDrawable(Drawable divider) {
        // Setting the same drawable again skips the relayout.
        if (divider == this.divider) {
            return;
        }
        this.divider = divider;
        if (divider != null) {
            dividerWidth = divider.getIntrinsicWidth();
            dividerHeight = divider.getIntrinsicHeight();
        } else {
            dividerWidth = 0;
            dividerHeight = 0;
        }
        // With willNotDraw set the view skips onDraw, so dividers are painted only when a drawable
        // exists; requestLayout makes onMeasure recompute the reserved margins for the new size.
        setWillNotDraw(divider == null);
        requestLayout();
    }
}
