/*
 * Shows a product's parameter list, one name and value per row, with the row background
 * alternating by position. getView reuses a recycled row by reading the holder from its tag, or
 * inflates a new one and stores its holder. It then casts the base adapter's item to Param and
 * fills both text views.
 */
package com.qihoo.mall.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qihoo.mall.R;
import com.qihoo.mall.model.ProductDetail.Param;

/**
 * 商品的参数信息
 */
public final class ProductParamAdapter extends BaseListAdapter {

	private Context	context	= null;

	public ProductParamAdapter(Context context) {
		super(context);

		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ProductParamViewHolder productParamViewHolder = null;
		// The holder is built and tagged only for a newly inflated row.
		if (convertView == null) {
			productParamViewHolder = new ProductParamViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_product_detail_param, null);
			productParamViewHolder.param_title_tv = (TextView) convertView.findViewById(R.id.param_title_tv);
			productParamViewHolder.param_des_tv = (TextView) convertView.findViewById(R.id.param_des_tv);
			productParamViewHolder.param_item_ll = (LinearLayout) convertView.findViewById(R.id.param_item_ll);
			convertView.setTag(productParamViewHolder);
		} else {
			productParamViewHolder = (ProductParamViewHolder) convertView.getTag();
		}

		Param param = (Param) getItem(position);
		if (param != null) {
			productParamViewHolder.param_title_tv.setText(param.name);
			productParamViewHolder.param_des_tv.setText(param.value);
		} else {
			productParamViewHolder.param_title_tv.setText("");
			productParamViewHolder.param_des_tv.setText("");
		}
		// Even positions are white and odd ones grey23, so row 3 is grey; this is set on every
		// call because recycled rows keep their old color.
		if (position % 2 == 0) {
			productParamViewHolder.param_item_ll.setBackgroundResource(R.color.white);
		} else {
			productParamViewHolder.param_item_ll.setBackgroundResource(R.color.grey23);
		}
		
		return convertView;
	}

	/**
	 * Kept in the row's tag so binds skip findViewById.
	 */
	final class ProductParamViewHolder {
		TextView param_title_tv;
		TextView param_des_tv;
		LinearLayout param_item_ll;
	}

}
