/*
 * Shows a product's common questions in a ListView, one question and its answer per row, with row
 * backgrounds alternating by position. getView reuses a recycled row by reading the holder from
 * its tag, or inflates a new row and stores a fresh holder there. It then casts the base adapter's
 * item for that position to QaItem and fills the cached text views.
 */
package com.qihoo.mall.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qihoo.mall.R;
import com.qihoo.mall.model.ProductDetail.QaItem;

/**
 * 商品的常见问题
 */
public final class CommonQuestionAdapter extends BaseListAdapter {

	private Context	context	= null;

	public CommonQuestionAdapter(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CommonQuestionViewHolder commonQuestionViewHolder = null;
		// Only a newly inflated row gets a holder; a recycled convertView already carries one,
		// which is why setTag must run before the row is returned.
		if (convertView == null) {
			commonQuestionViewHolder = new CommonQuestionViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_product_detail_common_question, null);
			commonQuestionViewHolder.question_tv = (TextView) convertView.findViewById(R.id.question_tv);
			commonQuestionViewHolder.answer_tv = (TextView) convertView.findViewById(R.id.answer_tv);
			commonQuestionViewHolder.common_question_item_rl = (RelativeLayout) convertView.findViewById(R.id.common_question_item_rl);
			convertView.setTag(commonQuestionViewHolder);
		} else {
			commonQuestionViewHolder = (CommonQuestionViewHolder) convertView.getTag();
		}
		
		QaItem qaItem = (QaItem) getItem(position);
		if (qaItem != null) {
			commonQuestionViewHolder.question_tv.setText(qaItem.question);
			commonQuestionViewHolder.answer_tv.setText(qaItem.answer);
		} else {
			commonQuestionViewHolder.question_tv.setText("");
			commonQuestionViewHolder.answer_tv.setText("");
		}
		// Even positions get white and odd positions grey23, so positions 0 and 2 are white and 1
		// is grey; the color is set on every call because recycled rows keep their old background.
		if (position % 2 == 0) {
			commonQuestionViewHolder.common_question_item_rl.setBackgroundResource(R.color.white);
        } else {
        	commonQuestionViewHolder.common_question_item_rl.setBackgroundResource(R.color.grey23);
        }
		
		return convertView;
	}

	/**
	 * Stored in the row's tag so that later binds skip the view lookups.
	 */
	final class CommonQuestionViewHolder {
		TextView question_tv;
		TextView answer_tv;
		RelativeLayout common_question_item_rl;
	}
}
