// Small stand-in for the Tencent QQ SDK (not the real one): the token of an app, holding its app id.
package com.tencent.connect.auth;

public class QQToken {

	private final String mAppId;

	public QQToken(String appId) {
		mAppId = appId;
	}

	public String getAppId() {
		return mAppId;
	}
}
