/*
 * Builds a signed CommonAccount.getUserInfo call that is authenticated by the account's Q and T
 * values, sent as a cookie. The four-argument constructor delegates with a null ssoTag. Parameters
 * are built once in the constructor and passed through buildParams on each getParams call.
 */
package com.qihoo360.accounts.core.login.request;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo360.accounts.api.http.HttpRequest;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public final class UserInfoRequest implements HttpRequest {

    private final Context context;

    private final AccountApi session;

    private final ArrayList<NameValuePair> params;

    private final String qid;

    private final String token;

    private final HashSet<String> fields;

    private final String headType;

    public UserInfoRequest(final Context context, final AccountApi session, final String qid, final String token) {
        this(context, session, qid, token, null);
    }

    public UserInfoRequest(final Context context, final AccountApi session, final String qid, final String token,
            final String ssoTag) {
        this.context = context;
        this.session = session;
        this.qid = qid;
        this.token = token;
        this.fields = new HashSet<String>();
        this.headType = null;
        this.params = new ArrayList<NameValuePair>();

        if (fields.size() > 0) {
            String s = "";
            for (String field : fields) {
                if (!TextUtils.isEmpty(s)) {
                    s += ",";
                }
                s += field;
            }
            this.params.add(new BasicNameValuePair("fields", s));
        }

        if (!TextUtils.isEmpty(headType)) {
            this.params.add(new BasicNameValuePair("head_type", headType));
        }

        // sso_tag is sent only when ssoTag is non-empty. The four-argument constructor passes
        // null, so that form always omits it.
        if (!TextUtils.isEmpty(ssoTag)) {
            this.params.add(new BasicNameValuePair("sso_tag", ssoTag));
        }

        // Common parameters are added after the optional pairs.
        this.session.addCommonParams(this.context, "CommonAccount.getUserInfo", params);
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
        // A cookie is returned whatever qid and token hold. For example, qid "1" and token "x"
        // give "Q=1; T=x", and a null value appears as the text "null".
        return "Q=" + qid + "; T=" + token;
    }

    @Override
    public List<NameValuePair> getParams() {
        return session.buildParams(params);
    }

}
