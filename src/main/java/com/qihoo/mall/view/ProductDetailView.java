package com.qihoo.mall.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * The product page in two pages, one above the other: its first child (the header with pictures,
 * prices and name) and its second child (the detail tabs), each as tall as this view. Pulling up
 * at the bottom of the header slides the details in (scrollState 12); pulling down at the top of
 * the details slides the header back (scrollState 0).
 */
public class ProductDetailView extends ViewGroup {

    public interface OnRetryListener {
        /** Whether the header is scrolled to its bottom. */
        boolean initViews();
    }

    public interface ScrollStateListener {
        /** Whether the details are scrolled to their top. */
        boolean isTopReached();

        void updateBackTopVisibility();
    }

    public static final int STATE_HEADER = 0;
    public static final int STATE_DETAIL = 12;

    public int scrollState = STATE_HEADER;
    /** How far the header's top stands below this view's top. */
    public int headerOffset;

    private final Scroller scroller;
    private final int touchSlop;
    private OnRetryListener retryListener;
    private ScrollStateListener scrollStateListener;
    private float downY;
    private float lastY;
    private boolean dragging;

    public ProductDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnRetryListener(OnRetryListener listener) {
        retryListener = listener;
    }

    public void setScrollStateListener(ScrollStateListener listener) {
        scrollStateListener = listener;
    }

    /** Slides to y, kept between the header page (0) and the detail page. */
    public void smoothScrollTo(int y) {
        int target = Math.max(0, Math.min(y, getHeight()));
        scroller.startScroll(0, getScrollY(), 0, target - getScrollY(), 300);
        scrollState = target == 0 ? STATE_HEADER : STATE_DETAIL;
        if (scrollStateListener != null) {
            scrollStateListener.updateBackTopVisibility();
        }
        invalidate();
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(0, scroller.getCurrY());
            postInvalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int childHeight = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(widthMeasureSpec, childHeight);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int top = headerOffset;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(0, top, r - l, top + child.getMeasuredHeight());
            top += child.getMeasuredHeight();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = lastY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - downY;
                if (Math.abs(dy) > touchSlop) {
                    if (scrollState == STATE_HEADER && dy < 0) {
                        dragging = retryListener != null && retryListener.initViews();
                    } else if (scrollState == STATE_DETAIL && dy > 0) {
                        dragging = scrollStateListener != null && scrollStateListener.isTopReached();
                    }
                }
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                int y = getScrollY() + (int) (lastY - ev.getY());
                scrollTo(0, Math.max(0, Math.min(y, getHeight())));
                lastY = ev.getY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A drag over a sixth of the page turns it; a shorter one springs back.
                int page = scrollState == STATE_HEADER ? 0 : getHeight();
                boolean turn = Math.abs(getScrollY() - page) > getHeight() / 6;
                smoothScrollTo(turn ? getHeight() - page : page);
                dragging = false;
                break;
            default:
                break;
        }
        return true;
    }
}
