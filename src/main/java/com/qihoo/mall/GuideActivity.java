/*
 * Shows four guide frames in a ViewPager with a row of dot indicators. onCreate passes the frame
 * ids and the pager to GuidePagerAdapter. It then adds one ImageView per frame to dotsContainer,
 * with the first one marked selected. GuidePageListener repaints every child of that container on
 * each page change.
 */
package com.qihoo.mall;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import com.qihoo.mall.adapter.GuidePagerAdapter;
import com.qihoo.mall.util.AppUtils;

public class GuideActivity extends BaseActivity {
	private ViewPager viewPager;
	private GuidePagerAdapter adapter;
	/**
	 * The length of this array sets how many dots onCreate builds, so adding a frame here adds a
	 * dot.
	 */
	private int[] guideFrames = new int[] {
			R.drawable.guide_frame_1,
			R.drawable.guide_frame_2,
			R.drawable.guide_frame_3,
			R.drawable.guide_frame_4
	};
	private LinearLayout dotsContainer;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);
		viewPager = (ViewPager) findViewById(R.id.vpg_guide);
		adapter = new GuidePagerAdapter(this,guideFrames,viewPager);
		viewPager.setAdapter(adapter);
		dotsContainer = (LinearLayout) findViewById(R.id.llt_dots);
		viewPager.setOnPageChangeListener(new GuidePageListener());
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		// The 20 dp gap is converted to pixels once, and this one params object is shared by every
		// dot after the first.
		layoutParams.leftMargin = AppUtils.dip2px(this, 20.0F);
		ImageView imageView;
		for(int i = 0;i<guideFrames.length;i++){
			imageView = new ImageView(this);
			// Dot 0 keeps its default layout params, so it has no left margin and the row starts
			// flush. The later dots get the 20 dp spacing.
			if(i == 0){
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.guide_dot_selected));
			}else{
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.guide_dot_normal));
				imageView.setLayoutParams(layoutParams);
			}
			dotsContainer.addView(imageView);
		}
	}
	
	private final class GuidePageListener implements OnPageChangeListener{

		@Override
		public void onPageScrollStateChanged(int arg0) {
			
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			
		}

		@Override
		public void onPageSelected(int position) {
			// Loops over the container's children rather than guideFrames, so dotsContainer must
			// hold only these dots. Selecting page 3 paints child 3 selected and children 0 to 2
			// normal.
			for(int i = 0;i<dotsContainer.getChildCount();i++){
				ImageView imageView = (ImageView) dotsContainer.getChildAt(i);
				if(i == position){
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.guide_dot_selected));
				}else{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.guide_dot_normal));
				}
			}
		}
		
	}
}
