/*
 * Reports whether any network known to the connectivity service is connected or connecting. A
 * missing service, a null list or any thrown error gives false.
 */
package com.qihoo360.accounts.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络相关的工具类
 *
 */
public final class NetworkUtils {
    /**
     * 检查当前是否处于网络已就绪的状态
     */
    public static boolean isNetworkAvailable(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo[] infos = cm.getAllNetworkInfo();
                if (infos != null) {
                    // Returns on the first connected-or-connecting entry, so a single network of
                    // any type is enough.
                    for (NetworkInfo info : infos) {
                        if (info.isConnectedOrConnecting()) {
                            return true;
                        }
                    }
                }
            }
        } catch (Throwable e) {
        }

        return false;
    }
}
