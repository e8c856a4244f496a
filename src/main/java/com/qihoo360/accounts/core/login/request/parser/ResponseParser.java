package com.qihoo360.accounts.core.login.request.parser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The answer of the check whether a mobile number got registered by the SMS the phone sent.
 */
public final class ResponseParser {

    public static final class Data {
        public String mobile;
        public String qid;
        public String qToken;
        public String tToken;
        public String registered;
        public int errorCode;
        public String errorMessage;
    }

    public Data data;

    /** False when the text is no such answer. */
    public boolean parse(String text) {
        try {
            JSONObject json = new JSONObject(text);
            data = new Data();
            data.errorCode = json.optInt("errno", -1);
            data.errorMessage = json.optString("errmsg");
            JSONObject object = json.optJSONObject("data");
            if (object != null) {
                data.mobile = object.optString("mobile");
                data.qid = object.optString("qid");
                data.qToken = object.optString("q");
                data.tToken = object.optString("t");
                data.registered = object.optString("registered");
            }
            return true;
        } catch (JSONException e) {
            return false;
        }
    }
}
