// Stand-in for the vendor's start-up SDK, which is not to be had here: it has nothing to do on this host.
package com.qihoo.startup;

import android.content.Context;

public final class StartupHelper {
    public static void init(Context context) {
    }
}
