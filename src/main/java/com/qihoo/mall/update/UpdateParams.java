/*
 * Builds a flat map of request fields describing the app, the device, the signed-in user, the
 * screen and the network. Each call reads the current values again, so the result reflects the
 * state at call time.
 */
package com.qihoo.mall.update;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.qihoo.mall.user.LoginSession;
import com.qihoo.mall.util.AppUtils;

import java.util.HashMap;

public final class UpdateParams {

	private Context context;
	public UpdateParams(Context context) {
		this.context = context;;
	}
	
	public final HashMap<String, String> buildParams() {
		HashMap<String, String> params = new HashMap<String, String>();

		params.put("product", "mobile360mallandroid");
		params.put("permission", "com.example.android.BROAD");

		params.put("combo", "mobile");
		params.put("mid", AppUtils.getDeviceId(context));
		// The telephony device id generally requires the phone-state permission on the platform.
		params.put("imei", ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId());
		params.put("ver", AppUtils.getVersionName(context));
		params.put("uiversion", "200");
		params.put("cid", AppUtils.getChannel(context));
		// Produces "Smd:<model>|Sos:<release>|Sdt:" with the last field left empty.
		params.put("client_log", new StringBuffer().append("Smd:").append(Build.MODEL).append("|")
																  .append("Sos:").append(Build.VERSION.RELEASE).append("|")
                                                                  .append("Sdt:").toString());
		// Maps qid to null when no account is stored.
		params.put("qid", LoginSession.loadAccount(context) == null ? null : LoginSession.loadAccount(context).qid);   //用户id
		// Gives width by height, for example "1080x1920".
		params.put("resolution", String.format("%sx%s", AppUtils.getScreenWidth(context), AppUtils.getScreenHeight(context)));
        params.put("net_type", AppUtils.getNetworkType(context));
        params.put("onlylog", "1");

		return params;
	}

}
