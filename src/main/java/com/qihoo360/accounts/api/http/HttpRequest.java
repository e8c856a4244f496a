package com.qihoo360.accounts.api.http;

import org.apache.http.NameValuePair;

import java.net.URI;
import java.util.List;
import java.util.Map;

/**
 * One call to the account server: where it goes, its cookie and its signed parameters.
 */
public interface HttpRequest {
    URI getUri();

    String getCookie();

    List<NameValuePair> getParams();

    String sign(String url);

    /** Extra request headers, none by default. */
    default Map<String, String> getHeaders() {
        return null;
    }

    /** The answer's text as the caller reads it; the server's answers are plain text. */
    default String decrypt(String response) {
        return response;
    }
}
