/*
 * Fills Info from the "data" object that LoginResponse.parse has already extracted, so keys are
 * read at the top level here. LoginResponse2, by contrast, looks up "data" itself.
 */
package com.qihoo360.accounts.core.login.api.response;

import org.json.JSONObject;

/**
 * The answer of a login or an account check: the account under "data".
 */
public class AccountResponse extends LoginResponse {

    public static final class Secure {
        public String jsonKey;
        public String secMobile;
    }

    public static final class Info {
        public String qid;
        public String username;
        public String qToken;
        public String tToken;
        public String loginEmail;
        public String nickname;
        public int avatarFlag;
        public String avatarUrl;
        public String secEmail;
        public JSONObject extraJson;
        public final Secure secure = new Secure();
    }

    public Info info;

    @Override
    protected void parseData(JSONObject data) {
        // This is null when the answer has no "data"; info then keeps its previous value.
        if (data == null) {
            return;
        }
        info = new Info();
        info.qid = data.optString("qid");
        info.username = data.optString("username");
        // The short keys "q" and "t" hold the Q and T tokens.
        info.qToken = data.optString("q");
        info.tToken = data.optString("t");
        info.loginEmail = data.optString("login_email");
        info.nickname = data.optString("nickname");
        info.avatarFlag = data.optInt("avatar_flag");
        info.avatarUrl = data.optString("avatar_url");
        info.secEmail = data.optString("sec_email");
        info.extraJson = data.optJSONObject("extra");
        JSONObject secure = data.optJSONObject("secure");
        // The secure fields stay null when the answer has no "secure" object. Missing keys
        // elsewhere read as empty strings or 0.
        if (secure != null) {
            info.secure.jsonKey = secure.optString("json_key");
            info.secure.secMobile = secure.optString("sec_mobile");
        }
    }
}
