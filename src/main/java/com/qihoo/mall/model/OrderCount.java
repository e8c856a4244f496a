/*
 * Holds the counts of orders to pay, to send and to receive, each read as text and "" when
 * missing.
 */
package com.qihoo.mall.model;

import org.json.JSONObject;

/**
 * 各状态订单数量
 */
public final class OrderCount {

    public String countToPay;
    public String countToSend;
    public String countToReceive;

    public OrderCount(JSONObject json) {
        countToPay = json.optString("count_topay");
        countToSend = json.optString("count_tosend");
        countToReceive = json.optString("count_toreceive");
    }

}
