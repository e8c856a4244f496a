/*
 * Backs list views with one mutable list of untyped objects, and subclasses cast the items back to
 * their own model types in getView. The add and clear methods call notifyDataSetChanged so the
 * attached list redraws. getCount and getItem both read that same list.
 */
package com.qihoo.mall.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseListAdapter extends BaseAdapter implements AbsListView.RecyclerListener {

	protected Context context = null;
	protected AbsListView listView = null;
	
	protected List<Object> items = null;
	public BaseListAdapter(Context context) {
		super();
		this.context = context;
		items = new ArrayList<Object>();
	}

	@Override
	public void onMovedToScrapHeap(View view) {
		
	}
	
	public final void clear() {
		if(items != null) {
			items.clear();
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Passing a null list throws a NullPointerException from ArrayList.addAll; an empty list still
	 * triggers a redraw.
	 */
	public final void addAll(List<?> insLst) {
		if(items != null) {
			items.addAll(insLst);
			notifyDataSetChanged();
		}
	}
	
	/**
	 * A null array is ignored, and an empty array adds nothing and skips the redraw.
	 */
	public final void addAll(Object[] insAry) {
		if(insAry != null) {
			for(Object obj : insAry) {
				items.add(obj);
			}
			if(insAry.length > 0) {
				notifyDataSetChanged();
			}
		}
	}
	
	public final List<Object> getItems() {
		return items;
	}
	
	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		if(position >= this.getCount() || position < 0)
			return null;
		
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is simply the position, so ids shift when items are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return null;
	}
	
}
