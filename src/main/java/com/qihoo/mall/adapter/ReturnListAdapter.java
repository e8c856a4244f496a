/*
 * Lists the user's return and exchange requests, each row showing the original order id, creation
 * time, status and a nested list of the request's items. getView reuses rows through the holder in
 * the view tag, then binds the ReturnOrder for the position. It also builds a fresh
 * ReturnRecordAdapter from that request's items and sets it on the inner ScrollContainerListView.
 * The type chooses the type icon and the success picture, and status chooses between the status
 * text and the success icon.
 */
package com.qihoo.mall.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qihoo.mall.MyReturnDetailActivity;
import com.qihoo.mall.R;
import com.qihoo.mall.model.ReturnOrder;
import com.qihoo.mall.util.AppUtils;
import com.qihoo.mall.view.ScrollContainerListView;

/**
 * 我的退换货列表适配器
 */
public final class ReturnListAdapter extends BaseListAdapter {

	/**
	 * context: 上下文 field: context.
	 */
	private Context		context	= null;

	public ReturnListAdapter(Context context) {
		super(context);

		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ReturnListViewHolder returnListViewHolder = null;
		if (convertView == null) {
			// A new row gets a holder with all seven views looked up once and tagged for reuse.
			convertView = LayoutInflater.from(context).inflate(R.layout.item_my_return, null);
			returnListViewHolder = new ReturnListViewHolder();
			returnListViewHolder.llt_item = (LinearLayout) convertView.findViewById(R.id.llt_item);
			returnListViewHolder.txt_order_id = (TextView) convertView.findViewById(R.id.txt_order_id);
			returnListViewHolder.txt_create_time = (TextView) convertView.findViewById(R.id.txt_create_time);
			returnListViewHolder.txt_status = (TextView) convertView.findViewById(R.id.txt_status);
			returnListViewHolder.list_product = (ScrollContainerListView) convertView.findViewById(R.id.list_product);
			returnListViewHolder.img_type = (ImageView) convertView.findViewById(R.id.img_type);
			returnListViewHolder.img_status_success = (ImageView) convertView.findViewById(R.id.img_status_success);
			convertView.setTag(returnListViewHolder);
		} else {
			returnListViewHolder = (ReturnListViewHolder) convertView.getTag();
		}

		// A null item leaves every view and listener unbound.
		final ReturnOrder returnOrder = (ReturnOrder) getItem(position);
		if (returnOrder != null) {
			// Tapping the row opens the return detail screen for this request's id.
			returnListViewHolder.llt_item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MyReturnDetailActivity.start(context, returnOrder.id);
				}
			});

			returnListViewHolder.txt_order_id.setText(String.format(context.getString(R.string.my_return_list_order_id),
					returnOrder.preOrderId));
			// createTime is in seconds and is multiplied by 1000L to get milliseconds, so 1
			// becomes 1000; the long literal makes the product long, so large second counts cannot
			// overflow int.
			returnListViewHolder.txt_create_time.setText(String.format(context.getString(R.string.my_return_list_create_time),
					AppUtils.formatDateTime(returnOrder.createTime * 1000L)));
			// 审核成功的可退换货记录不显示状态
			returnListViewHolder.txt_status.setText(returnOrder.statusTxt);

			// A new nested adapter is created on every bind, so the inner list always shows the
			// items of the request bound last.
			ReturnRecordAdapter recordAdapter = new ReturnRecordAdapter(context);
			recordAdapter.addAll(returnOrder.items);

			returnListViewHolder.list_product.setAdapter(recordAdapter);
			// 1：退货申请 2：换货申请
			returnListViewHolder.img_type.setImageDrawable(returnOrder.type == 1 ? context.getResources().getDrawable(R.drawable.my_return_type_return) : context
					.getResources().getDrawable(R.drawable.my_return_type_change));
			// 5：审核成功 显示审核成功图标
			returnListViewHolder.txt_status.setVisibility(returnOrder.status == 5 ? View.GONE : View.VISIBLE);
			// With status 5 the status text is hidden and the success icon shown; with type 2 the
			// icon is the change-success picture, and with type 1 it is the return-success
			// picture.
			returnListViewHolder.img_status_success.setVisibility(returnOrder.status == 5 ? View.VISIBLE : View.GONE);
			returnListViewHolder.img_status_success.setImageDrawable(returnOrder.type == 1 ? context.getResources().getDrawable(
					R.drawable.my_return_status_return_success) : context.getResources().getDrawable(R.drawable.my_return_status_change_success));
		}

		return convertView;
	}

	/**
	 * Stored in the row's tag so binds reuse the looked-up views.
	 */
	final class ReturnListViewHolder {
		LinearLayout llt_item;
		TextView txt_order_id;
		TextView txt_create_time;
		TextView txt_status;
		ScrollContainerListView list_product;
		ImageView img_type;
		ImageView img_status_success;
	}

}
