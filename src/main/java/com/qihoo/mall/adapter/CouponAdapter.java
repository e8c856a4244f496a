/*
 * Lets the user check at most one coupon from an array passed to the constructor, and ignores the
 * inherited item list. selectedIndex holds the position of the checked coupon. getView records
 * that position when it binds a checked coupon, and each click toggles flags in the array and then
 * redraws every row.
 */
package com.qihoo.mall.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.qihoo.mall.R;
import com.qihoo.mall.model.CouponListResponse;

public final class CouponAdapter extends BaseListAdapter {

	private Context context;

	/**
	 * The rows are counted and bound from this array, not from the base list.
	 */
	CouponListResponse.CouponDetail[] coupons;

	/**
	 * -1 means no checked coupon has been bound or clicked yet.
	 */
	int selectedIndex = -1;

	public CouponAdapter(Context context, CouponListResponse.CouponDetail[] coupons) {
		super(context);
		this.context = context;
		this.coupons = coupons;
	}

	@Override
	public final int getCount() {
		return coupons == null ? 0 : coupons.length;
	}

	@Override
	public final View getView(final int position, View convertView,
			ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_choose_coupon, null);
			holder = new ViewHolder();

			holder.itemArea = convertView.findViewById(R.id.itemArea);

			holder.checkButton = (Button) convertView.findViewById(R.id.btnCheckedIndex);

			holder.nameView = (TextView) convertView.findViewById(R.id.txtName);
			holder.validPeriodView = (TextView) convertView.findViewById(R.id.txtValidPeriod);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The array is read directly, so the position must lie within coupons.
		final CouponListResponse.CouponDetail item = coupons[position];
		// selectedIndex is learned during binding, so a coupon that starts out checked is tracked
		// only after its row has been drawn.
		if (item.checked) {
			selectedIndex = position;
		}
		holder.checkButton.setSelected(item.checked);
		holder.nameView.setText(item.batchTitle);

		// startTime and endTime are in seconds and are multiplied by 1000 for milliseconds; %tF
		// prints a yyyy-MM-dd date, so 0 prints as 1970-01-01 in UTC.
		holder.validPeriodView.setText(String.format("有效期:%tF - %tF",
				item.startTime * 1000L, item.endTime * 1000L));

		holder.itemArea.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// toggle this coupon and uncheck the previously selected one
				coupons[position].checked = !coupons[position].checked;
				// For example, with selectedIndex 2, a click on row 5 checks 5, unchecks 2 and
				// sets selectedIndex to 5. Clicking 5 again only unchecks it, and selectedIndex
				// stays 5.
				if (selectedIndex != position && selectedIndex >= 0) {
					int lastSelectedIndex = selectedIndex;
					coupons[lastSelectedIndex].checked = false;
					selectedIndex = position;
				}
				notifyDataSetChanged();
			}
		});

		return convertView;
	}

	public final class ViewHolder {
		View itemArea;
		Button checkButton;
		TextView nameView;
		TextView validPeriodView;
	}
}
