package com.qihoo360.accounts.core.login.api.response;

import com.qihoo360.accounts.common.Constants;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The answer of a generic call: code and message, the cookies it set (Q and T, from the request
 * headers), and the address it gives (the new avatar's).
 */
public class BaseResponse extends LoginResponse {
    private final Constants.ResponseType responseType;
    private String type;
    private Map<String, String> requestHeaders = new HashMap<String, String>();
    private Map<String, String> responseHeaders = new HashMap<String, String>();
    private String url;

    public BaseResponse() {
        this(Constants.ResponseType.RESPONSE_JSONOBJECT);
    }

    public BaseResponse(Constants.ResponseType responseType) {
        this.responseType = responseType;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setRequestHeaders(Map<String, String> headers) {
        if (headers != null) {
            requestHeaders = headers;
        }
    }

    public void setResponseHeaders(Map<String, String> headers) {
        if (headers != null) {
            responseHeaders = headers;
        }
    }

    @Override
    protected void parseData(JSONObject data) {
        if (data != null) {
            url = data.optString("url");
        }
    }

    public Map<String, ?> getParams() {
        return requestHeaders;
    }

    public String getUrl() {
        return url;
    }
}
