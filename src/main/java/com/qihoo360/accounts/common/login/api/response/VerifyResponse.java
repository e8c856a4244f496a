package com.qihoo360.accounts.common.login.api.response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An account server answer read as errno and errmsg; subclasses read its "data".
 */
public class VerifyResponse {
    public int errno = -1;
    public String errmsg;

    /** False when the text is no such answer. */
    public boolean parse(String text) {
        try {
            JSONObject json = new JSONObject(text);
            errno = json.optInt("errno", -1);
            errmsg = json.optString("errmsg");
            parseData(json);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    protected void parseData(JSONObject json) {
    }
}
