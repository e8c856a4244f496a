/*
 * Supplies the fragments for a two-tab coupon pager. Fragments are added in order with
 * addFragment, and each tab takes its title from a fixed two-entry array at the same position.
 */
package com.qihoo.mall.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public final class CouponPagerAdapter extends FragmentPagerAdapter {

	private List<Fragment> fragments = new ArrayList<Fragment>();

	/**
	 * Titles are looked up by position, so only the first two fragments have titles.
	 */
	private String[] titles = new String[] { "优惠券", "优惠码" };

	public CouponPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	public final void addFragment(Fragment f) {
		fragments.add(f);
	}

	@Override
	public final int getCount() {
		return fragments == null ? 0 : fragments.size();
	}

	@Override
	public final Fragment getItem(int position) {
		// Returns null when no fragment has been added yet.
		return fragments == null || fragments.size() == 0 ? null : fragments
				.get(position);
	}

	@Override
	public final CharSequence getPageTitle(int position) {
		return titles[position];
	}

}
