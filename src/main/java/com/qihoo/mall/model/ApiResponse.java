/*
 * Holds the reply envelope of errno, errmsg and data that the response subclasses build on; the
 * String constructor parses the text and hands the object to the JSONObject constructor.
 */
package com.qihoo.mall.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * API响应对象
 */
public class ApiResponse {

    /**
     * -1 remains only through the no-arg constructor, which is what subclasses get when they do
     * not pass JSON to super.
     */
    public int errno = -1;
    public String errmsg;
    public Object data;

    public ApiResponse() {
    }

    /**
     * new JSONObject throws JSONException on malformed text, so no object is built from an
     * unparsable reply.
     */
    public ApiResponse(String data) throws JSONException {
        this(new JSONObject(data));
    }

    public ApiResponse(JSONObject json) {
        // optInt yields 0 when "errno" is missing or not numeric, so such a reply looks the same
        // as errno 0.
        errno = json.optInt("errno");
        errmsg = json.optString("errmsg");
        // Kept raw: a JSONObject, JSONArray, string or number, or null when "data" is absent, so
        // subclasses test its type before using it.
        data = json.opt("data");
    }

}
