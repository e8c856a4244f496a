/*
 * Builds a signed CommonAccount.register call for either SMS-code or password registration, and
 * sends no cookie. The caller picks the mode by calling one of the two setters, which fill the
 * fields. getParams then turns those fields into a fresh parameter list on each call.
 */
package com.qihoo360.accounts.core.login.request;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo360.accounts.common2.Md5Utils;
import com.qihoo360.accounts.api.http.HttpRequest;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public final class RegisterRequest implements HttpRequest {
    private final Context context;

    private final AccountApi session;

    private final ClientCredentials extras;

    private ArrayList<NameValuePair> params;

    private String account;

    private String password;

    private String type;

    private String userName;

    private String smsCode;

    private String needActive;

    public RegisterRequest(final Context context, final AccountApi session, final ClientCredentials extras) {
        super();
        this.context = context;
        this.session = session;
        this.extras = extras;
        // needActive starts as "0", and setSmsCodeCredentials never changes it.
        this.needActive = "0";
    }

    @Override
    public String sign(final String url) {
        return session.sign(url);
    }

    /**
     * SMS-code mode sends type "2" and clears userName, so no userName pair goes out.
     */
    public void setSmsCodeCredentials(final String account, final String password, final String smscode) {
        this.account = account;
        this.type = "2";
        this.password = password;
        this.userName = null;
        this.smsCode = smscode;
    }

    /**
     * Password mode sends type "1" and maps needActive to "1" or "0". smsCode keeps any value set
     * by an earlier setSmsCodeCredentials call.
     */
    public void setPasswordCredentials(final String account, final String password, final boolean needActive, final String userName) {
        this.account = account;
        this.type = "1";
        this.password = password;
        this.userName = userName;

        if (needActive) {
            this.needActive = "1";
        } else {
            this.needActive = "0";
        }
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
        return null;
    }

    @Override
    public List<NameValuePair> getParams() {
        // Call one of the setters first. The list is rebuilt each time, so repeated calls do not
        // duplicate pairs.
        params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("account", account));
        params.add(new BasicNameValuePair("type", type));
        // The password goes out as its MD5 hex digest, with pwdmethod "1" sent alongside it.
        params.add(new BasicNameValuePair("password", Md5Utils.md5Hex(password)));
        params.add(new BasicNameValuePair("pwdmethod", "1"));
        params.add(new BasicNameValuePair("is_need_active", needActive));
        params.add(new BasicNameValuePair("is_keep_alive", "1"));
        // A null or empty userName or smsCode is left out rather than sent as an empty value.
        if (!TextUtils.isEmpty(userName)) {
            params.add(new BasicNameValuePair("userName", userName));
        }
        if (!TextUtils.isEmpty(smsCode)) {
            params.add(new BasicNameValuePair("smscode", smsCode));
        }
        if (extras != null) {
            params.add(new BasicNameValuePair("sc", extras.sc));
            params.add(new BasicNameValuePair("uc", extras.uc));
        }
        session.addCommonParams(context, "CommonAccount.register", params);
        return session.buildParams(params);
    }
}
