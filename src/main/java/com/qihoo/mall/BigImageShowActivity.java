/*
 * Full-screen image pager that takes its image URLs and start index from intent extras. onCreate
 * builds one indicator dot per URL, attaches the page listener and then sets the adapter and start
 * page. The adapter inflates a ScaleView page for each position and loads its image. The listener
 * repaints the dots so that only the selected index uses the selected shape. The back view and the
 * ScaleView exit callback both finish the activity.
 */
package com.qihoo.mall;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import com.qihoo.mall.ScaleView.HackyViewPager;
import com.qihoo.mall.ScaleView.ScaleAttacher.ScaleExitListener;
import com.qihoo.mall.ScaleView.ScaleView;
import com.qihoo.mall.util.ImageLoaderUtil;

import java.util.ArrayList;

public class BigImageShowActivity extends FragmentActivity implements OnClickListener ,ScaleExitListener{
	/**
	 * Comes from the imageCycleViewImgUrls extra. onCreate calls size() on it directly, so the
	 * caller must supply that extra.
	 */
	private ArrayList<String> imageUrls;
	private HackyViewPager viewPager;
	/**
	 * Index of the first page shown. It is 0 when the position extra is missing.
	 */
	private int position;
	
	private LinearLayout dotContainer;
	private ImageView   currentDot;
	private ImageView[] dots = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    // Window features must be requested before setContentView, so this runs first.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);// 设置无标题
		Intent intent = getIntent();
		position = intent.getIntExtra("position", 0);
		imageUrls = intent.getStringArrayListExtra("imageCycleViewImgUrls");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.big_image_show_activity);
		findViewById(R.id.back_iv).setOnClickListener(this);
		
		dotContainer = (LinearLayout) findViewById(R.id.dot_container_ll);
		dotContainer.removeAllViews();

		int dcount = imageUrls.size();

		dots = new ImageView[dcount];

		for (int i = 0; i < dcount; i++) {
			currentDot = new ImageView(this);
			LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			// Only dots after the first get a 10-pixel left margin, so three URLs give margins 0,
			// 10 and 10.
			if(i!=0){
				lp.leftMargin = 10;
			}
			currentDot.setScaleType(ScaleType.CENTER_CROP);
			currentDot.setLayoutParams(lp);
			dots[i] = currentDot;
			if (i == 0) {
				dots[i].setBackgroundResource(R.drawable.shape_big_image_selected);
			} else {
				dots[i].setBackgroundResource(R.drawable.shape_big_image_normal);
			}
			dotContainer.addView(dots[i]);
		}
		
		
		viewPager = (HackyViewPager) findViewById(R.id.viewPager_show_bigPic);
		// The listener is attached before setCurrentItem, so a start index other than 0 can move
		// the highlight away from dot 0.
		viewPager.setOnPageChangeListener(new BigImagePageListener());
		ImagePagerAdapter adapter = new ImagePagerAdapter();
		viewPager.setAdapter(adapter);
		viewPager.setCurrentItem(position);
	}
	
	/**
	 * The inflated page view is itself the key object for each page, which is why isViewFromObject
	 * compares the view with o.
	 */
	private final class ImagePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return imageUrls.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object o) {
			return view.equals(o);
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			View view = LayoutInflater.from(BigImageShowActivity.this).inflate(
					R.layout.scale_pic_item, null);
			ScaleView imageView = (ScaleView) view.findViewById(R.id.scale_pic_item);
			// Each page reports its exit gesture to this activity, whose close() finishes the
			// viewer.
			imageView.setScaleExitListener(BigImageShowActivity.this);
			ImageLoaderUtil.displayImage(imageView, imageUrls.get(position));
			((ViewPager) container).addView(view, 0);
			// The returned view is the object handed back later to isViewFromObject and
			// destroyItem.
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}
	}
	public final class BigImagePageListener implements OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {
			
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			
		}

		@Override
		public void onPageSelected(int position) {
 			   // imageUrls.size() equals dots.length because both come from the same list.
 			   // Selecting page 2 of 4 paints dot 2 selected and dots 0, 1 and 3 normal.
 			   for (int i = 0; i < imageUrls.size(); i++) {
				if(i==position){
					dots[i].setBackgroundResource(R.drawable.shape_big_image_selected);
				}else{
					dots[i].setBackgroundResource(R.drawable.shape_big_image_normal);
				}
			}
		}
	}
	@Override
	public void onClick(View v) {
		// back_iv is the only view given this listener, so tapping it closes the viewer.
		finish() ;
	}
	
	@Override
	public final void close() {
		finish();
	}
}
