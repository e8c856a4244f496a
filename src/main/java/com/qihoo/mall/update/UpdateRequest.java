/*
 * Defines the update-check request: a GET to "app/update" carrying the app version and channel,
 * with its response parsed into an UpdateInfo. The show flag decides whether the request passes
 * progress texts.
 */
package com.qihoo.mall.update;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.mall.api.ApiRequest;
import com.qihoo.mall.config.RequestParams;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class UpdateRequest extends ApiRequest {

	private UpdateRequest(Context context, String dialogMsg, String msg) {
		super(context, dialogMsg, msg);
	}

	public UpdateRequest(Context context, boolean show) {
		// When show is false, both texts are passed as null.
		this(context, show ? "请求中" : null, show ? "请稍后"  : null);
	}


	@Override
	public final Object parseResponse(String response) {
		// An empty body yields null, and requestUpdateInfo counts null as a failed check.
		if (!TextUtils.isEmpty(response)) {
			JSONObject json = null;
			try {
				// Malformed JSON leaves json null after the stack trace, so null is returned.
				json = new JSONObject(response);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			UpdateInfo info = null;
			if (json != null) {
				info = new UpdateInfo(json);
			}
			return info;
		}
		return null;
	}
	@Override
	public final Map<String, String> getParams() {
		// Reuses the shared device parameters rather than UpdateParams and sends only the version
		// code and channel name.
		HashMap<String, String> rawParams = RequestParams.getInstance().deviceParams;
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("ver", rawParams.get("version_code"));
		params.put("ch", rawParams.get("channel_name"));
		return params;
	}

	@Override
	public final String requestGet() {
		return "app/update";
	}



}
