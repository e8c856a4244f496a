/*
 * Requests the "shop/shopcart" method and turns its response into a Pair of the cart items and the
 * express_free_min string. It returns null when the body is empty, the parent cannot parse it, or
 * there is no data object or no cart entries.
 */
package com.qihoo.mall.model;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.qihoo.mall.net.ApiRequest;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShopCartRequest extends ApiRequest {
	private static final String TAG = ShopCartRequest.class.getSimpleName();

	public ShopCartRequest(Context context, boolean needCookie) {
		super(context, needCookie);

	}

	@Override
	public String getMethod() {
		
		return "shop/shopcart";
	}

	@Override
	public Object parseJSONObject(String s) {
		Pair<ShopCartItem[],String> cartPair = null;
		if (TextUtils.isEmpty(s)) {
			return cartPair;
		}
		JSONObject json = (JSONObject) super.parseJSONObject(s);
		if (json == null) {
			return cartPair;
		}
		JSONObject data_json = json.optJSONObject("data");
		if (data_json==null) {
			return cartPair;
		}
		JSONArray cartArray=data_json.optJSONArray("cart");
		if (cartArray==null||cartArray.length()==0) {
			return cartPair;
		}
		ShopCartItem[] cartItems=new ShopCartItem[cartArray.length()];
		for (int i = 0; i < cartArray.length(); i++) {
			JSONObject cartJSONObject=cartArray.optJSONObject(i);
			// A non-object element is skipped and leaves a null slot at that index, so the array
			// length always equals the JSON array's length.
			if (cartJSONObject==null) {
				continue;
			}
			ShopCartItem item=new ShopCartItem(cartJSONObject);
			cartItems[i]=item;
		}
		String express_free_min=data_json.optString("express_free_min");
		
		return new Pair<ShopCartItem[], String>(cartItems, express_free_min);
		
	}

	@Override
	public Map<String, String> buildUrlParameter() {
		Map<String, String> params = super.buildUrlParameter();
		// Adds "qikooapp" = "1" to the map from the parent, which must accept new entries.
		params.put("qikooapp", "1");
		return params;
	}
	
}
