/*
 * Holds one return or exchange order read from JSON: ids and address parts as text, status and
 * type codes as ints, four timestamps as longs, and the returned goods as CartItem entries from
 * "items". Numeric fields read 0 and text fields "" when their keys are missing, and items stays
 * null when "items" is missing, is not an array or is empty.
 */
package com.qihoo.mall.model;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 退换货订单
 */
public final class ReturnOrder {

    public String id;
    public String qid;
    public int type;
    public String preOrderId;
    public String nextOrderId;
    public int status;
    public String statusTxt;
    public long createTime;
    public long checkTime;
    public long returnTime;
    public long finishTime;
    public int returnType;
    public String returnDesc;
    public String returnPrice;
    public String userAddress;
    public String userProvince;
    public String userCity;
    public String userCounty;
    public String postcode;
    public String realname;
    public String mobile;
    public int orderType;
    public String sellerQid;
    /**
     * returnType and returnReason are ints here, so a non-numeric value reads 0, while OrderDetail
     * keeps the same keys as text.
     */
    public int returnReason;
    public CartItem[] items;


    public ReturnOrder(JSONObject json) {
        id = json.optString("id");
        qid = json.optString("qid");
        type = json.optInt("type");
        preOrderId = json.optString("pre_order_id");
        nextOrderId = json.optString("next_order_id");
        status = json.optInt("status");
        statusTxt = json.optString("status_txt");
        // All four times use optLong, so each is 0 when its key is missing or not numeric, and
        // that 0 cannot be told apart from a real zero.
        createTime = json.optLong("create_time");
        this.checkTime = json.optLong("check_time");
        returnTime = json.optLong("return_time");
        finishTime = json.optLong("finish_time");
        returnType = json.optInt("return_type");
        returnDesc = json.optString("return_desc");
        returnPrice = json.optString("return_price");
        userAddress = json.optString("user_address");
        userProvince = json.optString("user_province");
        userCity = json.optString("user_city");
        userCounty = json.optString("user_county");
        postcode = json.optString("postcode");
        realname = json.optString("realname");
        mobile = json.optString("mobile");
        orderType = json.optInt("order_type");
        sellerQid = json.optString("seller_qid");
        returnReason = json.optInt("return_reason");
        JSONArray arr = json.optJSONArray("items");
        if (arr != null && arr.length() > 0) {
            items = new CartItem[arr.length()];
            // The loop bound is items.length, equal to arr.length(), so each element fills the
            // same index.
            for (int i = 0; i < items.length; i++) {
                items[i] = new CartItem(arr.optJSONObject(i));
            }
        }
    }


}
