/*
 * Classifies the active connection: 1 for Wi-Fi, 2 for mobile data, and 0 when nothing is
 * connected or the network is of another type.
 */
package com.mitenia.chatnet;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态工具类
 * 
 */
public final class NetworkTypeUtil {
	public static int getNetworkType(Context context) {
		NetworkInfo networkInfo = ((ConnectivityManager) context
				.getSystemService("connectivity")).getActiveNetworkInfo();
		if ((networkInfo != null) && (networkInfo.isConnected())) {
			String typeName = networkInfo.getTypeName();
			if (typeName.equalsIgnoreCase("WIFI"))
				return 1;
			if (typeName.equalsIgnoreCase("MOBILE"))
				return 2;
			return 0;
		}
		return 0;
	}
}
