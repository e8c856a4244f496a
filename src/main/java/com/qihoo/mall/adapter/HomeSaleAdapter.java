/*
 * Shows the home page's sale banners as image rows, each opening its link through UrlRouter when
 * tapped. getView recycles rows through the holder kept in the view tag, casts the item to
 * ImageLink2, loads its image and attaches a listener that routes to its linkUrl.
 */
package com.qihoo.mall.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.qihoo.mall.R;
import com.qihoo.mall.model.ImageLink2;
import com.qihoo.mall.helper.UrlRouter;
import com.qihoo.mall.util.ImageLoaderUtil;

/**  
 * ClassName: HomeSaleAdapter <br/>
 * @Description: 首页特卖商品适配器
 */
public final class HomeSaleAdapter extends BaseListAdapter {

	/**
	 * context: 上下文
	 * field:	context.
	 */
	Context		context	= null;

	public HomeSaleAdapter(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HomeSaleViewHolder homeSaleViewHolder = null;
		if (convertView == null) {
			// Inflates with the inherited context, not the context field set in the constructor.
			convertView = LayoutInflater.from(super.context).inflate(R.layout.item_home_sale_product, null);
			// The holder is created only with a new row, and later calls read it back from the
			// tag.
			homeSaleViewHolder = new HomeSaleViewHolder();
			homeSaleViewHolder.llt_item = (LinearLayout) convertView.findViewById(R.id.llt_item);
			homeSaleViewHolder.img_pic = (ImageView) convertView.findViewById(R.id.img_pic);
			convertView.setTag(homeSaleViewHolder);
		} else {
			homeSaleViewHolder = (HomeSaleViewHolder) convertView.getTag();
		}

		final ImageLink2 imageLink = (ImageLink2) getItem(position);
		if (imageLink != null) {
			// The listener captures this position's ImageLink2 and replaces any listener left on a
			// recycled row.
			homeSaleViewHolder.llt_item.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Routes with the context field, which the constructor sets to the same object
					// it passes to super.
					UrlRouter.openUrl(context, imageLink.linkUrl);
				}
			});

			ImageLoaderUtil.displayImage(homeSaleViewHolder.img_pic, imageLink.image);
		}
		return convertView;
	}

	/**
	 * Caches the clickable container and the banner image view.
	 */
	final class HomeSaleViewHolder {
		LinearLayout llt_item;
		ImageView img_pic;
	}

}
