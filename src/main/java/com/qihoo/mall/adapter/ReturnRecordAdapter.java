/*
 * Lists the products in the user's return records, each with its picture, title and returned
 * count. Tapping a row opens that product's detail page. Rows are recycled through a holder stored
 * in the view's tag.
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
import com.qihoo.mall.model.CartItem;
import com.qihoo.mall.util.ImageLoaderUtil;

public final class ReturnRecordAdapter extends BaseListAdapter {

	private Context context;
	
	public ReturnRecordAdapter(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if(convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_my_return_product, null);
			
			holder = new ViewHolder();
			holder.itemLayout = (LinearLayout) convertView.findViewById(R.id.llt_item);
			holder.picture = (ImageView) convertView.findViewById(R.id.img_pic);
			holder.title = (TextView) convertView.findViewById(R.id.txt_title);
			holder.countView = (TextView) convertView.findViewById(R.id.txt_count);
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Items in this list are CartItem objects; getItem gives null for positions outside the
		// list, and such a row is left unchanged.
		final CartItem item = (CartItem) this.getItem(position);
		if(item != null) {
			// 事件
			holder.itemLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// 跳转商品详情
					ProductDetailHotActivity.start(context, item.itemId);
				}
			});
			
			ImageLoaderUtil.displayImage(holder.picture, item.img);
			holder.title.setText(item.title);
			// The count is shown by formatting item.num into the my_return_list_product_count
			// string resource.
			holder.countView.setText(String.format(context.getString(R.string.my_return_list_product_count), item.num));
		}
		
		return convertView;
	}

	final class ViewHolder {
		LinearLayout itemLayout;
		ImageView  picture;
		TextView title;
		TextView countView;
	}
}
