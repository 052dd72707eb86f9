// Small stand-in for the Tencent QQ SDK (not the real one): a chat with a QQ number. It opens
// nothing outside the app and only checks the number.
package com.tencent.open.wpa;

import android.app.Activity;
import android.content.Context;

import com.tencent.connect.auth.QQToken;

public class WPA {

	/** Returned when the QQ number is missing or not all digits. */
	public static final int ERROR_INVALID_UIN = -1;

	public WPA(Context context, QQToken token) {
	}

	/** Returns 0 when uin is a non-empty string of digits, else ERROR_INVALID_UIN. */
	public int startWPAConversation(Activity activity, String uin, String attach) {
		if (uin == null || !uin.matches("[0-9]+")) {
			return ERROR_INVALID_UIN;
		}
		return 0;
	}
}
