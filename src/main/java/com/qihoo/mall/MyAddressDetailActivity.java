package com.qihoo.mall;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;

import com.qihoo.mall.fragment.MyAddressDetailFragment;

/**
 * @brief MyAddressDetailActivity.
 * @details
 */
public class MyAddressDetailActivity extends SingleFragmentActivity {
	/**
	 * These fields are filled from the intent before super.onCreate, because createFragment
	 * reads them.
	 */
	private MyAddressDetailFragment detailFragment;
	private String token;
	private int operation;
	private Parcelable address;
	private int index;
	private String orderId;

	/**
	 * @brief start the Activity.
	 * @details
	 * @param activity
	 * @param token
	 * @param operation
	 * @param address
	 * @param index
	 */
	public static void startForResult(Activity activity, String token,
			int operation, Parcelable address, int index) {
		// Request code 1. A caller passing no index makes onCreate read -1.
		Intent intent = new Intent(activity, MyAddressDetailActivity.class);
		intent.putExtra("qtoken", token);
		intent.putExtra("op", operation);
		intent.putExtra("address", address);
		intent.putExtra("index", index);
		activity.startActivityForResult(intent, 1);
	}

	/**
	 * start from order.
	 * 
	 * @param context
	 * @param orderId
	 * @param token
	 * @param address
	 */
	public static void startFromOrder(Context context, String orderId,
			String token, Parcelable address) {
		Intent intent = new Intent(context, MyAddressDetailActivity.class);
		intent.putExtra("qtoken", token);
		// op 3 marks the order flow. No index is sent, so it reads as -1, and no result is
		// returned to the caller.
		intent.putExtra("op", 3);
		intent.putExtra("address", address);
		intent.putExtra("order_id", orderId);
		context.startActivity(intent);
	}

	@Override
	protected final Fragment createFragment() {
		detailFragment = MyAddressDetailFragment.newInstance(orderId, token,
				operation, address, index);
		return detailFragment;
	}

	///////////////////////////////////////////////////////////////////////////
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		if (intent != null) {
			token = intent.getStringExtra("qtoken");
			// A missing op or index becomes -1.
			operation = intent.getIntExtra("op", -1);
			address = intent.getParcelableExtra("address");
			index = intent.getIntExtra("index", -1);
			orderId = intent.getStringExtra("order_id");
		}
		super.onCreate(savedInstanceState);
		// detailFragment is only set in createFragment, so it must have been created by
		// super.onCreate before this line.
		setTitle(R.string.title_my_address_detail);
		setRightText(R.string.my_address_detail_right_btn,
				detailFragment.clickListener);
	}
}
