/*
 * Serves fragments to a pager in the order they are added, with no page titles.
 */
package com.qihoo.mall.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.LinkedList;
import java.util.List;

public final class FragmentListAdapter extends FragmentPagerAdapter {
	/**
	 * get(position) on a LinkedList walks from an end of the list, which costs little for the few
	 * pages a pager holds.
	 */
	private List<Fragment> fragments = new LinkedList<Fragment>();

	public FragmentListAdapter(FragmentManager fm) {
		super(fm);
	}

	public void addFragment(Fragment fragment) {
		fragments.add(fragment);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	@Override
	public Fragment getItem(int position) {
		// A position outside the added range throws IndexOutOfBoundsException.
		return fragments.get(position);
	}
}
