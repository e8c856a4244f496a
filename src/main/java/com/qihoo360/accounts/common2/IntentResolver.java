/*
 * Picks, among the activities that can handle an intent, the one belonging to a given package and
 * pins the intent to it. queryActivities wraps the package-manager lookup and turns any failure
 * into null, which setComponentForPackage treats the same as an empty result.
 */
package com.qihoo360.accounts.common2;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import java.util.List;

public final class IntentResolver
{
    /**
     * Catches Throwable, not just Exception, so any error from the lookup yields null instead of
     * propagating to the caller.
     */
    private static List<ResolveInfo> queryActivities(Context ctx, Intent intent) {
        List<ResolveInfo> paks = null;
        try {
            paks = PackageUtils.queryActivities(ctx.getPackageManager(), intent);
        } catch (Throwable t) {
            // IGNORE
        }

        return paks;
    }

    /**
     * 在能处理该意图的activity中查找指定包名的activity，找到则设置为意图的component
     *
     * @return 有能处理该意图的activity时返回true
     */
    public final static boolean setComponentForPackage(Context ctx, Intent intent, String platformPackage) {
        boolean hasActivities = false;
        List<ResolveInfo> paks = queryActivities(ctx, intent);

        if (paks != null && paks.size() > 0) {
            for (ResolveInfo info : paks) {
                if (info.activityInfo == null) {
                    continue;
                }

                final String packageName = info.activityInfo.packageName;
                final String activityName = info.activityInfo.name;

                if (TextUtils.isEmpty(packageName) || TextUtils.isEmpty(activityName)) {
                    continue;
                }

                // The first match wins. Entries without activityInfo, or with an empty package or
                // class name, were skipped above, and a null platformPackage matches nothing.
                if (packageName.equals(platformPackage)) {
                    intent.setComponent(new ComponentName(packageName, activityName));
                    break;
                }
            }
            // Set for any non-empty result, even when no entry matched and the intent's component
            // was left untouched, so true does not mean a component was set.
            hasActivities = true;
        }

        return hasActivities;
    }
}
