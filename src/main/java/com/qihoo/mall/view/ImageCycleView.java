/*
 * Banner that pages through images from a URL list using a ViewPager and a row of indicator dots.
 * Setting the URLs builds one dot per URL and installs an adapter that reports Integer.MAX_VALUE
 * pages, so pager positions wrap by modulo onto the list and the pager can keep moving forward.
 * Auto-play is a Runnable posted on a Handler every 3000 ms that moves to the next page. A touch
 * stops it, and lifting the finger or the pager going idle starts it again. Page selection
 * recolours the dots, and a click on an image reports the wrapped index to the listener.
 */
package com.qihoo.mall.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.qihoo.mall.R;
import com.qihoo.mall.util.ImageLoaderUtil;

import java.util.ArrayList;

/**
 * 广告图片轮动栏目视图
 */
public class ImageCycleView extends LinearLayout {
	
	private Context context;
	private ViewPager viewPager = null;
    private boolean paused;
    private ImagePagerAdapter adapter;
    private ViewGroup dotContainer;
    private ImageView dotView = null;
    /**
     * Null until image URLs are set; scrollTask does nothing while it is null, and its length is
     * the modulus that maps a pager position to a dot.
     */
    private ImageView[] dots = null;

    /**
     * 指示点样式：1 时使用 view_image_cycle_banner_dian_* 图，其他值使用 shape_big_image_* 图
     */
    public int indicatorStyle = 1;
    /**
     * Bound to the Looper of the thread that builds the view; it is where scrollTask is queued and
     * removed.
     */
    private Handler handler = new Handler();

    public boolean autoPlay = true;

    public ImageCycleView(Context context) {
        this(context, null);
    }

    @SuppressLint("Recycle")
	public ImageCycleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        LayoutInflater.from(context).inflate(R.layout.view_image_cycle, this);
        viewPager = (ViewPager) findViewById(R.id.adv_pager);
        viewPager.setOnPageChangeListener(new PageChangeListener());

        dotContainer = (ViewGroup) findViewById(R.id.viewGroup);
    }

    /**
     * 开启自动轮播
     */
    public final void enableAutoPlay() {
        autoPlay = true;
    }

    /**
     * 设置轮播图片地址，使用 CENTER_CROP 缩放
     * 
     * @param imageUrls 图片地址列表
     * @param listener 点击事件监听器
     */
    public final void setImageUrls(ArrayList<String> imageUrls, OnItemClickListener listener) {
    	setImageUrlsWithScaleType(imageUrls, listener, ImageView.ScaleType.CENTER_CROP);
    }

    /**
     * 设置轮播图片地址并重建指示点
     * 
     * @param imageUrls 图片地址列表
     * @param listener 点击事件监听器
     * @param scaleType 图片缩放方式
     */
    public final void setImageUrlsWithScaleType(ArrayList<String> imageUrls, OnItemClickListener listener, ImageView.ScaleType scaleType) {
        // This method sets indicatorStyle to 0, so the dots built here and the updates in
        // onPageSelected use the shape_big_image drawables.
        indicatorStyle = 0;
        dotContainer.removeAllViews();

        int size = imageUrls.size();
        dots = new ImageView[size];
        // 指示点个数与图片个数相等
        for (int i = 0; i < size; i++) {
            dotView = new ImageView(context);
            LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            // LinearLayout margins are in pixels, so the 30 gap between dots does not scale with
            // screen density.
            layoutParams.leftMargin = 30;
            dotView.setScaleType(ImageView.ScaleType.FIT_XY);
            dotView.setLayoutParams(layoutParams);
            dots[i] = dotView;
            // The first dot starts highlighted, matching page 0, which the pager shows after
            // setAdapter.
            if (i == 0) {
                if (indicatorStyle == 1) {
                    dots[i].setBackgroundResource(R.drawable.view_image_cycle_banner_dian_focus);
                } else {
                    dots[i].setBackgroundResource(R.drawable.shape_big_image_selected);
                }
            } else {
                if (indicatorStyle == 1) {
                    dots[i].setBackgroundResource(R.drawable.view_image_cycle_banner_dian_blur);
                } else {
                    dots[i].setBackgroundResource(R.drawable.shape_big_image_normal);
                }
            }
            dotContainer.addView(dots[i]);
        }

        adapter = new ImagePagerAdapter(context, imageUrls, listener, scaleType);
        viewPager.setAdapter(adapter);
    }

    /**
     * Same as startAutoPlay: it clears any pending task and restarts the 3000 ms countdown.
     */
    public final void resumeAutoPlay() {
        startAutoPlay();
    }

    /**
     * 开始轮播
     */
    public final void startAutoPlay() {
        // Removing any queued task first keeps at most one scrollTask pending, so repeated calls
        // do not make the paging faster.
        stopAutoPlay();
        if (autoPlay) {
            handler.postDelayed(scrollTask, 3000);
        }
    }

    /**
     * 停止轮播
     */
    public final void stopAutoPlay() {
        paused = true;
        handler.removeCallbacks(scrollTask);
    }

    /**
     * 图片轮播任务
     */
    private Runnable scrollTask = new Runnable() {
        @Override
        public final void run() {
            if (dots != null) {
                // Moving one page forward from any position works because getCount reports
                // Integer.MAX_VALUE. The modulo in the adapter and in onPageSelected maps it back:
                // with 3 URLs, position 7 shows URL 1 and highlights dot 1.
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                // 确定是否继续轮播
                if (!paused && autoPlay) {
                    handler.postDelayed(scrollTask, 3000);
                }
            }
        }
    };

    /**
     * 自定义Pager适配器
     */
    private final class ImagePagerAdapter extends PagerAdapter {
        private Context context;
        private ImageView.ScaleType scaleType;
        private OnItemClickListener listener;
        private ArrayList<String> imageUrls = new ArrayList<String>();
        /**
         * Views removed in destroyItem are kept here and reused by instantiateItem, so paging
         * creates few new ImageViews; a reused view keeps the scale type it was created with.
         */
        private ArrayList<ImageView> recycledViews;

        public ImagePagerAdapter(Context context, ArrayList<String> imageUrls, OnItemClickListener listener, ImageView.ScaleType scaleType) {
            this.context = context;
            this.imageUrls = imageUrls;
            this.listener = listener;
            recycledViews = new ArrayList<ImageView>();
            this.scaleType = scaleType;
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            ImageView view = (ImageView) object;
            viewPager.removeView(view);
            recycledViews.add(view);
        }

        @Override
        public final int getCount() {
            return Integer.MAX_VALUE;
        }

        @Override
        public final boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public final Object instantiateItem(ViewGroup container, final int position) {
            String imageUrl = imageUrls.get(position % imageUrls.size());

            ImageView imageView;
            if (recycledViews.isEmpty()) {
                imageView = new ImageView(context);
                LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                imageView.setLayoutParams(layoutParams);
                imageView.setScaleType(scaleType);
            } else {
                imageView = recycledViews.remove(0);
            }

            // A new click listener is set each time because a recycled view may still hold the
            // listener of an earlier position; the captured position is wrapped by modulo before
            // it is reported.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    listener.onItemClick(position % imageUrls.size());
                }
            });

            // Set image tag with current url
            imageView.setTag(imageUrl);
            container.addView(imageView);

            ImageLoaderUtil.displayImage(imageView, imageUrl);
            return imageView;
        }
    }

    /**
     * ViewPager页面切换事件监听器
     */
    private final class PageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public final void onPageScrollStateChanged(int arg0) {
            // Idle after a swipe or a scroll from code restarts the 3000 ms countdown.
            if (arg0 == ViewPager.SCROLL_STATE_IDLE) {
                startAutoPlay();
            }
            if (arg0 == ViewPager.SCROLL_STATE_DRAGGING) {
                // While dragging, the parent is asked not to intercept, so horizontal swipes stay
                // with the pager inside scrolling containers.
                getParent().requestDisallowInterceptTouchEvent(true); // 通知父控件不要拦截事件
            }
        }

        @Override
        public final void onPageSelected(int position) {
            int newPosition = position % dots.length;
            if (indicatorStyle == 1) {
                dots[newPosition].setBackgroundResource(R.drawable.view_image_cycle_banner_dian_focus);
            } else {
                dots[newPosition].setBackgroundResource(R.drawable.shape_big_image_selected);
            }

            // The selected dot was highlighted above, so every other dot is reset to the normal
            // drawable.
            for (int i = 0; i < dots.length; i++) {
                if (newPosition != i) {
                    if (indicatorStyle == 1) {
                        dots[i].setBackgroundResource(R.drawable.view_image_cycle_banner_dian_blur);
                    } else {
                        dots[i].setBackgroundResource(R.drawable.shape_big_image_normal);
                    }
                }
            }
        }

        @Override
        public final void onPageScrolled(int arg0, float arg1, int arg2) {
        }
    }

    /**
     * 图片点击事件回调函数
     */
    public static interface OnItemClickListener {
        public void onItemClick(int position);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every action other than ACTION_UP, including DOWN, MOVE and CANCEL, stops auto-play so
        // the banner holds still under the finger, and UP starts it again. The event is still
        // passed on, so swiping and image clicks keep working.
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            if (autoPlay) {
                startAutoPlay();
            }
        } else {
            if (autoPlay) {
                stopAutoPlay();
            }
        }
        return super.dispatchTouchEvent(ev);
    }
    
    
}
