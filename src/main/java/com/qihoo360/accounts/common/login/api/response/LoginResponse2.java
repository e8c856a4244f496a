/*
 * Fills Data from the "data" object of a parsed answer. VerifyResponse.parse passes the whole JSON
 * object, so the lookup of "data" happens here.
 */
package com.qihoo360.accounts.common.login.api.response;

import org.json.JSONObject;

/**
 * The answer of a register or an SMS-code login: the account under "data".
 */
public class LoginResponse2 extends VerifyResponse {

    public static final class SecInfo {
        public String secMobile;
        public String jsonKey;
    }

    public static final class Data {
        public String qid;
        public String username;
        public String loginEmail;
        public String nickname;
        public int avatarFlag;
        public String avatarUrl;
        public JSONObject extraJson;
        public final SecInfo secInfo = new SecInfo();
    }

    public Data data;

    @Override
    protected void parseData(JSONObject json) {
        JSONObject object = json.optJSONObject("data");
        // Without a "data" object, data is not assigned and keeps its previous value, which is
        // null on a fresh object.
        if (object == null) {
            return;
        }
        data = new Data();
        // optString yields an empty string for a missing key, and optInt yields 0.
        data.qid = object.optString("qid");
        data.username = object.optString("username");
        data.loginEmail = object.optString("login_email");
        data.nickname = object.optString("nickname");
        data.avatarFlag = object.optInt("avatar_flag");
        data.avatarUrl = object.optString("avatar_url");
        data.extraJson = object.optJSONObject("extra");
        JSONObject secure = object.optJSONObject("secure");
        // secInfo always exists once data does; its fields stay null when "secure" is absent.
        if (secure != null) {
            data.secInfo.secMobile = secure.optString("sec_mobile");
            data.secInfo.jsonKey = secure.optString("json_key");
        }
    }
}
