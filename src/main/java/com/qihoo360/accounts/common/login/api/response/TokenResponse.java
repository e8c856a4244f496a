package com.qihoo360.accounts.common.login.api.response;

import org.json.JSONObject;

/**
 * The answer of an auth token request: the token under "data".
 */
public class TokenResponse extends VerifyResponse {
    public String token;

    @Override
    protected void parseData(JSONObject json) {
        JSONObject data = json.optJSONObject("data");
        if (data != null) {
            token = data.optString("token");
        }
    }
}
