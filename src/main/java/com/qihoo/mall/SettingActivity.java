/*
 * Hosts a SettingFragment. The top-bar back button is routed to onBackPressed so it acts like the
 * system back key, and the right-hand click listener does nothing.
 */
package com.qihoo.mall;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.qihoo.mall.fragment.SettingFragment;

public class SettingActivity extends SingleFragmentActivity {

	public static void start(Context context) {
		final Intent intent = new Intent(context, SettingActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected final Fragment createFragment() {
		return SettingFragment.newInstance();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.title_setting);
		setRightClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
			}
		});
		// The back button calls onBackPressed, so it follows the same path as the hardware key.
		setBackClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				onBackPressed();
			}
		});
	}
}
