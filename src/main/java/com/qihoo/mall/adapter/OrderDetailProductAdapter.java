/*
 * Lists the sub-items of an order, each row showing image, title, formatted price and count, and
 * opens the product detail screen when tapped. getView inflates item_order_detail_product or
 * reuses a recycled row through its tagged holder, then casts the item to SubItem and fills the
 * views. The constructor gives the same context to the base adapter and to this class, so the
 * inherited context and the context field refer to the same object.
 */
package com.qihoo.mall.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qihoo.mall.ProductDetailHotActivity;
import com.qihoo.mall.R;
import com.qihoo.mall.model.OrderInfo.SubItem;
import com.qihoo.mall.util.ImageLoaderUtil;

/**  
 * ClassName: OrderDetailProductAdapter <br/>
 * @Description: 订单中的商品列表
 */
public final class OrderDetailProductAdapter extends BaseListAdapter {

	/**
	 * context: 上下文
	 * field:	context.
	 */
	private Context		context = null;
	
	public OrderDetailProductAdapter(Context context) {
		super(context);
		
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		OrderDetailProductViewHolder orderDetailProductViewHolder = null;
		// A new row gets a holder stored as its tag; recycled rows read it back instead of
		// searching the views again.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_order_detail_product, null);
			orderDetailProductViewHolder = new OrderDetailProductViewHolder();
			orderDetailProductViewHolder.llt_item = (LinearLayout) convertView.findViewById(R.id.llt_item);
			orderDetailProductViewHolder.img_pic = (ImageView) convertView.findViewById(R.id.img_pic);
			orderDetailProductViewHolder.txt_title = (TextView) convertView.findViewById(R.id.txt_title);
			orderDetailProductViewHolder.txt_price = (TextView) convertView.findViewById(R.id.txt_price);
			orderDetailProductViewHolder.txt_count = (TextView) convertView.findViewById(R.id.txt_count);
			convertView.setTag(orderDetailProductViewHolder);
		} else {
			orderDetailProductViewHolder = (OrderDetailProductViewHolder) convertView.getTag();
		}
		
		// When the item is null, none of the views or listeners are bound.
		final SubItem subItem = (SubItem) getItem(position);
		if (subItem != null) {
			// A new listener on each bind opens the itemId of the sub-item currently shown in this
			// row.
			orderDetailProductViewHolder.llt_item.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The click uses the inherited context, while the text formatting below uses
					// this class's context field.
					ProductDetailHotActivity.start(OrderDetailProductAdapter.super.context, subItem.itemId);
				}
			});
			ImageLoaderUtil.displayImage(orderDetailProductViewHolder.img_pic, subItem.img);
			
			orderDetailProductViewHolder.txt_title.setText(subItem.title);
			// Price and count are placed into string resource templates by String.format, so each
			// placeholder must match the type of itemPrice or itemCount, or format throws
			// IllegalFormatConversionException.
			orderDetailProductViewHolder.txt_price.setText(String.format(context.getString(R.string.order_detail_product_price), subItem.itemPrice));
			orderDetailProductViewHolder.txt_count.setText(String.format(context.getString(R.string.order_detail_product_count), subItem.itemCount));
		}
		
		return convertView;
	}

	/**
	 * The same layout and view ids are also bound by OrderProductAdapter.
	 */
	final class OrderDetailProductViewHolder {
		LinearLayout llt_item;
		ImageView img_pic;
		TextView txt_title;
		TextView txt_price;
		TextView txt_count;
	}

}
