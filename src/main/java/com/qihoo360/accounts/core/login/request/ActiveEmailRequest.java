/*
 * Describes a signed HTTP call to the account server's CommonAccount.sendActiveEmail method for an
 * account, a type and a destination URL. Signing is delegated to AccountApi, the URI is
 * AccountApi's server URI, and no cookie is sent.
 */
package com.qihoo360.accounts.core.login.request;

import android.content.Context;

import com.qihoo360.accounts.api.http.HttpRequest;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public final class ActiveEmailRequest implements HttpRequest {

    private final Context context;

    private final AccountApi session;

    private ArrayList<NameValuePair> params;

    private String account;

    private String type;

    private String destUrl;

    public ActiveEmailRequest(final Context context, final AccountApi session, final String account, final String type,
            final String destUrl) {
        this.context = context;
        this.session = session;
        this.account = account;
        this.type = type;
        this.destUrl = destUrl;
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
        // The list is rebuilt on each call, so calling getParams twice does not append the same
        // pairs twice.
        params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("account", account));
        params.add(new BasicNameValuePair("type", type));
        params.add(new BasicNameValuePair("destUrl", destUrl));
        // The method name and common parameters are added after the request-specific pairs, and
        // the whole list then goes through buildParams.
        session.addCommonParams(context, "CommonAccount.sendActiveEmail", params);
        return session.buildParams(params);
    }
}
