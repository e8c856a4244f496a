/*
 * Hosts the fragment from CartFragment.initViews under the cart title. start opens it from any
 * context without extras.
 */
package com.qihoo.mall;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.qihoo.mall.fragment.CartFragment;

public class CartActivity extends SingleFragmentActivity {

	public static void start(Context cxt) {
		Intent in = new Intent(cxt, CartActivity.class);
		cxt.startActivity(in);
	}
	
	@Override
	protected final Fragment createFragment() {
		return CartFragment.initViews() ;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.cart_title);
	}
}
