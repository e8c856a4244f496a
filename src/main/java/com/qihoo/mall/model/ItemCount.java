/*
 * Wraps one count read from "num", kept as text, "" when missing.
 */
package com.qihoo.mall.model;

import org.json.JSONObject;

/**
 * 商品数量
 */
public final class ItemCount {

    public String num;

    public ItemCount(JSONObject json) {
        num = json.optString("num");
    }


}
