/*
 * Draws track entries as a vertical timeline in recycled rows. getItemViewType sorts each position
 * into first or sole entry (0), middle entry (1) or last of several (2), and getView uses that
 * type to pick the line drawable and hide the top node. Independently of type, the first row is
 * shown in green with extra top margins and the last row gets a bottom margin on its line.
 */
package com.qihoo.mall.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qihoo.mall.R;
import com.qihoo.mall.model.TrackInfo;
import com.qihoo.mall.util.AppUtils;

/**
 * 我的订单详情页 配送进程Adapter
 * 
 */
public final class OrderHistoryAdapter extends BaseListAdapter {
	private Context context9;

	public OrderHistoryAdapter(Context context) {
		super(context);
		this.context9 = context;
	}

	@Override
	public int getItemViewType(int position) {
		// Traced by count: 1 entry gives type 0; 2 entries give 0 then 2; 4 entries give 0, 1, 1,
		// 2. Empty branches leave the default 0.
		int type = 0;
		if (getCount() == 0) {
		} else if (getCount() == 1) {
		} else if (getCount() == 2) {
			if (position == 0) {
			} else {
				type = 2;
			}
		} else {
			if (position == getCount() - 1) {
				type = 2;
			} else if (position == 0) {
			} else {
				type = 1;
			}
		}
		return type;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The type is worked out before binding because the drawable choice below depends on it.
		int type = getItemViewType(position);
		OrderHistoryViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(context9).inflate(
					R.layout.item_my_order_history, null);
			holder = new OrderHistoryViewHolder();
			holder.statusText = (TextView) convertView
					.findViewById(R.id.txt_history_status);
			holder.timeText = (TextView) convertView
					.findViewById(R.id.txt_history_time);
			holder.lineView = (ImageView) convertView
					.findViewById(R.id.my_order_history_node_line);
			holder.topNode = (ImageView) convertView
					.findViewById(R.id.my_order_history_node_top);
			convertView.setTag(holder);
		} else {
			holder = (OrderHistoryViewHolder) convertView.getTag();
		}
		// The cast assumes every item is a TrackInfo.TrackItem; null items are left unbound.
		TrackInfo.TrackItem trackItem = (TrackInfo.TrackItem) getItem(position);
		if (trackItem != null) {
			holder.statusText.setText(trackItem.address);
			holder.timeText.setText(trackItem.time);
			FrameLayout.LayoutParams lineParams = (FrameLayout.LayoutParams) holder.lineView
					.getLayoutParams();
			FrameLayout.LayoutParams nodeParams = (FrameLayout.LayoutParams) holder.topNode
					.getLayoutParams();
			LinearLayout.LayoutParams statusParams = (LinearLayout.LayoutParams) holder.statusText
					.getLayoutParams();
			// Margins and colours are reset first because a recycled row keeps the values its
			// earlier position set.
			lineParams.topMargin = 0;
			nodeParams.topMargin = 0;
			lineParams.bottomMargin = 0;
			statusParams.topMargin = 0;
			holder.statusText.setTextColor(context.getResources().getColor(
					R.color.grey6));
			holder.timeText.setTextColor(context.getResources().getColor(
					R.color.grey6));
			// The first entry gets top margins of 15 and 17 passed through AppUtils.dip2px and
			// green text, marking it as the newest step.
			if (position == 0) {
				lineParams.topMargin = AppUtils.dip2px(context, 15);
				nodeParams.topMargin = AppUtils.dip2px(context, 15);
				statusParams.topMargin = AppUtils.dip2px(context, 17);
				holder.statusText.setTextColor(context.getResources().getColor(
						R.color.green7));
				holder.timeText.setTextColor(context.getResources().getColor(
						R.color.green7));
			}
			// Also true for position 0 when there is one entry, so a sole row gets both the top
			// and bottom adjustments.
			if (position == getCount() - 1) {
				lineParams.bottomMargin = AppUtils.dip2px(context, 15);
			}

			// The changed params are set back on each view so the new margins take effect.
			holder.lineView.setLayoutParams(lineParams);
			holder.topNode.setLayoutParams(nodeParams);
			holder.statusText.setLayoutParams(statusParams);
			switch (type) {
			case 0:
				// A sole entry uses the end drawable so no line runs past it.
				if (getCount() == 1) {
					holder.lineView
							.setBackgroundResource(R.drawable.my_order_history_node_end);
					break;
				}
				holder.lineView
						.setBackgroundResource(R.drawable.my_order_history_node_middle);
				break;
			case 1:
				holder.topNode.setVisibility(View.INVISIBLE);
				holder.lineView
						.setBackgroundResource(R.drawable.my_order_history_node_middle);
				break;
			case 2:
				holder.topNode.setVisibility(View.INVISIBLE);
				holder.lineView
						.setBackgroundResource(R.drawable.my_order_history_node_end);
				break;

			default:
				break;
			}
		}
		return convertView;
	}

	/**
	 * Three matches the types 0, 1 and 2; ListView recycles a view only into a row of the same
	 * type, so a top node hidden for types 1 and 2 never reaches a type-0 row.
	 */
	@Override
	public int getViewTypeCount() {
		return 3;
	}

	final class OrderHistoryViewHolder {
		TextView statusText;
		TextView timeText;
		ImageView lineView;
		ImageView topNode;
	}
}
