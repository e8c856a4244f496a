/*
 * Hosts a ProductDetailHotFragment for the product id in the "id" extra. After super.onCreate has
 * created or restored the fragment, it registers a listener, so when the fragment reports loaded
 * detail the share icon becomes visible and clickable. A click opens a SharePopupWindow for that
 * product and shows a background layer, which the popup's dismiss callback hides again.
 */
package com.qihoo.mall;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.qihoo.mall.detail.SharePopupWindow;
import com.qihoo.mall.fragment.ProductDetailHotFragment;
import com.qihoo.mall.model.ProductDetail;

public class ProductDetailHotActivity extends SingleFragmentActivity implements
		View.OnClickListener {
	private ProductDetailHotFragment fragment;
	private String productId;
	/**
	 * This is null until the fragment's load callback supplies a detail.
	 */
	ProductDetail product;
	ImageView shareView;
	private LinearLayout transparentLayout;

	public static void start(Context context, String id) {
		final Intent intent = new Intent(context, ProductDetailHotActivity.class);
		intent.putExtra("id", id);
		context.startActivity(intent);
	}

	@Override
	protected final Fragment createFragment() {
		return ProductDetailHotFragment.newInstance(productId);
	}

	@Override
	public void onClick(View view) {
		SharePopupWindow sharePopup = new SharePopupWindow(this, product);
		sharePopup
				.setDismissListener(new SharePopupWindow.DismissCallback() {
					@Override
					public void onDismissed() {
						// Value 1 hides the background layer once the popup closes.
						setViewVisible(transparentLayout, 1);
					}
				});
		// Value 0 shows the layer just before the popup appears.
		setViewVisible(transparentLayout, 0);
		sharePopup.show4(view);

	}

	// 0 shows the view, 1 hides it
	public static void setViewVisible(View view, int visible) {
		// Any value other than 0 or 1 leaves the view unchanged.
		switch (visible) {
		case 0: {
			view.setVisibility(View.VISIBLE);
			break;
		}
		case 1: {
			view.setVisibility(View.GONE);
			break;
		}
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		final Intent intent = getIntent();
		if (intent != null) {
			productId = intent.getStringExtra("id");
		}
		super.onCreate(savedInstanceState);
		setTitle(R.string.product_detail);
		shareView = (ImageView) findViewById(R.id.share_iv);
		transparentLayout = (LinearLayout)findViewById(R.id.transparent_background_ll);

		// The field starts as null on every new instance, so the fragment is taken from
		// currentFragment, whether the base class created it fresh or restored it.
		if (fragment == null) {
			fragment = (ProductDetailHotFragment) currentFragment;
		}
		fragment.setOnDetailLoadedListener(new ProductDetailHotFragment.OnDetailLoadedListener() {
			@Override
			public void onDetailLoaded(ProductDetail productDetail) {
				product = productDetail;
				// A null detail leaves the share icon untouched and without this click listener,
				// so the popup is only built once product holds a value.
				if (product != null) {
					shareView.setVisibility(View.VISIBLE);
					shareView.setOnClickListener(ProductDetailHotActivity.this);
				}
			}
		});
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
