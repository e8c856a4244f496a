/*
 * Builds an address list from a reply object: the token comes from "qtoken", and each element of
 * the "address" array becomes an AddressItem in the same order.
 */
package com.qihoo.mall.model;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 地址列表
 */
public final class AddressList {


    public String token;
    public AddressItem[] addresses;

    public AddressList(JSONObject json) {
        token = json.optString("qtoken");
        JSONArray arr = json.optJSONArray("address");
        // addresses stays null, not a zero-length array, when "address" is missing, is not an
        // array, or has no elements, so readers must check for null.
        if (arr != null && arr.length() > 0) {
            addresses = new AddressItem[arr.length()];
            for (int i = 0; i < addresses.length; i++) {
                addresses[i] = new AddressItem(arr.optJSONObject(i));
            }
        }
    }
}
