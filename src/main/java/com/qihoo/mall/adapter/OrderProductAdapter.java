/*
 * Lists the cart items of an order with image, title, sale price and count, and opens the product
 * detail screen on tap. It binds the same row layout and view ids as OrderDetailProductAdapter but
 * reads CartItem2 fields: priceSale and count instead of itemPrice and itemCount. getView reuses
 * rows through the holder kept in each row's tag.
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
import com.qihoo.mall.model.CartItem2;
import com.qihoo.mall.util.ImageLoaderUtil;

/**  
 * ClassName: OrderProductAdapter <br/>
 * @Description: 订单中的商品列表
 */
public final class OrderProductAdapter extends BaseListAdapter {

	/**
	 * context: 上下文
	 * field:	context.
	 */
	private Context		context = null;
	
	public OrderProductAdapter(Context context) {
		super(context);
		
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		OrderProductViewHolder orderProductViewHolder = null;
		// Only a newly inflated row gets its view lookups and a holder; recycled rows read the
		// holder from the tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_order_detail_product, null);
			orderProductViewHolder = new OrderProductViewHolder();
			orderProductViewHolder.llt_item = (LinearLayout) convertView.findViewById(R.id.llt_item);
			orderProductViewHolder.img_pic = (ImageView) convertView.findViewById(R.id.img_pic);
			orderProductViewHolder.txt_title = (TextView) convertView.findViewById(R.id.txt_title);
			orderProductViewHolder.txt_price = (TextView) convertView.findViewById(R.id.txt_price);
			orderProductViewHolder.txt_count = (TextView) convertView.findViewById(R.id.txt_count);
			convertView.setTag(orderProductViewHolder);
		} else {
			orderProductViewHolder = (OrderProductViewHolder) convertView.getTag();
		}
		
		// A null item leaves the row unbound, including its click listener.
		final CartItem2 cartItem = (CartItem2) getItem(position);
		if (cartItem != null) {
			// The listener is replaced on each bind so that it opens the itemId of the cart item
			// now shown.
			orderProductViewHolder.llt_item.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ProductDetailHotActivity.start(context, cartItem.itemId);
				}
			});
			
			ImageLoaderUtil.displayImage(orderProductViewHolder.img_pic, cartItem.img);
			
			orderProductViewHolder.txt_title.setText(cartItem.title);
			// String.format fills the shared price and count templates, so their placeholders must
			// match the types of priceSale and count.
			orderProductViewHolder.txt_price.setText(String.format(context.getString(R.string.order_detail_product_price), cartItem.priceSale));
			orderProductViewHolder.txt_count.setText(String.format(context.getString(R.string.order_detail_product_count), cartItem.count));
		}
		
		return convertView;
	}

	/**
	 * Holder for the five views that getView fills on each bind.
	 */
	final class OrderProductViewHolder {
		LinearLayout llt_item;
		ImageView img_pic;
		TextView txt_title;
		TextView txt_price;
		TextView txt_count;
	}

}
