/*
 * Submits return-shipment details to "app/saveexpress": getParams adds the _HSTR value, the return
 * and pre-order ids, the courier company and the tracking number, and parseResponse reduces the
 * reply to an (errno, errmsg) pair.
 */
package com.qihoo.mall.api;

import android.content.Context;
import android.support.v4.util.Pair;

import java.util.Map;

import org.json.JSONObject;

public final class SaveExpressRequest extends ApiRequest {
	private String hstr;
	private String returnId;
	private String preOrderId;
	private String expressCompany;
	private String expressNo;
	@SuppressWarnings("unused")
	private Context context;
	public SaveExpressRequest(Context context,String hstr,String returnId,String preOrderId,String expressCompany,String expressNo) {
		super(context,"请求中","请稍后");
		this.context = context;
		this.hstr = hstr;
		this.returnId = returnId;
		this.preOrderId = preOrderId;
		this.expressCompany = expressCompany;
		this.expressNo = expressNo;
	}
	
	@Override
	public final Map<String, String> getParams() {
		Map<String, String> params=super.getParams();

		params.put("_HSTR", hstr);
		params.put("return_id", returnId);
		params.put("pre_order_id", preOrderId);
		params.put("express_company", expressCompany);
		params.put("express_no", expressNo);
		return params;
	}

	@Override
	public final Object parseResponse(String rawResult) {
		// Only null input is rejected here; empty text reaches the JSONObject constructor, which
		// throws, and the catch then returns null.
		if(rawResult != null)
			try {
				super.parseResponse(rawResult);
				// The raw text is parsed again here so that errno and errmsg are read from the top
				// level of the reply.
				JSONObject nObj = new JSONObject(rawResult);
				// optInt gives 0 when errno is missing or not numeric.
				int errno = nObj.optInt("errno");
				String errmsg = nObj.optString("errmsg");
				
				return new Pair<Integer, String>(errno,errmsg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		return null;
	}

	@Override
	public final String requestGet() {
		return "app/saveexpress";
	}
}
