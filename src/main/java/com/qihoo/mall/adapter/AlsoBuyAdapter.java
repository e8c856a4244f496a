/*
 * Shows an array of ItemDetail products as RecyclerView cells with image, title and sale price,
 * and opens the product detail screen for the tapped item. onCreateViewHolder inflates the cell
 * layout and wraps it in AlsoBuyViewHolder, which looks up its four child views once.
 * onBindViewHolder then fills those cached views for a position. The array is kept as passed to
 * the constructor, so its current length is the item count.
 */
package com.qihoo.mall.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qihoo.mall.ProductDetailHotActivity;
import com.qihoo.mall.R;
import com.qihoo.mall.model.ItemListResponse.ItemDetail;
import com.qihoo.mall.util.ImageLoaderUtil;

/**
 * 浏览过该商品的用户还购买的商品
 */
public final class AlsoBuyAdapter extends RecyclerView.Adapter {

	/**
	 * Backing data, kept as given; a null array makes getItemCount throw NullPointerException.
	 */
	ItemDetail[] products;
	
	Context context;
	public AlsoBuyAdapter(ItemDetail[] products, Context mcontext) {
		this.products = products;
		this.context = mcontext;
	}

	/**
	 * Caches the cell's child views so that binding never repeats findViewById.
	 */
	public static final class AlsoBuyViewHolder extends RecyclerView.ViewHolder {
		public ImageView image;

		public TextView title;

		public TextView price;

		public LinearLayout productLayout;

		public AlsoBuyViewHolder(View itemView) {
			super(itemView);

			this.image = (ImageView) itemView.findViewById(R.id.choied_img_iv);
			this.title = (TextView) itemView.findViewById(R.id.choied_title_tv);
			this.price = (TextView) itemView.findViewById(R.id.choied_price_tv);
			this.productLayout = (LinearLayout) itemView.findViewById(R.id.choied_product_ll);
		}
	}

	@Override
	public int getItemCount() {
		return products.length;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
		AlsoBuyViewHolder alsoBuyViewHolder = (AlsoBuyViewHolder) holder;
		ImageLoaderUtil.displayImage(alsoBuyViewHolder.image, products[position].imgContent);
		alsoBuyViewHolder.title.setText(products[position].title);
		// The price is priceSale joined with 元, so a priceSale of 99 is shown as "99元".
		alsoBuyViewHolder.price.setText(products[position].priceSale+"元");
		// The listener is replaced on every bind, so a recycled cell opens the itemId for the
		// position it was last bound to.
		alsoBuyViewHolder.productLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				ProductDetailHotActivity.start(context,products[position].itemId);
			}
		});
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int position) {
		// RecyclerView passes the view type as the second argument; every cell uses the same
		// layout, so the value is not read.
		View productView = View.inflate(parent.getContext(),R.layout.item_also_buy_recylerview, null);
		AlsoBuyViewHolder alsoBuyViewHolder = new AlsoBuyViewHolder(productView);  
		return alsoBuyViewHolder;
	}

}
