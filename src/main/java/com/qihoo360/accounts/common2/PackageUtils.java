package com.qihoo360.accounts.common2;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 包管理工具类
 */
public final class PackageUtils {

	/**
	 * 加同步锁查询包信息
	 *
	 * @param pkgManager {@link android.content.pm.PackageManager#PackageManager}
	 * @param packageName {@link android.content.pm.PackageInfo#packageName}
	 * @return {@link android.content.pm.PackageInfo}
	 * @throws android.content.pm.PackageManager.NameNotFoundException
	 */
	public static final synchronized PackageInfo getPackageInfo(PackageManager pkgManager, String packageName)
		throws PackageManager.NameNotFoundException {

		return pkgManager.getPackageInfo(packageName, 0);
	}

	/**
	 * 加同步锁查询满足条件的Activity，出错时返回空列表
	 *
	 * @param pkgManager {@link android.content.pm.PackageManager#PackageManager}
	 * @param intent {@link android.content.Intent}
	 * @return 满足条件的Activity列表
	 */
	public static final synchronized List<ResolveInfo> queryActivities(PackageManager pkgManager, Intent intent) {
		List<ResolveInfo> result;

		try {
			result = pkgManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		}catch (Throwable e) {
			result = new ArrayList<ResolveInfo>();
		}

		return result;
	}
}
