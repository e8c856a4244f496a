/*
 * Wraps an arbitrary account API call. The caller supplies the method path, a parameter list and,
 * optionally, the Q and T cookie values. The given pairs are copied into a new list, so later
 * additions to the caller's list do not reach this request, and the common parameters for the path
 * are appended after them.
 */
package com.qihoo360.accounts.core.login.request;

import android.content.Context;

import com.qihoo360.accounts.api.http.HttpRequest;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

public final class GenericRequest implements HttpRequest {
    private final Context context;

    private final AccountApi session;

    private ArrayList<NameValuePair> params;

    private String qid;

    private String token;

    public GenericRequest(final Context context, final AccountApi session, final String path, final ArrayList<NameValuePair> p,
            final Map<String, String> cookieMap) {
        this.context = context;
        this.session = session;
        this.params = new ArrayList<NameValuePair>();

        this.params.addAll(p);
        // With a null map both cookie values stay null, and getCookie then returns null.
        if (cookieMap != null) {
            this.qid = cookieMap.get("Q");
            this.token = cookieMap.get("T");
        }

        this.session.addCommonParams(this.context, path, this.params);
    }

    @Override
    public String sign(final String url) {
        return session.sign(url);
    }

    @Override
    public URI getUri() {
        try {
            return AccountApi.getServerUri();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public String getCookie() {
        if (qid == null && token == null) {
            return null;
        }
        // Example: Q "a" and T "b" give "Q=a; T=b".
        return "Q=" + qid + "; T=" + token;
    }

    @Override
    public List<NameValuePair> getParams() {
        return session.buildParams(params);
    }
}
