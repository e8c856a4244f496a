/*
 * Opens the invoice-choice screen in one of two modes, set by the integer type extra. start sends
 * only type 1, while startWithBillInfo sends type 2 with an order id, token and bill info.
 * onCreate copies the intent extras into args before super.onCreate, and createFragment gives args
 * to the fragment as its arguments.
 */
package com.qihoo.mall;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.qihoo.mall.fragment.ChooseInvoiceFragment;
import com.qihoo.mall.model.BillInfo;

public class ChooseInvoiceActivity extends SingleFragmentActivity {
	/**
	 * onCreate replaces this with the intent extras, so the empty default only matters if
	 * createFragment runs first.
	 */
	Bundle args = new Bundle();

	@Override
	protected final Fragment createFragment() {
		ChooseInvoiceFragment f = ChooseInvoiceFragment.newInstance();
		f.setArguments(args);
		return f;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		args = getIntent().getExtras();
		super.onCreate(savedInstanceState);
		setTitle(R.string.choose_invoice_title);
	}
	
	public static void start(Context ctx) {
		Intent i = new Intent(ctx, ChooseInvoiceActivity.class);
		i.putExtra("type", 1);
		ctx.startActivity(i);
	}
	
	public static void startWithBillInfo(Context ctx, String orderId, String invoiceType, BillInfo info) {
		Intent i = new Intent(ctx, ChooseInvoiceActivity.class);
		Bundle b = new Bundle();
		b.putInt("type", 2);
		b.putString("order_id", orderId);
		// The invoiceType parameter is stored under the key token, so the fragment must read it
		// from there.
		b.putString("token", invoiceType);
		b.putParcelable("bill_info", info);
		i.putExtras(b);
		ctx.startActivity(i);
	}
}
