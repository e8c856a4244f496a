/*
 * Renders the user's order list with per-order actions. The top part opens the order detail, and
 * the bottom bar holds pay, return or exchange, history and confirm-receipt buttons, each shown
 * only when its OrderSummary flag equals 1. getView rebinds the texts and every listener on each
 * call, so a recycled row acts on its current order. Confirming receipt goes through
 * confirmReceipt: it asks in a CommonDialog, then sends a FinishOrderRequest. When the reply's
 * errno is 0, it posts a RefreshEvent on the default EventBus and shows a toast.
 */
package com.qihoo.mall.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qihoo.mall.ApplyReturnActivity;
import com.qihoo.mall.MyOrderHistoryActivity;
import com.qihoo.mall.OrderDetailActivity;
import com.qihoo.mall.OrderSuccessActivity;
import com.qihoo.mall.R;
import com.qihoo.mall.api.FinishOrderRequest;
import com.qihoo.mall.api.HttpRequestTask;
import com.qihoo.mall.api.HttpRequestTask.ResultListener;
import com.qihoo.mall.holder.RefreshEvent;
import com.qihoo.mall.model.CommonOrderItem;
import com.qihoo.mall.model.OrderSummary;
import com.qihoo.mall.util.ImageLoaderUtil;
import com.qihoo.mall.view.CommonDialog;

import org.json.JSONObject;

import de.greenrobot.event.EventBus;

/**  
 * ClassName: OrderListAdapter <br/>
 * @Description: 我的订单列表适配器
 */
public final class OrderListAdapter extends BaseListAdapter {

	/**
	 * context: 上下文
	 * field:	context.
	 */
	private Context		context = null;
	
	public OrderListAdapter(Context context) {
		super(context);
		
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		OrderViewHolder orderViewHolder = null;
		// A new row gets a holder with all ten views looked up once and stored in its tag;
		// recycled rows reuse it.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_my_order, null);
			orderViewHolder = new OrderViewHolder();
			orderViewHolder.rlt_top_part = (RelativeLayout) convertView.findViewById(R.id.rlt_top_part);
			orderViewHolder.img_pic = (ImageView) convertView.findViewById(R.id.img_pic);
			orderViewHolder.txt_order_id = (TextView) convertView.findViewById(R.id.txt_order_id);
			orderViewHolder.txt_price = (TextView) convertView.findViewById(R.id.txt_price);
			orderViewHolder.txt_status = (TextView) convertView.findViewById(R.id.txt_status);
			orderViewHolder.rlt_bottom_bar = (RelativeLayout) convertView.findViewById(R.id.rlt_bottom_bar);
			orderViewHolder.txt_view_his = (TextView) convertView.findViewById(R.id.txt_view_his);
			orderViewHolder.txt_finish = (TextView) convertView.findViewById(R.id.txt_finish);
			orderViewHolder.txt_pay = (TextView) convertView.findViewById(R.id.txt_pay);
			orderViewHolder.txt_return = (TextView) convertView.findViewById(R.id.txt_return);
			convertView.setTag(orderViewHolder);
		} else {
			orderViewHolder = (OrderViewHolder) convertView.getTag();
		}
		
		final OrderSummary summary = (OrderSummary) getItem(position);
		if (summary != null) {
			ImageLoaderUtil.displayImage(orderViewHolder.img_pic, summary.mainImg);
			orderViewHolder.txt_order_id.setText(String.format(context.getString(R.string.my_order_item_order_id), summary.orderId));
			// totalMoney is turned into a string by joining it with "", so this template's
			// placeholder must accept a string.
			orderViewHolder.txt_price.setText(String.format(context.getString(R.string.my_order_item_price), summary.totalMoney+""));
			orderViewHolder.txt_status.setText(String.format(context.getString(R.string.my_order_item_status), summary.statusMsg));
			
			// Tapping the top part opens the order detail for the current summary.
			orderViewHolder.rlt_top_part.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The detail screen receives the internal id, not the displayed orderId, under
					// "id", and the canFinishOrder flag under "finish".
					Intent intent = new Intent(context, OrderDetailActivity.class);
					intent.putExtra("id", summary.id);
					intent.putExtra("finish", summary.canFinishOrder);
					context.startActivity(intent);
				}
			});
			// 是否显示底部栏
			orderViewHolder.rlt_bottom_bar.setVisibility(summary.todo == 1 || summary.canReturnChange == 1 || summary.canViewHis == 1 || summary.canFinishOrder == 1 ? View.VISIBLE : View.GONE);
			// 去支付
			orderViewHolder.txt_pay.setVisibility(summary.todo == 1 ? View.VISIBLE : View.GONE);
			// 换货退货
			orderViewHolder.txt_return.setVisibility(summary.canReturnChange == 1 ? View.VISIBLE : View.GONE);
			// 查看历史
			orderViewHolder.txt_view_his.setVisibility(summary.canViewHis == 1 ? View.VISIBLE : View.GONE);
			// 确认收货
			orderViewHolder.txt_finish.setVisibility(summary.canFinishOrder == 1 ? View.VISIBLE : View.GONE);
			
			orderViewHolder.txt_pay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Payment reopens OrderSuccessActivity with the order number and total amount.
					OrderSuccessActivity.start(context, summary.orderId,summary.totalMoney);
				};
			});
			orderViewHolder.txt_return.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ApplyReturnActivity.start(context, summary.orderId);
				}
			});
			orderViewHolder.txt_view_his.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The history screen gets a CommonOrderItem built from the summary's id, order
					// number, status text, order time and express number.
					CommonOrderItem commonOrderItem = new CommonOrderItem(summary.id, summary.orderId, summary.statusMsg, summary.orderTime, summary.expressNo);
					MyOrderHistoryActivity.start(context, commonOrderItem);
				}
			});
			orderViewHolder.txt_finish.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Receipt is confirmed only after the dialog in confirmReceipt is accepted.
					confirmReceipt(summary);
				}
			});
		}
		
		return convertView;
	}

	/**
	 * Stored in each row's tag so that binding reuses the looked-up views.
	 */
	final class OrderViewHolder {
		RelativeLayout rlt_top_part;
		ImageView img_pic;
		TextView txt_order_id;
		TextView txt_price;
		TextView txt_status;
		RelativeLayout rlt_bottom_bar;
		TextView txt_finish;
		TextView txt_pay;
		TextView txt_return;
		TextView txt_view_his;
	}
	
	/** 
	 * confirmReceipt:(确认收货) <br/>
	 * @param summary 
	 */
	public void confirmReceipt(final OrderSummary summary) {
		// Nothing is sent until the positive button is pressed; the negative button's handler does
		// nothing of its own.
		CommonDialog.CommonDialogBuilder builder = new CommonDialog.CommonDialogBuilder(context);
		builder.setTitle("温馨提示");
		builder.setMessage("请确认收到货后再确认收货");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The request carries the order's internal id and its token, and its listener is
				// set before execute is called.
				FinishOrderRequest request = new FinishOrderRequest(context, summary.id, summary.token);
				request.setListener(new ResultListener() {
					
					@Override
					public void onResult(HttpRequestTask task, Object result) {
						// Only a non-null result whose errno is 0 triggers the refresh event and
						// the toast; any other reply produces neither.
						if (result != null) {
							JSONObject resultJsonObject = (JSONObject) result;
							
							if (resultJsonObject.optInt("errno") == 0) {
								// Posts RefreshEvent to any subscriber registered on the default
								// EventBus.
								EventBus.getDefault().post(new RefreshEvent());
								Toast.makeText(context, "确认收货成功！", Toast.LENGTH_LONG).show();
							}
						}
					}
				});
				request.execute();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		builder.show();
	}

}
