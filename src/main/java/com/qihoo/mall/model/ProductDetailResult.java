/*
 * Parses a product-detail response. The superclass constructor handles the raw string first, and
 * then errno selects what is read from its data object: on 0 the share url, the ids, the main item
 * and the sub-item list; on 13 or 14 only a url. The inner classes are non-static, so each
 * MainItem, SubItem, Param and Qa holds a reference to this result and is serialized together with
 * it.
 */
package com.qihoo.mall.model;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductDetailResult extends BaseModel implements Serializable{
	private static final long serialVersionUID = 1L;
	public String share_url;
	public String item_id;
	public String is_main;
	public String rush_or_redirect_url;
	public MainItem mainItem;
	public SubItem[] sub_items;

	public ProductDetailResult(String s) throws JSONException {
		super(s);
		// data is cast before errno is checked, so it must be a JSON object for every errno, not
		// only on success.
		JSONObject data = (JSONObject) this.data;
		if (errno == 0) {
			// share_url and rush_or_redirect_url both come from the same "url" key; which field is
			// set depends only on errno.
			share_url=data.optString("url");
			item_id = data.optString("item_id");
			is_main = data.optString("is_main");
			JSONObject m = data.optJSONObject("main_item");
			mainItem = new MainItem(m);
			JSONArray subArray = data.optJSONArray("sub_item");
			sub_items = new SubItem[subArray.length()];
			for (int j = 0; j < subArray.length(); j++) {
				JSONObject sub = subArray.optJSONObject(j);
				sub_items[j] = new SubItem(sub);
			}

		} else if (errno == 13 || errno == 14) {

			// For errno 13 or 14, every other field, including mainItem and sub_items, stays null.
			rush_or_redirect_url = data.optString("url");
		}
	}

	public class SubItem implements Serializable {
		public String buyable;
		public String ctitle;
		public String item_id;

		public SubItem(JSONObject jsonObject) {
			buyable = jsonObject.optString("buyable");
			ctitle = jsonObject.optString("ctitle");

			item_id = jsonObject.optString("item_id");

		}

	}

	public class MainItem implements Serializable {
		private static final String TAG = "MainItem";
		public String summary;
		public Param[] param;
		public String[] img_content;
		public String price_sale;
		public String price_market;
		public String title;
		public String content;
		public String h5content;
		public String service_item;
		public Qa[] qa;

		public MainItem(JSONObject jsonObject) {
			String summary_s = jsonObject.optString("summary");
			summary = summary_s;
			JSONArray img_content_array = jsonObject.optJSONArray("img_content");
			img_content = new String[img_content_array.length()];
			for (int i = 0; i < img_content_array.length(); i++) {
				String imgUrl = img_content_array.optString(i);
				img_content[i] = imgUrl;
			}
			price_sale = jsonObject.optString("price_sale");
			price_market = jsonObject.optString("price_market");
			title = jsonObject.optString("title");
			content = jsonObject.optString("content");
			h5content = jsonObject.optString("h5content");
			service_item = jsonObject.optString("service_item");
			JSONArray qaJSONArray = jsonObject.optJSONArray("qa");
			qa = new Qa[qaJSONArray.length()];
			for (int j = 0; j < qaJSONArray.length(); j++) {
				JSONObject qaJSONObject = qaJSONArray.optJSONObject(j);
				qa[j] = new Qa(qaJSONObject);

			}
			JSONArray paramJSONArray = jsonObject.optJSONArray("param");
			String lengthMessage = "paramJSONArray.length():" + paramJSONArray.length();
			// param keeps the server's order: element j of the "param" array becomes param[j],
			// each holding a name n and a value v.
			param = new Param[paramJSONArray.length()];
			for (int j = 0; j < paramJSONArray.length(); j++) {
				JSONObject paramJSONObject = paramJSONArray.optJSONObject(j);
				param[j] = new Param(paramJSONObject);

			}
		}

	}

	public class Param implements Serializable {
		public String n;
		public String v;

		public Param(JSONObject jsonObject) {
			n = jsonObject.optString("n");
			v = jsonObject.optString("v");
		}

	}

	public class Qa implements Serializable {
		public String a;
		public String q;

		public Qa(JSONObject qaJSONObject) {// q,a
			q = qaJSONObject.optString("q");
			// replaceAll takes a regex, but "<br>" has no special characters, so only that exact
			// lowercase tag is replaced: "a<br>b" becomes "a", then a newline, then "b".
			a = qaJSONObject.optString("a").replaceAll("<br>", "\n");

		}

	}

}
