/*
 * Hosts the address list fragment and hands it the launching intent's extras as its arguments.
 * startForResult marks a pick with type 1 and the given position under request code 12, while
 * start adds no extras.
 */
package com.qihoo.mall;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.qihoo.mall.fragment.MyAddressListFragment;

/**
 * @brief MyAddressListActivity.
 * @details
 */
public class MyAddressListActivity extends SingleFragmentActivity {
	private Bundle arguments = new Bundle();

	/**
	 * @brief start the Activity.
	 * @details
	 * @param activity
	 * @param pos
	 */
	public static void startForResult(Activity activity, int pos) {
		Intent intent = new Intent(activity, MyAddressListActivity.class);
		intent.putExtra("type", 1);
		intent.putExtra("pos", pos);
		activity.startActivityForResult(intent, 12);
	}

	/**
	 * start.
	 * 
	 * @param context
	 */
	public static void start(Context context) {
		Intent intent = new Intent(context, MyAddressListActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected final Fragment createFragment() {
		MyAddressListFragment listFragment = MyAddressListFragment
				.initViews();
		listFragment.setArguments(arguments);
		return listFragment;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results go straight to the hosted fragment without calling super.
		currentFragment.onActivityResult(requestCode, resultCode, data);
	}

	///////////////////////////////////////////////////////////////////////////
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so that createFragment passes these extras on to the fragment.
		arguments = getIntent().getExtras();
		super.onCreate(savedInstanceState);
		setTitle(R.string.title_my_address);
	}
}
