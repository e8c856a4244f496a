package com.qihoo.mall.model;

import org.json.JSONObject;

/**
 * 订单
 */
public final class OrderSummary {

    public String id;
    public String orderId;
    public String mainImg;
    public String title;
    public String totalMoney;
    public int orderStatus;
    public String statusMsg;
    public int todo;
    public String todoMsg;
    public int canViewHis;
    public int canFinishOrder;
    public int canReturnChange;
    public String expressNo;
    public String expressCompany;
    public long orderTime;
    public String token;

    public OrderSummary(JSONObject json) {
        id = json.optString("id");
        orderId = json.optString("order_id");
        mainImg = json.optString("mainimg");
        title = json.optString("title");
        // totalMoney stays a string; a missing key gives "".
        totalMoney = json.optString("totalmoney");
        orderStatus = json.optInt("order_status");
        statusMsg = json.optString("status_msg");
        todo = json.optInt("todo");
        todoMsg = json.optString("todo_msg");
        canViewHis = json.optInt("can_view_his");
        canFinishOrder = json.optInt("can_finish_order");
        canReturnChange = json.optInt("can_return_change");
        expressNo = json.optString("express_no");
        expressCompany = json.optString("express_company");
        // orderTime is 0 when missing or not numeric.
        orderTime = json.optLong("order_time");
        token = json.optString("token");
    }

}
