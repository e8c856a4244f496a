/*
 * Pages through a fixed array of guide images, inflating one page view per position and removing
 * it when the pager destroys it. Pages other than the last show a skip button that jumps to the
 * last page; the last page shows a start button and an agreement checkbox instead. Start only
 * proceeds when the checkbox is ticked: it stores need_show_guide as false in the settings prefs,
 * starts MainActivity and finishes the hosting activity, so the context must be an Activity.
 */
package com.qihoo.mall.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qihoo.mall.MainActivity;
import com.qihoo.mall.R;
import com.qihoo.mall.SingleWebViewActivity;
import com.qihoo.mall.helper.PrefsHelper;

/**
 * 引导页Pager适配器
 * 
 */
public final class GuidePagerAdapter extends PagerAdapter {
	private Context context;
	private int[] images;
	private ViewPager viewPager;
	/**
	 * One listener shared by the skip button and the agreement text, dispatching on the clicked
	 * view's id.
	 */
	private ButtonClickListener clickListener = new ButtonClickListener();

	public GuidePagerAdapter(Context context, int[] images, ViewPager viewPager) {
		this.context = context;
		this.images = images;
		this.viewPager = viewPager;
	}

	/**
	 * Removes the page view returned by instantiateItem; the cast assumes the container is a
	 * ViewPager.
	 */
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
	}

	@Override
	public int getCount() {
		return images == null ? 0 : images.length;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = LayoutInflater.from(context).inflate(R.layout.item_guide,
				null);
		ImageView img = (ImageView) view.findViewById(R.id.img_pic);
		final CheckBox agreement = (CheckBox) view
				.findViewById(R.id.cbx_agreement);
		Button startButton = (Button) view.findViewById(R.id.btn_start);
		LinearLayout agreementLayout = (LinearLayout) view
				.findViewById(R.id.llt_agreement);
		Button skipButton = (Button) view.findViewById(R.id.btn_skip);
		TextView agreementText = (TextView) view
				.findViewById(R.id.txt_agreement);
		img.setImageResource(images[position]);
		// With 3 images, getCount is 3 and only position 2 counts as the last page.
		boolean isLastItem = (position == getCount() - 1);
		startButton.setVisibility(isLastItem ? View.VISIBLE : View.GONE);
		agreementLayout.setVisibility(isLastItem ? View.VISIBLE : View.GONE);
		skipButton.setVisibility(isLastItem ? View.GONE : View.VISIBLE);
		startButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Without the agreement ticked a short toast is shown and nothing else happens.
				if (!agreement.isChecked()) {
					Toast.makeText(context, R.string.guide_toast_agreement,
							Toast.LENGTH_SHORT).show();
				} else {
					PrefsHelper
							.getInstance(context,
									"qihoo_mall_settings")
							.putBoolean("need_show_guide",
									false);
					// The cast on the next line requires the context passed in to be an Activity,
					// or it throws ClassCastException.
					MainActivity.start(context, 0);
					((Activity) context).finish();
				}
			}
		});
		skipButton.setOnClickListener(clickListener);
		agreementText.setOnClickListener(clickListener);
		// The page must be added to the container and returned as the key object, since
		// isViewFromObject matches them by identity.
		container.addView(view);
		return view;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	private final class ButtonClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			switch (id) {
			case R.id.btn_skip:
				// Jumps straight to the final page, e.g. position 3 of 4 images, where the start
				// button and agreement are.
				viewPager.setCurrentItem(getCount() - 1);
				break;
			case R.id.txt_agreement:
				// Opens the agreement page in the single web view activity.
				SingleWebViewActivity.start(context, "http://mall.example/help/agreement");
				break;

			default:
				break;
			}

		}
	}
}
