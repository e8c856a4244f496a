/*
 * Backs a grid of face icons from a list of Badge items. Each Badge's getCount() value is used as
 * a drawable resource id, and getView picks one of three looks per cell. Cells reuse their views
 * through a ViewHolder kept in the view tag.
 */
package com.mitenia.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.mitenia.model.Badge;
import com.mitenia.res.R;

import java.util.List;

public final class FaceGridAdapter extends BaseAdapter {
	
	private LayoutInflater inflater;
	private List<Badge> faces;
    /**
     * Set once in the constructor, so items added to or removed from the list later do not change
     * getCount().
     */
    private int count = 0;
	
	public FaceGridAdapter(Context c,List<Badge> list){
		inflater = LayoutInflater.from(c);
		faces = list;
		count = faces.size();
	}
	
	@Override
	public int getCount() {
		return count;
	}

	@Override
	public Object getItem(int position) {
		return faces.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {    
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.xn_item_facelist, null);
            holder.icon = (ImageView) convertView.findViewById(R.id.item_iv_face);
            convertView.setTag(holder);      
        }else {
        	holder = (ViewHolder) convertView.getTag();
        }
        Badge b = faces.get(position);
        // A badge whose resource equals face_del_icon is drawn as the delete key with no
        // background. A badge with a title shows its icon and is stored as the icon's tag for
        // click handlers. Any other badge gives an empty cell, with both background and image
        // cleared.
        if (b.getCount() == R.drawable.face_del_icon) {
        	convertView.setBackgroundDrawable(null);
        	holder.icon.setImageResource(b.getCount());
        } else if (!TextUtils.isEmpty(b.getTitle())) {
            holder.icon.setTag(b);
            holder.icon.setImageResource(b.getCount());
		} else {
			convertView.setBackgroundDrawable(null);
            holder.icon.setImageDrawable(null);
		}
        return convertView;
    }
    
    final class ViewHolder {
        public ImageView icon;
    }
}
