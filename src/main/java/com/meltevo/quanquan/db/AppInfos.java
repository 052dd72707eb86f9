package com.meltevo.quanquan.db;

import android.content.Intent;
import android.graphics.drawable.Drawable;

/**
 * One installed user app: package name, label, icon and launch intent.
 */
public class AppInfos {
	public String pkgName;
	public String appLabel;
	public Drawable icon;
	public Intent launchIntent;

	public AppInfos(String pkgName, String appLabel, Drawable icon, Intent launchIntent) {
		this.pkgName = pkgName;
		this.appLabel = appLabel;
		this.icon = icon;
		this.launchIntent = launchIntent;
	}
}
