/*
 * Turns the data object of an update-check response into an update status, download URL, version
 * and message. The status stays a string, and UpdateManager turns it into a number with
 * Integer.valueOf to compare it with the TYPE constants.
 */
package com.qihoo.mall.update;

import android.text.TextUtils;

import com.qihoo.mall.model.ApiResponse;

import org.json.JSONObject;

public final class UpdateInfo extends ApiResponse {

	public final static int TYPE_NONE = 0;
	public final static int TYPE_SOFT = 1;
	public final static int TYPE_HARD = 2;

	public String type;
	public String message;
	public int version;
	public String url;
	
	public UpdateInfo(JSONObject json) {
		super(json);
		JSONObject data = (JSONObject)this.data;
		this.type = data.optString("status");
		this.url = data.optString("url");

		if(!TextUtils.isEmpty(this.url)){
			// The current-millis query makes every parsed URL distinct, for example
			// url?t=<millis>.
			this.url += "?t="+ System.currentTimeMillis();
		}

		this.version = data.optInt("ver");
		this.message = data.optString("msg");;
		// The server marks line breaks as "||", so "A||B" becomes two lines.
		this.message = this.message.replace("||", "\n");
	}
}
