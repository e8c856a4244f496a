/*
 * Resolves an installed package's version string through the system package manager. It prefers
 * versionName, then versionCode as text, and falls back to the fixed string 1.0.0 when neither is
 * set or the package is not installed.
 */
package com.qihoo360.accounts.common2;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Android应用的版本号辅助类
 *
 */
public final class AppVersionUtils {
	/**
	 * 获取APP版本号，如 1.3.1；未设置VersionName时使用versionCode，均无效时返回1.0.0
	 */
	public static String getAppVersion(final Context context, String packageName) {
		String version;

		try {
			final PackageManager pm = context.getPackageManager();

			PackageInfo packageInfo = PackageUtils.getPackageInfo(pm, packageName);
			version = packageInfo.versionName;
			int versionCode = packageInfo.versionCode;
			// Example: a null versionName with versionCode 42 gives "42"; a null name with code 0
			// gives 1.0.0.
			if (version == null) {
                if (versionCode != 0) {
                    version = String.valueOf(versionCode);
                } else {
                    version = "1.0.0";
                }
            }
		} catch (PackageManager.NameNotFoundException ex) {
			version = "1.0.0";
		}
		return version;
	}

}
