/*
 * Copies one order's detail reply into flat fields: scalar values by key, plus three arrays built
 * from "items" as CartItem, "statuslist" as OrderStatus and "express_company_list" as plain
 * strings. Each array stays null when its key is missing, is not an array or is empty, so callers
 * must null-check before iterating. Codes such as type, status and the express flag become ints
 * that are 0 when missing, while return details, address parts and ids stay text.
 */
package com.qihoo.mall.model;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 订单详情
 */
public final class OrderDetail {

    public CartItem[] items;
    public String returnAddress;
    public String memo;
    public String preOrderId;
    public long createTime;
    public int type;
    public int status;
    public String statusTxt;
    public String nextOrderId;
    public OrderStatus[] statusList;
    public String returnType;
    public String returnDesc;
    public String returnReason;
    public String userProvince;
    public String userCity;
    public String userCounty;
    public String userAddress;
    public String realname;
    public String mobile;
    public String expressCompany;
    public String expressNo;
    public String hstr;
    public String id;
    /**
     * The constructor overwrites this, and a missing "can_modify_express" also yields 0.
     */
    public int canModifyExpress = 0; // 是否可修改快递信息
    public String[] expressCompanies; // 快递公司列表

    public OrderDetail(JSONObject json) {

        JSONArray arr1 = json.optJSONArray("items");
        if (arr1 != null && arr1.length() > 0) {
            items = new CartItem[arr1.length()];
            // The loop runs to items.length, which equals arr1.length(), so each element fills the
            // slot with the same index.
            for (int i = 0; i < items.length; i++) {
                items[i] = new CartItem(arr1.optJSONObject(i));
            }
        }
        returnAddress = json.optString("return_address");
        memo = json.optString("memo");
        preOrderId = json.optString("pre_order_id");
        // optLong gives 0 when "create_time" is missing or not numeric.
        createTime = json.optLong("create_time");
        type = json.optInt("type");
        status = json.optInt("status");
        statusTxt = json.optString("status_txt");
        nextOrderId = json.optString("next_order_id");
        JSONArray arr2 = json.optJSONArray("statuslist");
        if (arr2 != null && arr2.length() > 0) {
            statusList = new OrderStatus[arr2.length()];
            for (int i = 0; i < statusList.length; i++) {
                statusList[i] = new OrderStatus(arr2.optJSONObject(i));
            }
        }
        // return_type and return_reason are kept as text here, while ReturnOrder reads the same
        // keys as ints.
        returnType = json.optString("return_type");
        returnDesc = json.optString("return_desc");
        returnReason = json.optString("return_reason");
        userProvince = json.optString("user_province");
        userCity = json.optString("user_city");
        userCounty = json.optString("user_county");
        userAddress = json.optString("user_address");
        realname = json.optString("realname");
        mobile = json.optString("mobile");
        expressCompany = json.optString("express_company");
        expressNo = json.optString("express_no");
        hstr = json.optString("_HSTR");
        id = json.optString("id");
        canModifyExpress = json.optInt("can_modify_express");
        JSONArray arr3 = json.optJSONArray("express_company_list");
        if (arr3 != null && arr3.length() > 0) {
            expressCompanies = new String[arr3.length()];
            for (int i = 0; i < expressCompanies.length; i++) {
                // Elements that are not strings, such as numbers, become their text form.
                expressCompanies[i] = arr3.optString(i);
            }
        }
    }

    /**
     * 订单状态
     */
    public final class OrderStatus {

        public String time;
        public String message;

        /**
         * Each status entry keeps a time and a message from "msg", both as text.
         */
        public OrderStatus(JSONObject json) {
            time = json.optString("time");
            message = json.optString("msg");
        }
    }
}
