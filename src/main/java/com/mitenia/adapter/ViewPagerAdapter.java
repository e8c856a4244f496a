/*
 * Pages a list of Views in a ViewPager. Each view is added to the container on instantiateItem,
 * removed by position on destroyItem, and used as its own key so isViewFromObject can compare by
 * identity.
 */
package com.mitenia.adapter;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public final class ViewPagerAdapter extends PagerAdapter {
	
	public ViewPagerAdapter(List<View> allViews){
		views = allViews;
	}

	/**
	 * The initializer runs before the constructor body, so this empty list is replaced at once by
	 * the list passed in.
	 */
	List<View> views = new ArrayList<View>();

	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager)container).removeView(views.get(position));
	}

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public Object instantiateItem(View container, int position) {
		((ViewPager)container).addView(views.get(position));
		return views.get(position);
	}
	
	/*
	 * v == o的时候,根据这个返回true，这样才能实现滑动
	 */
	@Override
	public boolean isViewFromObject(View v, Object o) {
		return v == o;
	}
}
