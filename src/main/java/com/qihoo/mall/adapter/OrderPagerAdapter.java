/*
 * Keeps order tab fragments in the order they are added and reads the tab titles from a string
 * array resource, matching them by index; the array needs at least as many entries as fragments
 * added or getPageTitle throws ArrayIndexOutOfBoundsException.
 */
package com.qihoo.mall.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.qihoo.mall.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的订单Pager适配器
 * 
 */
public final class OrderPagerAdapter extends FragmentPagerAdapter {
	private List<Fragment> fragments = new ArrayList<Fragment>();
	private String[] titles;

	public OrderPagerAdapter(Context context, FragmentManager fm) {
		super(fm);
		Resources res = context.getResources();
		titles = res.getStringArray(R.array.my_order_tabs);
	}

	public void addFragment(Fragment fragment) {
		fragments.add(fragment);
	}

	@Override
	public int getCount() {
		// The count follows the fragments added, not the length of the title array.
		return fragments == null ? 0 : fragments.size();
	}

	@Override
	public Fragment getItem(int position) {
		// An empty list yields null instead of throwing; a position past the end still throws
		// IndexOutOfBoundsException from the list.
		if (fragments == null || fragments.size() == 0) {
			return null;
		}
		return fragments.get(position);
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return titles[position];
	}
}
