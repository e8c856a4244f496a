/*
 * Builds one identifier per device and caches it in a static field. It tries the telephony device
 * ID first, then the app's uid if that call throws, then the Wi-Fi MAC address. The chosen value
 * is hashed with MD5.
 */
package com.qihoo360.accounts.common2;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

/**
 * 硬件设备相关工具类
 */
public final class DeviceUtils {
	private static String cachedDeviceId = null;

	public static String deviceId = null;

	/**
	 * 优先使用IMEI作为设备唯一标识，获取IMEI出错时使用应用uid，仍为空时使用Mac地址，返回其MD5<br/>
	 *
	 * @return String 32位md5字符串(已小写)，无法获取时为空字符串
	 */
	public static String getDeviceId(Context pContext) {

		// An empty cached value counts as unset, so a device with no usable identifier repeats the
		// whole lookup on every call.
		if ((cachedDeviceId == null) || ("".equals(cachedDeviceId))) {
			TelephonyManager tm = (TelephonyManager) pContext
					.getSystemService(Context.TELEPHONY_SERVICE);

			String deviceId = null;
			try {
				deviceId = tm.getDeviceId();
			} catch (Throwable th) {
				// The uid fallback runs only when getDeviceId throws. A null return skips it and
				// goes straight to the MAC step.
				try {
					deviceId = Integer.toString(pContext.getApplicationInfo().uid);
				} catch (Throwable th2) {
				}
			}

			if (TextUtils.isEmpty(deviceId)) {
				WifiManager wm = (WifiManager) pContext
						.getSystemService(Context.WIFI_SERVICE);
				WifiInfo wi = wm.getConnectionInfo();
				if (wi != null) {
					deviceId = wi.getMacAddress();
				}
			}

			// An empty result is cached as "", which the check above treats as not yet computed.
			if (TextUtils.isEmpty(deviceId)) {
				cachedDeviceId = "";
			} else {
				cachedDeviceId = Md5Utils.md5Hex(deviceId);
			}
		}

		return cachedDeviceId;
	}

}
