/*
 * Loads installed-package info into a static map when the service is created, so it can be read
 * without binding; onBind returns null.
 */
package com.meltevo.shouyou.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.meltevo.shouyou.util.InstalledPackage;

import java.util.HashMap;
import java.util.Map;

public class InstalledAppInfoService extends Service{

	private static final String TAG = "InstalledAppInfoService";
	public static Map<String, String> installInfos = new HashMap<String, String>();
	public static Map<String, String> apks = new HashMap<String, String>();

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		// Replaces the map, so references taken earlier still see the old one.
		installInfos = InstalledPackage.getInstance(this).getAllCustomPkgInfo();
		super.onCreate();
	}
}
