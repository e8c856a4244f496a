/*
 * Base for the mall's API calls: each subclass names its endpoint path in requestGet, adds form
 * fields on top of getParams, and usually passes its reply through parseResponse here. The URL
 * builder and the headers are final, so every subclass shares the base address and the login
 * cookie. Subclasses that call super.getParams also get the account fields, the device id, a
 * timestamp and a random value. parseResponse accepts a reply only when errno is 0, and it turns
 * other codes into UI work posted to the main handler.
 */
package com.qihoo.mall.api;

import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import com.qihoo.mall.application.QihooMallApplication;
import com.qihoo.mall.config.RequestParams;
import com.qihoo.mall.user.LoginSession;
import com.qihoo.mall.util.AppUtils;
import com.qihoo.mall.util.MainHandler;
import com.qihoo360.accounts.QihooAccount;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ApiRequest extends HttpRequestTask {

    public ApiRequest(Context context) {
        super(context);
    }
    
    public ApiRequest(Context context, String message, String tip) {
        super(context, message, tip);
    }

    /**
     * Returns the endpoint path without a leading slash; getUrlBuilder adds the slash.
     */
    public abstract String requestGet();

    @Override
    public Object parseResponse(String content) {
        JSONObject resultJsonObject = null;
        if (content == null) {
            return resultJsonObject;
        }
        try {
            JSONObject jsonObj = new JSONObject(content);

            // optInt yields 0 when errno is missing or not a number, so such a reply is treated as
            // success.
            int err = jsonObj.optInt("errno");
            if (err == 0) {
                resultJsonObject = jsonObj;
            } else if (err == 1) {
                // session no longer valid: log out and ask the user to sign in again
                MainHandler.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // The login check means a repeated errno 1 reply after logout does not log
                        // out again or reopen the user center.
                        if (LoginSession.isLoggedIn(QihooMallApplication.getInstance())) {
                            LoginSession.logout(QihooMallApplication.getInstance());
                            LoginSession.startUserCenter(context);
                        }
                    }
                });
            } else {
                // Any other code shows the server's errmsg as a short toast, and the method
                // returns null.
                MainHandler.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        String errmsg = jsonObj.optString("errmsg");
                        Toast.makeText(QihooMallApplication.getInstance(), errmsg, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } catch (JSONException e) {
            // Malformed JSON is only logged; the method then returns null.
            e.printStackTrace();
        }
        return resultJsonObject;
    }

    @Override
    public final Uri.Builder getUrlBuilder() {
        Uri.Builder ub = new Uri.Builder();
        // The base URL is the setting "mall.api" (a system property), by default the shop's own.
        Uri base = Uri.parse(System.getProperty("mall.api", "https://shop.example"));
        ub.scheme(base.getScheme());
        ub.authority(base.getEncodedAuthority());
        ub.path("/" + this.requestGet());
        return ub;
    }

    @Override
    public final Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<String, String>();

        headers.put("Accept-Encoding", "gzip");
        QihooAccount account = LoginSession.loadAccount(QihooMallApplication.getInstance());
        if (account != null) {
            StringBuffer cookie = new StringBuffer();
            // The cookie reads "Q=<authToken>;T=<authSecret>"; with no stored account, no Cookie
            // header is sent.
            cookie.append("Q=").append(account.authToken).append(";").append("T=").append(account.authSecret);
            headers.put("Cookie", cookie.toString());
        }

        return headers;
    }

    @Override
    public final Map<String, String> getClientConfig() {
        Map<String, String> configs = new HashMap<String, String>();
        return configs;
    }

    @Override
    public final ArrayList<DownloadFile> getUploadFiles() {
        ArrayList<DownloadFile> out = new ArrayList<DownloadFile>();
        return out;
    }

    @Override
    public Map<String, String> getParams() {
        // Each call builds a new map, so subclasses can add their own fields without affecting
        // other requests.
        Map<String, String> params = new HashMap<String, String>();
        Iterator<Map.Entry<String, String>> ite = RequestParams.getInstance().accountFields.entrySet().iterator();
        while (ite.hasNext()) {
            Map.Entry<String, String> entry = ite.next();
            params.put(entry.getKey(), entry.getValue());
        }

        // d and r change on every call; FeedbackRequest signs them, so its signature has to be
        // computed from this same map.
        params.put("d", "" + System.currentTimeMillis());
        // r lies in the range 0 to Integer.MAX_VALUE minus one.
        params.put("r", "" + new Random().nextInt(Integer.MAX_VALUE));
        params.put("mid", AppUtils.getDeviceId(QihooMallApplication.getInstance()));
        params.put("size", "10");
        params.put("qikooapp", "1");
        params.put("ver", String.valueOf(AppUtils.getVersionCode(this.context)));

        return params;
    }

}
