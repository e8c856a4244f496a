/*
 * Binds hot goods into recycled rows with an image, HTML-rendered title and price, and opens the
 * product detail screen for the item's id when a row is tapped. The holder is kept in the row's
 * tag, and views are inflated with the context inherited from BaseListAdapter.
 */
package com.qihoo.mall.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qihoo.mall.ProductDetailHotActivity;
import com.qihoo.mall.R;
import com.qihoo.mall.model.GoodsItem2;
import com.qihoo.mall.util.ImageLoaderUtil;

/**
 * 首页热门商品列表Adapter
 * 
 */
public final class HotProductAdapter extends BaseListAdapter {

	public HotProductAdapter(Context context) {
		super(context);
		this.context4 = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_home_hot_product, null);
			holder = new ViewHolder();
			holder.itemLayout = (LinearLayout) convertView
					.findViewById(R.id.llt_item);
			holder.image = (ImageView) convertView.findViewById(R.id.img_pic);
			holder.title = (TextView) convertView.findViewById(R.id.txt_title);
			holder.price = (TextView) convertView.findViewById(R.id.txt_price);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The cast assumes every item is a GoodsItem2; a null item leaves the row as the recycled
		// view had it.
		final GoodsItem2 goodsItem = (GoodsItem2) getItem(position);
		if (goodsItem != null) {
			// A new listener is attached on every bind, so a recycled row always opens the item it
			// now shows.
			holder.itemLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ProductDetailHotActivity.start(context,
							goodsItem.itemId);
				}
			});

			ImageLoaderUtil.displayImage(holder.image, goodsItem.img);
			// Html.fromHtml turns markup in the title into styled text instead of showing tags.
			holder.title.setText(Html.fromHtml(goodsItem.title));
			// The unit is appended directly after the sale price with no separator.
			holder.price.setText(String.valueOf(goodsItem.priceSale) + goodsItem.unit);
		}
		return convertView;
	}

	/**
	 * Holds the child views found once per inflated row.
	 */
	final class ViewHolder {
		LinearLayout itemLayout;
		ImageView image;
		TextView title;
		TextView price;
	}

	Context context4;
}
