/*
 * Requests the list for one item from "app/getChoiedList", sending the item id as "item_id", and
 * wraps the whole raw reply text in an ItemListResponse.
 */
package com.qihoo.mall.api;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.mall.model.ItemListResponse;

import java.util.Map;

public final class ChoiceListRequest extends ApiRequest{

	public ChoiceListRequest(Context context, String itemId) {
		super(context);
		this.itemId = itemId;
	}
	@Override
	public final String requestGet() {
		return "app/getChoiedList";
	}
	@Override
	public final Object parseResponse(String rawResult) {
		// Empty text and any exception while building the response both give null; the base parser
		// is not used here.
		try {
			if(!TextUtils.isEmpty(rawResult))
				return new ItemListResponse(rawResult);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	@Override
	public final Map<String,String> getParams(){
		Map<String, String> map = super.getParams();
		map.put("item_id", itemId);
		return map;
	}
	private String itemId;
}
