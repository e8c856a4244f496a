package com.qihoo360.accounts.core.login.request;

import android.content.Context;

import com.qihoo360.accounts.common2.Md5Utils;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The app's access to the account server: every call goes to one address with its method name,
 * the app's "from" key and a signature made with the app's sign key.
 */
public final class AccountApi {
    /** The account server's address; the system property "accounts.server" points it elsewhere. */
    static final String SERVER = "https://accounts.example/intf";

    public final String appKey;
    private final String signKey;

    public AccountApi(String from, String signKey) {
        this.appKey = from;
        this.signKey = signKey;
    }

    public static URI getServerUri() throws Exception {
        return new URI(System.getProperty("accounts.server", SERVER));
    }

    /** The MD5 of the text and the sign key. */
    public String sign(String text) {
        return Md5Utils.md5Hex(text + signKey);
    }

    public void addCommonParams(Context context, String method, ArrayList<NameValuePair> params) {
        params.add(new BasicNameValuePair("method", method));
        params.add(new BasicNameValuePair("from", appKey));
        params.add(new BasicNameValuePair("format", "json"));
    }

    /** The parameters in name order, and their signature as "sig". */
    public List<NameValuePair> buildParams(ArrayList<NameValuePair> params) {
        List<NameValuePair> sorted = new ArrayList<NameValuePair>();
        for (NameValuePair param : params) {
            if (param.getValue() != null) {
                sorted.add(param);
            }
        }
        Collections.sort(sorted, new Comparator<NameValuePair>() {
            @Override
            public int compare(NameValuePair a, NameValuePair b) {
                return a.getName().compareTo(b.getName());
            }
        });
        sorted.add(new BasicNameValuePair("sig", sign(URLEncodedUtils.format(sorted, "UTF-8"))));
        return sorted;
    }
}
