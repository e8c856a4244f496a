/*
 * Describes what can be returned or exchanged for an order: the flags, the items with their
 * remaining quantities, the reason lists and an optional coupon are read from JSON. The trailing
 * fields and the no-argument constructor are never set by the JSON constructor.
 */
package com.qihoo.mall.model;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReturnOrderResult {
	public int is_erp;
	public String order_id;
	public int canreturn;
	public int canchange;
	public ItemInfo[] itemInfos;
	public Reason[] returnReasons;
	public Reason[] changeReasons;
	public MyDiscountTicketResult.DiscountTicketItem coupon;

	public ReturnOrderResult() {

	}

	public ReturnOrderResult(JSONObject jsonObject) {
		// is_erp,order_id,canreturn,canchange,item_info,return_reason,change_reason
		is_erp = jsonObject.optInt("is_erp");
		order_id = jsonObject.optString("order_id");
		canreturn = jsonObject.optInt("canreturn");
		canchange = jsonObject.optInt("canchange");
		JSONArray itemInfoArray = jsonObject.optJSONArray("item_info");
		// itemInfos stays null when "item_info" is missing or empty.
		if (itemInfoArray != null && itemInfoArray.length() > 0) {
			itemInfos = new ItemInfo[itemInfoArray.length()];
			for (int i = 0; i < itemInfoArray.length(); i++) {
				JSONObject item = itemInfoArray.optJSONObject(i);
				itemInfos[i] = new ItemInfo(item);
			}
		}
		JSONArray returnArray = jsonObject.optJSONArray("return_reason");
		// The first element of each reason array is skipped. A four-element array gives three
		// Reasons from indices 1 to 3, and an array of length 0 or 1 leaves the field null.
		if (returnArray != null && returnArray.length() > 1) {
			returnReasons = new Reason[returnArray.length() - 1];
			for (int i = 0; i < returnArray.length() - 1; i++) {
				Reason returnReason = new Reason(returnArray.optJSONObject(i + 1));
				returnReasons[i] = returnReason;
			}
		}
		JSONArray changeArray = jsonObject.optJSONArray("change_reason");
		if (changeArray != null && changeArray.length() > 1) {
			changeReasons = new Reason[changeArray.length() - 1];
			for (int i = 0; i < changeArray.length() - 1; i++) {
				Reason changeReason = new Reason(changeArray.optJSONObject(i + 1));
				changeReasons[i] = changeReason;
			}

		}
		try {
			// A missing or non-object coupon_info makes getJSONObject throw; the catch leaves
			// coupon null and keeps the other fields.
			JSONObject discount_info = jsonObject.getJSONObject("coupon_info");
			if (discount_info != null) {
				coupon=new MyDiscountTicketResult.DiscountTicketItem(discount_info);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public class Reason {
		public int id;
		public String v;

		public Reason(JSONObject jsonObject) {
			id = jsonObject.optInt("id");
			v = jsonObject.optString("v");

		}

		@Override
		public String toString() {
			// The string form of a Reason is its text v, not its id.
			return v;
		}

	}

	public class ItemInfo {
		public String item_id;
		public String title;
		public int item_num;
		public int remain_num;
		public int current_num;
		public String img;
		public String descs;
		public boolean isChecked;

		public ItemInfo(JSONObject item) {
			// item_id,title,item_num,remain_num,img,descs
			item_id = item.optString("item_id");
			title = item.optString("title");
			item_num = item.optInt("item_num");
			remain_num = item.optInt("remain_num");
			img = item.optString("img");
			descs = item.optString("descs");
			// current_num starts at remain_num, so a fresh item defaults to all remaining units;
			// isChecked starts false.
			current_num=remain_num;
			
		}

	}

	public String return_desc;
	public String return_type;
	public static final int TYPE_RETURN = 1;
	public static final int TYPE_CHANGE = 2;
	public static final int CAN_RETURN_YES = 1;
	public static final int CAN_CHANGE_YES = 1;
	public int return_reason;
	public String item_info;
	public int type;

}
