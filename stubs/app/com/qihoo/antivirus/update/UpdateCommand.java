// Stand-in for the vendor's update SDK, whose update server is not to be had here: it checks nothing.
// The app's own update check (com.qihoo.mall.update.UpdateManager) runs beside it.
package com.qihoo.antivirus.update;

import android.content.Context;

import java.util.Map;

public final class UpdateCommand {
    public static void startUpdate(Context context, int type, String versionName, Map<String, String> params) {
    }
}
