/*
 * Reports a page transition, together with device and app details, to a fixed image path and
 * ignores the reply. It builds its own parameter map instead of extending ApiRequest's. As a
 * result, none of the shared fields are sent, such as d, r, size or the account fields.
 */
package com.qihoo.mall.api;

import android.content.Context;

import com.qihoo.mall.user.LoginSession;
import com.qihoo.mall.util.AppUtils;

import java.util.HashMap;
import java.util.Map;

public final class TrackingRequest extends ApiRequest {

    private String dot;
    private String fromPage;
    private String toPage;

    public TrackingRequest(Context context, String dot, String fromPage, String toPage) {
        super(context);

        this.dot = dot;
        this.fromPage = fromPage;
        this.toPage = toPage;

        useGetMode();
    }

    @Override
    public final Object parseResponse(String content) {
        // The reply is never parsed, so base errno handling, toasts and logout never happen for
        // tracking.
        return null;
    }

    @Override
    public final Map<String, String> getParams() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("dot", this.dot);
        params.put("from_page", this.fromPage);
        params.put("to_page", this.toPage);
        params.put("ch_type", "android");
        // qid is empty when logged out; loadAccount is called only after isLoggedIn returns true.
        params.put("qid", LoginSession.isLoggedIn(this.context)
                ? LoginSession.loadAccount(this.context).qid : "");
        params.put("mid", AppUtils.getDeviceId(this.context));
        params.put("ver", AppUtils.getVersionName(this.context));
        params.put("ver_code", AppUtils.getVersionCode(this.context) + "");
        params.put("cid", AppUtils.getChannel(this.context));
        // Width and height are joined by an x, so 1080 and 1920 give "1080x1920".
        params.put("resolution", String.format("%sx%s", AppUtils.getScreenWidth(this.context),
                AppUtils.getScreenHeight(this.context)));
        params.put("net_type", AppUtils.getNetworkType(this.context));
        params.put("model", android.os.Build.MODEL);
        params.put("os", android.os.Build.VERSION.RELEASE);

        return params;
    }

    @Override
    public final String requestGet() {
        return "resource/img/a330a.png";
    }

}
