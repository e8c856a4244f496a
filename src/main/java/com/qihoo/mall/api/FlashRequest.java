/*
 * Requests "app/indexflash" and builds a HomeTabResponse straight from the raw reply text.
 */
package com.qihoo.mall.api;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.mall.model.HomeTabResponse;

public final class FlashRequest extends ApiRequest{
	public FlashRequest(Context context) {
		super(context);
	}

	@Override
	public final String requestGet() {
		return "app/indexflash";
	}

	@Override
	public final Object parseResponse(String rawResult) {
		String logMessage = "result:"+rawResult;
		// Empty text, or a failure inside the HomeTabResponse constructor, yields null.
		try {
			if(!TextUtils.isEmpty(rawResult))
				return new HomeTabResponse(rawResult);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
}
