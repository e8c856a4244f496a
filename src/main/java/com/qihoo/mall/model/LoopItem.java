/*
 * Holds one loop entry's large image and link, each an empty string when its key is absent.
 */
package com.qihoo.mall.model;

import org.json.JSONObject;

public class LoopItem {

	public String loop_img_big;
	public String loop_url;

	public LoopItem(JSONObject json) {
		loop_img_big = json.optString("loop_img_big");
		loop_url = json.optString("loop_url");
	}
}
