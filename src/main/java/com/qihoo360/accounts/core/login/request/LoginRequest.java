/*
 * Builds a signed UserIntf.login call from a username and password, with the whole parameter list
 * fixed in the constructor. The password travels only as its MD5 hex digest, and no cookie is
 * sent.
 */
package com.qihoo360.accounts.core.login.request;

import android.content.Context;

import com.qihoo360.accounts.common2.Md5Utils;
import com.qihoo360.accounts.api.http.HttpRequest;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public final class LoginRequest implements HttpRequest {
    private final Context context;

    private final AccountApi session;

    private final ClientCredentials extras;

    private final String username;

    private final String password;

    private final ArrayList<NameValuePair> params;

    public LoginRequest(final Context context, final AccountApi session, final ClientCredentials extras, final String username,
            final String password, final boolean ignore, final String headType) {
        this.context = context;
        this.session = session;
        this.extras = extras;
        this.username = username;
        this.password = password;
        params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("username", this.username));
        params.add(new BasicNameValuePair("password", Md5Utils.md5Hex(this.password)));
        // sec_type "data" and is_keep_alive "1" are sent on every login, and head_type is added
        // even when headType is null.
        params.add(new BasicNameValuePair("sec_type", "data"));
        params.add(new BasicNameValuePair("head_type", headType));
        params.add(new BasicNameValuePair("is_keep_alive", "1"));
        // When ignore is true, ignore_captcha=1 is added. When it is false the key is left out
        // entirely rather than sent as 0.
        if (ignore) {
            params.add(new BasicNameValuePair("ignore_captcha", "1"));
        }
        // The sc and uc values are added only when ClientCredentials was given.
        if (this.extras != null) {
            params.add(new BasicNameValuePair("sc", this.extras.sc));
            params.add(new BasicNameValuePair("uc", this.extras.uc));
        }

        // Common parameters are appended last, after all login-specific pairs.
        this.session.addCommonParams(this.context, "UserIntf.login", params);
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
    public List<NameValuePair> getParams() {
        return session.buildParams(params);
    }

    @Override
    public String getCookie() {
        return null;
    }
}
