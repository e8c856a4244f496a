/*
 * Binds address items into recycled rows with name, mobile, formatted address and an
 * incomplete-address hint, using the same tag-held holder pattern as the choose adapter but
 * attaching no click handling.
 */
package com.qihoo.mall.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qihoo.mall.R;
import com.qihoo.mall.address.AddressRepository;
import com.qihoo.mall.model.AddressItem;

/**
 * 我的地址列表 Adapter
 * 
 */
public final class AddressListAdapter extends BaseListAdapter {
	private Context context5;
	/**
	 * Supplies the formatted address text and the incomplete check for each row.
	 */
	private AddressRepository addressFormatter;

	public AddressListAdapter(Context context) {
		super(context);
		this.context5 = context;
		addressFormatter = new AddressRepository(context);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		AddressViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(context5).inflate(
					R.layout.item_my_address, null);
			holder = new AddressViewHolder();
			holder.itemLayout = (RelativeLayout) convertView
					.findViewById(R.id.rlt_item);
			holder.name = (TextView) convertView.findViewById(R.id.txt_name);
			holder.phone = (TextView) convertView.findViewById(R.id.txt_phone);
			holder.address = (TextView) convertView
					.findViewById(R.id.txt_address);
			holder.notCompatTips = (TextView) convertView
					.findViewById(R.id.txt_not_compat_tips);
			convertView.setTag(holder);
		} else {
			holder = (AddressViewHolder) convertView.getTag();
		}
		AddressItem address = (AddressItem) getItem(position);
		// When the item is null the row is left as the recycled view had it.
		if (address != null) {
			holder.name.setText(address.name);
			holder.phone.setText(address.mobile);
			holder.address.setText((addressFormatter.formatAddress(address)));
			// GONE removes the hint's space entirely for complete addresses, so the row shrinks
			// rather than leaving a blank line.
			holder.notCompatTips.setVisibility(addressFormatter.isIncomplete(address) ? View.VISIBLE : View.GONE);
		}
		return convertView;
	}

	/**
	 * Holds the child views found once per inflated row; itemLayout is looked up but not used in
	 * binding.
	 */
	final class AddressViewHolder {
		RelativeLayout itemLayout;
		TextView name;
		TextView phone;
		TextView address;
		TextView notCompatTips;
	}
}
