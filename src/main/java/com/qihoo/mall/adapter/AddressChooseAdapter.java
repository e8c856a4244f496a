/*
 * Binds address items into recycled list rows showing name, mobile, the formatted address, a hint
 * for incomplete addresses and a default-address marker, and reports taps through the default
 * EventBus instead of a callback. The holder built on first inflation is stored as the row's tag
 * and reused on later calls. A tap on the row or the marker posts an IntPair of (position, 1), and
 * a tap on the modify button posts (position, 0), so a subscriber tells selecting from editing by
 * the second value.
 */
package com.qihoo.mall.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qihoo.mall.R;
import com.qihoo.mall.address.AddressRepository;
import com.qihoo.mall.holder.IntPair;
import com.qihoo.mall.model.AddressItem;

import de.greenrobot.event.EventBus;

/**
 * 地址选择页Adapter
 * 
 */
public final class AddressChooseAdapter extends BaseListAdapter {
	/**
	 * Used both to build the address text of each row and to decide whether the incomplete-address
	 * hint is shown.
	 */
	private AddressRepository addressFormatter;
	private Context context7;

	public AddressChooseAdapter(Context context) {
		super(context);
		this.context7 = context;
		addressFormatter = new AddressRepository(context);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		AddressChooseViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(context7).inflate(
					R.layout.item_my_address_choose, null);
			holder = new AddressChooseViewHolder();
			holder.itemLayout = (RelativeLayout) convertView
					.findViewById(R.id.rlt_item);
			holder.name = (TextView) convertView.findViewById(R.id.txt_name);
			holder.phone = (TextView) convertView.findViewById(R.id.txt_phone);
			holder.address = (TextView) convertView
					.findViewById(R.id.txt_address);
			holder.notCompatTips = (TextView) convertView
					.findViewById(R.id.txt_not_compat_tips);
			holder.selectedIcon = (ImageView) convertView
					.findViewById(R.id.imgSelected);
			holder.modifyButton = (TextView) convertView
					.findViewById(R.id.txt_modify_address);
			convertView.setTag(holder);
		} else {
			holder = (AddressChooseViewHolder) convertView.getTag();
		}

		// The cast assumes every item given to the base adapter is an AddressItem.
		AddressItem address = (AddressItem) getItem(position);
		// Fresh listeners are created on every bind and capture the final position, so a recycled
		// row always reports the position it was most recently bound to.
		View.OnClickListener selectListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				EventBus.getDefault().post(new IntPair(position, 1));
			}
		};
		View.OnClickListener modifyListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EventBus.getDefault().post(new IntPair(position, 0));
			}
		};
		// 清除掉历史的点击Listener
		holder.selectedIcon.setOnClickListener(null);
		// A null item binds nothing, so the row keeps whatever a recycled view showed before,
		// apart from the marker listener cleared just above.
		if (address != null) {
			holder.itemLayout.setOnClickListener(selectListener);
			holder.name.setText(address.name);
			holder.phone.setText(address.mobile);
			holder.address.setText((addressFormatter.formatAddress(address)));
			holder.notCompatTips.setVisibility(addressFormatter.isIncomplete(address) ? View.VISIBLE
					: View.GONE);
			// INVISIBLE rather than GONE keeps the marker's space reserved, so default and
			// non-default rows line up the same way.
			holder.selectedIcon.setVisibility(address.isDefault ? View.VISIBLE
					: View.INVISIBLE);
			holder.selectedIcon.setOnClickListener(selectListener);
			holder.modifyButton.setOnClickListener(modifyListener);
		}
		return convertView;
	}

	/**
	 * Caches the child views found once per inflated row so later binds skip findViewById.
	 */
	final class AddressChooseViewHolder {
		RelativeLayout itemLayout;
		TextView name;
		TextView phone;
		TextView address;
		TextView notCompatTips;
		ImageView selectedIcon;
		TextView modifyButton;
	}
}
