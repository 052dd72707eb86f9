/*
 * Collects the installed packages that are neither system apps nor updated system apps. For each
 * one it wraps the package name, label, icon and launch intent in an AppInfos. getInstalledPkg
 * walks the package list and uses isUserApp, which combines the two flag tests below, to drop the
 * rest.
 */
package com.meltevo.quanquan.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.meltevo.quanquan.db.AppInfos;

import java.util.ArrayList;
import java.util.List;

public class GameUtil {

	public static List<AppInfos> getInstalledPkg(Context context) {
		PackageManager pm = context.getPackageManager();
		ArrayList<AppInfos> appInfos = new ArrayList<AppInfos>();
		// Flags 0 asks for no extra package detail; only the name and applicationInfo are read
		// below.
		List<PackageInfo> installedPkg = pm.getInstalledPackages(0);
		for (int i = 0; i < installedPkg.size(); i++) {
			PackageInfo pinfo = installedPkg.get(i);
			if (isUserApp(pinfo)) {
				String pkgName = pinfo.packageName;
				String appLabel = (String) pinfo.applicationInfo.loadLabel(pm);
				Drawable icon = pinfo.applicationInfo.loadIcon(pm);
				// getLaunchIntentForPackage gives null for a package with no launcher activity, so
				// an AppInfos may carry a null intent.
				Intent launchIntent = pm.getLaunchIntentForPackage(pkgName);
				AppInfos appInfo = new AppInfos(pkgName, appLabel, icon,
						launchIntent);
				appInfos.add(appInfo);
			}
		}
		return appInfos;
	}

	/**
	 * 判读是否为系统应用
	 */
	public static boolean isSystemApp(PackageInfo pInfo) {
		// Bit test on the application flags: a nonzero result means the system image installed the
		// package.
		return ((pInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
	}

	/**
	 * 判断是否为系统更新应用
	 */
	public static boolean isSystemUpdateApp(PackageInfo pInfo) {
		return ((pInfo.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0);
	}

	/**
	 * 判断user app {系统应用|已更新的系统应用 == false }
	 */
	public static boolean isUserApp(PackageInfo pInfo) {
		// An updated system app has FLAG_UPDATED_SYSTEM_APP set, so the second test excludes it as
		// well.
		return (!isSystemApp(pInfo) && !isSystemUpdateApp(pInfo));
	}
}
