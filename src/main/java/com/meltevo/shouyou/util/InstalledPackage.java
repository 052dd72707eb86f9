/*
 * Answers questions about user-installed apps from one snapshot of the device's package list,
 * taken when the singleton is first created. The constructor reads all installed packages and
 * derives the static list of non-system package and version names that isInstalledAndUpdate
 * searches. getAllCustomPkgInfo reads the same snapshot, so apps installed or removed later are
 * not seen by either while the instance lives. The static helpers ask the PackageManager directly
 * and do not use the snapshot.
 */
package com.meltevo.shouyou.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.meltevo.shouyou.bean.InstalledInfoBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InstalledPackage {

	private Context context;
	private PackageManager pkgManager;
	private List<PackageInfo> pkgInfos;
	private static InstalledPackage installedPackage;
	private static List<InstalledInfoBean> list;

	private InstalledPackage(Context context) {
		Log.v("InstalledPackage", "InstalledPackage");
		this.pkgManager = context.getPackageManager();
		this.pkgInfos = pkgManager.getInstalledPackages(PackageManager.GET_ACTIVITIES);
		// installedPkgName iterates pkgInfos, so it must run after the line above assigns it.
		list = installedPkgName();
		this.context = context;
	}

	public static InstalledPackage getInstance(Context context) {
		if (installedPackage == null) {
			// Only the first caller's context is kept; later arguments are ignored.
			installedPackage = new InstalledPackage(context);
		}
		return installedPackage;
	}

	/**
	 * 获取已安装应用的包名
	 */
	private List<InstalledInfoBean> installedPkgName() {
		List<InstalledInfoBean> list = new ArrayList<InstalledInfoBean>();
		for (PackageInfo pkgInfo : pkgInfos) {
			// A zero FLAG_SYSTEM bit keeps only apps that are not part of the system image.
			if ((pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0)// 筛选非系统应用
			{
				InstalledInfoBean ib = new InstalledInfoBean();
				ib.setPkgName(pkgInfo.packageName);
				ib.setEdition(pkgInfo.versionName);
				list.add(ib);
			}
		}
		return list;
	}

	public Map<String, String> getAllCustomPkgInfo() {
		Log.v("InstalledPackage", "getAllCustomPkgInfo");
		Map<String, String> infos = new HashMap<String, String>();
		for (PackageInfo pkgInfo : pkgInfos) {
			if ((pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
				// A package without a versionName maps to a null value.
				infos.put(pkgInfo.packageName, pkgInfo.versionName);
			}
		}
		return infos;
	}

	/**
	 * 
	 * @param pkgName
	 *            包名
	 * @param version
	 *            版本号
	 * @return 是否已安装及是否需要更新
	 */
	public InstalledInfoBean isInstalledAndUpdate(String pkgName, String version) {
		Log.v("pkgName", pkgName);
		InstalledInfoBean result = new InstalledInfoBean();
		for (InstalledInfoBean installed : list) {
			// The loop does not stop at a match; the result carries the flags set by every
			// matching entry.
			if (installed.getPkgName().equals(pkgName)) {
				Log.v("pkgName", pkgName);
				result.setInstalled(true);
				// The update flag is set only when the given version is newer than the installed
				// one, e.g. "10.0" against "9.0".
				if (compareVersion(version, installed.getEdition()) > 0) {
					result.setNeedUpdate(true);
				}
			}
		}
		return result;
	}

	/**
	 * Compares dotted version names part by part, as numbers where both parts are numbers (a
	 * missing part counts as 0). An unknown (null) version is older than any other.
	 */
	private static int compareVersion(String a, String b) {
		if (a == null || b == null)
			return (a == null ? 0 : 1) - (b == null ? 0 : 1);
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < x.length || i < y.length; i++) {
			// A shorter version is padded with "0" parts, so "2" equals "2.0".
			String p = i < x.length ? x[i] : "0", q = i < y.length ? y[i] : "0";
			// Both parts must be one to nine digits to compare as numbers, which keeps parseInt
			// within int range. Otherwise they compare as strings. E.g. "1.10" against "1.9"
			// compares 10 with 9 and returns positive, while "1.0b" against "1.0a" compares "0b"
			// with "0a" as text.
			int d = p.matches("\\d{1,9}") && q.matches("\\d{1,9}")
					? Integer.compare(Integer.parseInt(p), Integer.parseInt(q)) : p.compareTo(q);
			if (d != 0)
				return d;
		}
		return 0;
	}

	/**
	 * 获取启动activity
	 */
	public static Intent getStartIntent(Context context, String pkgName) {
		PackageManager pkgManager = context.getPackageManager();
		// Returns null when the package is not installed or has no launcher activity.
		return pkgManager.getLaunchIntentForPackage(pkgName);
	}

	public String getApkPkgName(String apkPath) {
		PackageInfo packageInfo = pkgManager.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);

		String apkpkgName = null;
		if (packageInfo == null) {
			// The literal "error" marks an archive that could not be parsed, so callers must check
			// for it rather than for null.
			apkpkgName = "error";
		} else {
			ApplicationInfo appInfo = packageInfo.applicationInfo;
			apkpkgName = appInfo.packageName;
		}
		return apkpkgName;

	}
}
