package com.meltevo.shouyou;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import java.io.File;

/**
 * One .apk file of the download folder, with the label and icon read from the archive. When the
 * archive cannot be read, the file name stands in for the label and the default app icon is used.
 * The checked flag is the selection state of the APK manager list.
 */
public class ApkInfo {
	private File file;
	private String appName;
	private Drawable icon;
	private boolean checked;

	public ApkInfo(Context context, File file) {
		this.file = file;
		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo info = pm.getPackageArchiveInfo(file.getAbsolutePath(), 0);
			if (info != null && info.applicationInfo != null) {
				ApplicationInfo appInfo = info.applicationInfo;
				// The archive is not installed, so its resources are found through these paths.
				appInfo.sourceDir = file.getAbsolutePath();
				appInfo.publicSourceDir = file.getAbsolutePath();
				CharSequence label = pm.getApplicationLabel(appInfo);
				if (label != null) {
					appName = label.toString();
				}
				icon = pm.getApplicationIcon(appInfo);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (appName == null) {
			appName = file.getName();
		}
		if (icon == null) {
			try {
				icon = pm.getDefaultActivityIcon();
			} catch (Exception e) {
				icon = context.getResources().getDrawable(android.R.drawable.sym_def_app_icon);
			}
		}
	}

	public File getFile() {
		return file;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public String getFileName() {
		return file.getName();
	}

	public String getAppName() {
		return appName;
	}

	/** The file size in bytes. */
	public long getSize() {
		return file.length();
	}

	public Drawable getIcon() {
		return icon;
	}
}
