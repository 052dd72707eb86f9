// Small stand-in for the Tencent QQ SDK (not the real one): the token of an app.
package com.tencent.connect.auth;

public class QQToken {

	public QQToken(String appId) {
	}
}
