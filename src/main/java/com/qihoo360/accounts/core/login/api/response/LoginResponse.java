package com.qihoo360.accounts.core.login.api.response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An account server answer {"errno":..,"errmsg":..,"extra":{..},"data":{..}}: code, message and
 * the extra facts of a failure (restTimes, loginEmail, mailHostUrl).
 */
public class LoginResponse {
    public int code = -1;
    public String message;
    public JSONObject extra;

    /** False when the text is no such answer. */
    public boolean parse(String text) {
        try {
            JSONObject json = new JSONObject(text);
            code = json.optInt("errno", -1);
            message = json.optString("errmsg");
            extra = json.optJSONObject("extra");
            parseData(json.optJSONObject("data"));
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    protected void parseData(JSONObject data) {
    }
}
