/*
 * Keeps coupon tab fragments in the order they are added and takes the tab titles from a string
 * array resource by the same index, so the array needs at least as many entries as fragments added
 * or getPageTitle throws ArrayIndexOutOfBoundsException.
 */
package com.qihoo.mall.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.qihoo.mall.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的优惠券Pager适配器
 * 
 */
public final class DiscountTicketPagerAdapter extends FragmentPagerAdapter {
	private List<Fragment> fragments = new ArrayList<Fragment>();
	private String[] titles;

	public DiscountTicketPagerAdapter(Context context, FragmentManager fm) {
		super(fm);
		titles = context.getResources().getStringArray(
				R.array.my_distcount_ticket_tabs);
	}

	public void addFragment(Fragment fragment) {
		fragments.add(fragment);
	}

	@Override
	public int getCount() {
		// The count follows the number of fragments added, not the number of titles.
		return fragments == null ? 0 : fragments.size();
	}

	@Override
	public Fragment getItem(int position) {
		// An empty list yields null; a position past the end throws IndexOutOfBoundsException from
		// the list.
		return fragments == null || fragments.size() == 0 ? null : fragments
				.get(position);
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		return titles[position];
	}
}
