/*
 * Shows each address entry as a list row that displays only its name, and reuses inflated rows
 * through a holder kept in the view's tag. The entries come from the list held by BaseListAdapter,
 * so callers fill that list with addAll before the list asks for rows.
 */
package com.qihoo.mall.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qihoo.mall.R;
import com.qihoo.mall.model.AddressItem;

public final class AddressAdapter extends BaseListAdapter {

	private Context context;
	
	public AddressAdapter(Context context) {
		super(context);		
		this.context = context;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A null convertView means there is no recycled row, so a new one is inflated and its name
		// view is cached in a holder; later binds of the same row then skip findViewById.
		if(convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_address_set, null);
			
			holder = new ViewHolder();
			holder.nameView = (TextView) convertView.findViewById(R.id.txt_name);
			
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		final AddressItem item = (AddressItem) this.getItem(position);
		// getItem returns null for a position outside the list, and in that case the row keeps
		// whatever text it showed before.
		if(item != null) {
			holder.nameView.setText(item.name);
		}
				
		return convertView;
	}
	
	final class ViewHolder {
		TextView nameView;
	}
}
