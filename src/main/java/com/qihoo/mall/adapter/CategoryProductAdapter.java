/*
 * Lists category products as tappable rows. Each row shows a picture, an optional tag image, an
 * HTML-formatted title and the price with its unit. Tapping a row opens that product's detail
 * page. Rows are recycled through a holder stored in the view's tag, so every view is reset on
 * each bind.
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
import com.qihoo.mall.model.GoodsItem;
import com.qihoo.mall.util.ImageLoaderUtil;
import com.qihoo.mall.util.StringUtils;

public final class CategoryProductAdapter extends BaseListAdapter {

	public CategoryProductAdapter(Context context) {
		super(context);
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;
		if(convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_category_product, null);
			
			holder = new ViewHolder();
			holder.itemLayout = (LinearLayout) convertView.findViewById(R.id.llt_item);
			holder.picture = (ImageView) convertView.findViewById(R.id.img_pic);
			holder.tagView = (ImageView) convertView.findViewById(R.id.img_tag);
			holder.title = (TextView) convertView.findViewById(R.id.txt_title);
			holder.price = (TextView) convertView.findViewById(R.id.txt_price);
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		final GoodsItem item = (GoodsItem) this.getItem(position);
		if(item != null) {
			// 事件
			holder.itemLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// 跳转商品详情
					ProductDetailHotActivity.start(context, item.id);
				}
			});
			
			ImageLoaderUtil.displayImage(holder.picture, item.imgContent);
			// clear the tag image left over from a recycled view
			holder.tagView.setImageDrawable(null);
			// Hidden by default, so a product with a blank or null listTag shows no tag; the tag
			// is shown only when listTag has text.
			holder.tagView.setVisibility(View.GONE);
			if(!StringUtils.isBlankOrNull(item.listTag)) {
				holder.tagView.setVisibility(View.VISIBLE);
				ImageLoaderUtil.displayImage(holder.tagView, item.listTag);
			}
			// The title may contain HTML markup, which Html.fromHtml renders as styled text.
			holder.title.setText(Html.fromHtml(item.title));
			// The price and unit are joined with no separator, for example priceSale 99 and unit
			// "/kg" give "99/kg".
			holder.price.setText(item.priceSale + "" + item.unit);
		}
		
		return convertView;
	}

	final class ViewHolder {
		LinearLayout itemLayout;
		ImageView picture;
		ImageView tagView;
		TextView title;
		TextView price;
	}
}
