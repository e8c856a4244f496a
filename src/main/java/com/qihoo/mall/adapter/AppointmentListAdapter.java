/*
 * Binds booking items into recycled rows with product image, title, price, sale start time, a
 * collapsible booking-time line and a buy button whose label and colour follow the item's
 * buyStatus. The expanded state is kept in the item's selected field rather than in the view, so a
 * recycled row redraws in the state its current item last had. Only items with status "start" get
 * a click listener on the button, which opens the item's buyUrl in the single web view activity.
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
import com.qihoo.mall.SingleWebViewActivity;
import com.qihoo.mall.model.BookResponse;
import com.qihoo.mall.util.ImageLoaderUtil;

/**
 * 我的预约Adapter
 * 
 */
public final class AppointmentListAdapter extends BaseListAdapter {

	private Context context6;

	public AppointmentListAdapter(Context context) {
		super(context);
		this.context6 = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AppointmentViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(context6).inflate(
					R.layout.item_my_appointment, null);
			holder = new AppointmentViewHolder();
			holder.productImage = (ImageView) convertView
					.findViewById(R.id.product_img_item_iv);
			holder.pointIcon = (ImageView) convertView
					.findViewById(R.id.point_iv);
			holder.productName = (TextView) convertView
					.findViewById(R.id.product_name_tv);
			holder.productPrice = (TextView) convertView
					.findViewById(R.id.product_price_tv);
			holder.buyTime = (TextView) convertView
					.findViewById(R.id.product_buy_time_tv);
			holder.appointmentTime = (TextView) convertView
					.findViewById(R.id.product_appointment_time_tv);
			holder.buyButton = (TextView) convertView
					.findViewById(R.id.go_to_buy);
			holder.topPart = (RelativeLayout) convertView
					.findViewById(R.id.rlt_top_part);
			convertView.setTag(holder);
		} else {
			holder = (AppointmentViewHolder) convertView.getTag();
		}
		// 重置holder的listener
		holder.buyButton.setOnClickListener(null);
		// The cast assumes every item is a BookResponse.BookItem; a null item leaves the row as
		// the recycled view had it.
		final BookResponse.BookItem book = (BookResponse.BookItem) getItem(position);
		if (book != null) {
			// A final copy of the holder so the anonymous toggle listener can reach this row's
			// views.
			final AppointmentViewHolder holderRef = holder;
			ImageLoaderUtil.displayImage(holder.productImage, book.logo);
			// Arrow and booking-time visibility are set from the stored flag before the listener
			// is attached, so the row opens in the state the item already has.
			holder.pointIcon.setBackgroundResource(book.selected ? R.drawable.arrow_down
					: R.drawable.arrow_right);
			holder.appointmentTime.setVisibility(book.selected ? View.VISIBLE : View.GONE);
			// Each tap flips both the views and book.selected: a collapsed row (selected false)
			// switches to arrow_down, shows the booking time and sets selected true; a second tap
			// reverses all three.
			holder.topPart.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!book.selected) {
						holderRef.pointIcon
								.setBackgroundResource(R.drawable.arrow_down);
						holderRef.appointmentTime.setVisibility(View.VISIBLE);
						book.selected = true;
					} else {
						holderRef.pointIcon
								.setBackgroundResource(R.drawable.arrow_right);
						holderRef.appointmentTime.setVisibility(View.GONE);
						book.selected = false;
					}
				}
			});
			holder.productName.setText(book.title);
			// The sale price is appended after the currency sign exactly as the field's string
			// form, with no number formatting.
			holder.productPrice.setText("￥" + book.priceSale);
			// A start time containing the marker word 期待 is shown as is; any other value gets the
			// sale-time label in front.
			if (book.buyStartTime.contains("期待")) {
				holder.buyTime.setText(book.buyStartTime);
			} else {
				holder.buyTime.setText("抢购时间：" + book.buyStartTime);
			}
			holder.appointmentTime.setText("预约时间：" + book.createTime);
			// buyStatus must be non-null here, since equals is called on it. A status other than
			// the three handled leaves the button's text, colour and selected state as a recycled
			// row had them; because the listener was cleared above, only "start" rows respond to
			// taps.
			if (book.buyStatus.equals("start")) {
				holder.buyButton.setText("立即抢购");
				holder.buyButton.setTextColor(context6.getResources().getColor(
						R.color.red));
				holder.buyButton.setSelected(true);
				holder.buyButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						SingleWebViewActivity.start(context6, book.buyUrl);
					}
				});
			} else if (book.buyStatus.equals("wait")) {
				holder.buyButton.setText("等待抢购");
				holder.buyButton.setTextColor(context6.getResources().getColor(
						R.color.grey9));
				holder.buyButton.setSelected(false);
			} else if (book.buyStatus.equals("end")) {
				holder.buyButton.setText("抢购结束");
				holder.buyButton.setTextColor(context6.getResources().getColor(
						R.color.grey9));
				holder.buyButton.setSelected(false);
			}
		}
		return convertView;
	}

	/**
	 * Holds the child views found once per inflated row.
	 */
	private final class AppointmentViewHolder {
		ImageView productImage;
		ImageView pointIcon;
		TextView productName;
		TextView productPrice;
		TextView buyTime;
		TextView appointmentTime;
		TextView buyButton;
		RelativeLayout topPart;
	}
}
