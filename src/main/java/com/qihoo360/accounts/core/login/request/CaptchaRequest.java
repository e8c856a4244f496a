/*
 * Describes a signed HTTP call to UserIntf.getCaptcha that carries only AccountApi's common
 * parameters and sends no cookie.
 */
package com.qihoo360.accounts.core.login.request;

import android.content.Context;

import com.qihoo360.accounts.api.http.HttpRequest;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

public final class CaptchaRequest implements HttpRequest {
    private final Context context;

    private final AccountApi session;

    private final ArrayList<NameValuePair> params;

    public CaptchaRequest(final Context context, final AccountApi session) {
        this.context = context;
        this.session = session;
        this.params = new ArrayList<NameValuePair>();
        // The parameter list is filled once here, and getParams passes that same list to
        // buildParams on every call.
        this.session.addCommonParams(this.context, "UserIntf.getCaptcha", this.params);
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
            // A failure to get the server URI becomes a null URI instead of an exception.
            return null;
        }
    }

    @Override
    public String getCookie() {
        return null;
    }

    @Override
    public List<NameValuePair> getParams() {
        return session.buildParams(params);
    }
}
