/*
 * Shows an order's items in a return request. The user ticks the items to return and picks how
 * many of each, up to the quantity that can still be returned. The checkbox writes
 * OrderItem.selected, and the stepper changes originalRemainNum, which stays between 1 and
 * remainNum. The chosen values are kept on the items themselves, so they survive row recycling.
 */
package com.qihoo.mall.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qihoo.mall.ProductDetailHotActivity;
import com.qihoo.mall.R;
import com.qihoo.mall.model.OrderInfo2;
import com.qihoo.mall.util.ImageLoaderUtil;

public final class ReturnProductAdapter extends BaseListAdapter {

	private Context context;
	
	public ReturnProductAdapter(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if(convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_apply_return_product, null);
			holder = new ViewHolder();
			
			holder.itemLayout = (LinearLayout) convertView.findViewById(R.id.llt_item);
			holder.selectBox = (CheckBox) convertView.findViewById(R.id.cbx_select_product);
			holder.picture = (ImageView) convertView.findViewById(R.id.img_pic);
			holder.title = (TextView) convertView.findViewById(R.id.txt_title);
			holder.countLayout = (LinearLayout) convertView.findViewById(R.id.llt_count);
			
			holder.decreaseButton = (ImageView) convertView.findViewById(R.id.img_decrease);
			holder.countView = (TextView) convertView.findViewById(R.id.txt_count);
			holder.increaseButton = (ImageView) convertView.findViewById(R.id.img_increase);
			holder.maxCountView = (TextView) convertView.findViewById(R.id.txt_most_count);
						
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		final ViewHolder viewHolder = holder;
		final OrderInfo2.OrderItem item = (OrderInfo2.OrderItem) this.getItem(position);
		if(item != null) {
			// Tapping the row opens the product detail page for this item.
			holder.itemLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// 跳转商品详情
					ProductDetailHotActivity.start(context, item.itemId);
				}
			});
			
			// The listener is removed before setChecked so that the old listener of a recycled row
			// does not write into another item.
			holder.selectBox.setOnCheckedChangeListener(null);
			holder.selectBox.setChecked(item.selected);
			holder.selectBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
					String message = "onCheckedChanged, isChecked:" + isChecked;
					item.selected = isChecked;
				}
			});
			
			ImageLoaderUtil.displayImage(holder.picture, item.img);
			holder.title.setText(item.title);
			// The quantity stepper is hidden when remainNum is 0, meaning nothing is left to
			// return.
			holder.countLayout.setVisibility(item.remainNum == 0 ? View.GONE : View.VISIBLE);
			// originalRemainNum is the number chosen to return, shown in the stepper.
			holder.countView.setText(item.originalRemainNum + "");
			
			// 数量
			holder.decreaseButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String message = "click decrease button, currentCount:" + item.originalRemainNum;
					// The lower bound is 1; for example, 2 goes to 1, and at 1 a click does
					// nothing.
					if (item.originalRemainNum > 1) {
						item.originalRemainNum--;
						// Only this row's text and the item field change, so no full redraw is
						// requested.
						viewHolder.countView.setText(item.originalRemainNum + "");
					}
				}
			});
			
			holder.increaseButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String message = "click increase button, currentCount:" + item.originalRemainNum;
					// The upper bound is remainNum; with remainNum 3 the count goes 1, 2, 3 and
					// then stops.
					if(item.originalRemainNum < item.remainNum) {
						item.originalRemainNum++;
						viewHolder.countView.setText(item.originalRemainNum + "");
					}
				}
			});
			
			if(item.remainNum == 0) {
				// can not return this
				holder.maxCountView.setText(R.string.apply_return_type_can_not_return);
				// The checkbox is disabled here and enabled again in the other branch, because
				// recycled rows would otherwise keep the previous item's state.
				holder.selectBox.setEnabled(false);
			}
			else {
				// can select count
				holder.maxCountView.setText(String.format(context.getString(R.string.apply_return_type_can_select_count), item.remainNum));
				holder.selectBox.setEnabled(true);
			}
		}
		
		return convertView;
	}

	final class ViewHolder {
		LinearLayout itemLayout;
		CheckBox  selectBox;
		ImageView picture;
		TextView title;
		LinearLayout countLayout;
		
		ImageView decreaseButton;
		TextView countView;
		ImageView increaseButton;
		TextView maxCountView;
	}
}
