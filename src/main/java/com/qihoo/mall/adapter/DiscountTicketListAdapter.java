/*
 * Binds coupon details into recycled rows showing amount, batch title, code, validity range and a
 * usage text built from the coupon's item titles. The ticket type is fixed at construction and
 * picks the background image for every row, so one adapter serves one kind of coupon list. The
 * usage text expands and collapses on a tap of the top part, with the open state kept in the
 * coupon's available field so it survives recycling.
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
import com.qihoo.mall.model.CouponListResponse;
import com.qihoo.mall.util.AppUtils;

/**
 * 我的优惠券 Adapter
 * 
 */
public final class DiscountTicketListAdapter extends BaseListAdapter {

	private Context context8;
	/**
	 * Compared against "nostart", "noused", "uesd" and "expired"; any other value leaves the image
	 * background untouched, and a null value makes the switch throw NullPointerException.
	 */
	private String ticketType;

	public DiscountTicketListAdapter(Context context, String ticketType) {
		super(context);
		this.context8 = context;
		this.ticketType = ticketType;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DiscountTicketViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(context8).inflate(
					R.layout.item_my_discount_ticket, null);
			holder = new DiscountTicketViewHolder();
			holder.topPart = (RelativeLayout) convertView
					.findViewById(R.id.rlt_discount_ticket_top_part);
			holder.ticketImage = (ImageView) convertView
					.findViewById(R.id.discount_ticket_pic);
			holder.saleLabel = (TextView) convertView
					.findViewById(R.id.discount_ticket_sale_iv);
			holder.typeLabel = (TextView) convertView
					.findViewById(R.id.discount_ticket_type);
			holder.numberLabel = (TextView) convertView
					.findViewById(R.id.discount_ticket_number_tv);
			holder.timeLabel = (TextView) convertView
					.findViewById(R.id.discount_ticket_time_tv);
			holder.pointIcon = (ImageView) convertView
					.findViewById(R.id.discount_ticket_point_iv);
			holder.instructionLabel = (TextView) convertView
					.findViewById(R.id.use_instruction_tv);
			convertView.setTag(holder);
		} else {
			holder = (DiscountTicketViewHolder) convertView.getTag();
		}

		// There is no null check here, so every item must be a non-null CouponDetail; its saleRule
		// must be non-null too.
		final CouponListResponse.CouponDetail ticket = (CouponListResponse.CouponDetail) getItem(position);
		switch (ticketType) {
		case "nostart":
			holder.ticketImage.setBackgroundResource(R.drawable.discount_no_used);
			break;
		case "noused":
			// In the "noused" list, soonText equal to "1" selects the will-unused image and any
			// other value the plain no-used image; soonText must not be null.
			if (ticket.soonText.equals("1")) {
				holder.ticketImage
						.setBackgroundResource(R.drawable.discount_will_unused);
			} else {
				holder.ticketImage
						.setBackgroundResource(R.drawable.discount_no_used);
			}
			break;
		case "uesd":
			holder.ticketImage.setBackgroundResource(R.drawable.discount_used);
			break;
		case "expired":
			holder.ticketImage.setBackgroundResource(R.drawable.discount_used);
			break;

		default:
			break;
		}
		holder.saleLabel.setText(ticket.saleRule.minusAmount);
		holder.typeLabel.setText(ticket.batchTitle);
		holder.numberLabel.setText("券号：" + ticket.code);
		// The times are multiplied by the long literal 1000L so the product is a long millisecond
		// value, e.g. 1500000000 becomes 1500000000000 without int overflow.
		holder.timeLabel
				.setText("有效期："
						+ AppUtils.formatDate(ticket.startTime * 1000L) + "-"
						+ AppUtils.formatDate(ticket.endTime * 1000L));
		// Item titles are joined with 、 and none after the last, so titles A, B, C give the prefix
		// followed by A、B、C; an empty array leaves only the prefix, and a null array switches to
		// the store-wide text instead.
		String instruction = "使用说明：仅限购买";
		CouponListResponse.CouponItemRef[] items = ticket.items;
		if (items != null) {
			for (int i = 0; i < items.length; i++) {
				CouponListResponse.CouponItemRef item = items[i];
				String itemName = item.title;
				if (i == items.length - 1) {
					instruction += itemName;
				} else {
					instruction += itemName + "、";
				}
			}
			holder.instructionLabel.setText(instruction);
		} else {
			holder.instructionLabel.setText("使用说明：全场通用");
		}
		// available serves as the expanded flag for the usage text and is flipped by the listener
		// below.
		holder.pointIcon
				.setBackgroundResource(ticket.available ? R.drawable.arrow_down
						: R.drawable.arrow_right);
		holder.instructionLabel.setVisibility(ticket.available ? View.VISIBLE
				: View.GONE);
		// A final copy so the listener can reach this row's views.
		final DiscountTicketViewHolder holderRef = holder;
		// Each tap flips the arrow, the usage text visibility and ticket.available together;
		// collapsed goes to arrow_down and visible, expanded back to arrow_right and gone.
		holder.topPart.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!ticket.available) {
					holderRef.pointIcon
							.setBackgroundResource(R.drawable.arrow_down);
					holderRef.instructionLabel.setVisibility(View.VISIBLE);
					ticket.available = true;
				} else {
					holderRef.pointIcon
							.setBackgroundResource(R.drawable.arrow_right);
					holderRef.instructionLabel.setVisibility(View.GONE);
					ticket.available = false;
				}
			}
		});
		return convertView;
	}

	final class DiscountTicketViewHolder {
		RelativeLayout topPart;
		ImageView ticketImage;
		TextView saleLabel;
		ImageView pointIcon;
		TextView typeLabel;
		TextView numberLabel;
		TextView timeLabel;
		TextView instructionLabel;
	}
}
