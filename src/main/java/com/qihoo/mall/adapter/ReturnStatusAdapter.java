/*
 * Shows the status history of a return or exchange, one row per OrderStatus entry with its time
 * and message. getView reuses a recycled row through the holder in its tag, or inflates
 * item_my_return_detail_status and tags a new holder.
 */
package com.qihoo.mall.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qihoo.mall.R;
import com.qihoo.mall.model.OrderDetail.OrderStatus;

/**  
 * ClassName: ReturnStatusAdapter
 * @Description: 退换货状态适配器
 */
public final class ReturnStatusAdapter extends BaseListAdapter {

	/**
	 * context: 上下文
	 * field:	context.
	 */
	private Context		context = null;
	
	public ReturnStatusAdapter(Context context) {
		super(context);
		
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ReturnStatusViewHolder returnStatusViewHolder = null;
		// Only a newly inflated row gets lookups and a holder; recycled rows read the holder back
		// from the tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_my_return_detail_status, null);
			returnStatusViewHolder = new ReturnStatusViewHolder();
			returnStatusViewHolder.txt_time = (TextView) convertView.findViewById(R.id.txt_time);
			returnStatusViewHolder.txt_msg = (TextView) convertView.findViewById(R.id.txt_msg);
			convertView.setTag(returnStatusViewHolder);
		} else {
			returnStatusViewHolder = (ReturnStatusViewHolder) convertView.getTag();
		}
		
		// The texts are set only for a non-null item; a null item leaves the row's existing time
		// and message in place.
		OrderStatus orderStatus = (OrderStatus) getItem(position);
		if (orderStatus != null) {
			returnStatusViewHolder.txt_time.setText(orderStatus.time);
			returnStatusViewHolder.txt_msg.setText(orderStatus.message);
		}
		
		return convertView;
	}

	/**
	 * Caches the time and message views for rebinding.
	 */
	final class ReturnStatusViewHolder {
		TextView txt_time;
		TextView txt_msg;
	}

}
