/*
 * Builds a signed CommonAccount.sendSmsCode call for one account, with condition fixed to "2" and
 * no cookie. All parameters are assembled once in the constructor, in the order account,
 * condition, then AccountApi's common parameters. getParams passes that same list to buildParams
 * on each call.
 */
package com.qihoo360.accounts.core.login.request;

import android.content.Context;

import com.qihoo360.accounts.api.http.HttpRequest;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public final class SendSmsCodeRequest implements HttpRequest {
    private final Context context;

    private final AccountApi session;

    private final ArrayList<NameValuePair> params;

    private final String account;

    private final String condition;

    public SendSmsCodeRequest(final Context context, final AccountApi session, final String account) {
        this.context = context;
        this.session = session;
        this.account = account;

        // condition is set here rather than passed in, so every instance sends the same value.
        this.condition = "2";

        this.params = new ArrayList<NameValuePair>();
        this.params.add(new BasicNameValuePair("account", this.account));
        this.params.add(new BasicNameValuePair("condition", condition));

        this.session.addCommonParams(this.context, "CommonAccount.sendSmsCode", params);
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
            // A failed server URI lookup yields null instead of an exception.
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
