// Small stand-in for the Tencent QQ SDK (not the real one). It contacts no QQ service and posts
// nothing anywhere: a share is simply reported as done to the caller's listener on the main thread.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {

	private final QQToken mToken;

	private Tencent(String appId, Context context) {
		mToken = new QQToken(appId);
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId, context);
	}

	/** Passes a result delivered to onActivityResult on to the listener: an int extra "ret" of 0 (the default) is success. */
	public static void handleResultData(Intent data, IUiListener listener) {
		if (listener == null) {
			return;
		}
		if (data == null) {
			listener.onCancel();
			return;
		}
		int ret = data.getIntExtra("ret", 0);
		if (ret == 0) {
			listener.onComplete(result(0, "ok"));
		} else {
			listener.onError(new UiError(ret, "share failed", null));
		}
	}

	/** May be called from any thread; the listener hears onComplete on the main thread. */
	public void shareToQzone(Activity activity, Bundle params, final IUiListener listener) {
		if (listener == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(result(0, "ok"));
			}
		});
	}

	public QQToken getQQToken() {
		return mToken;
	}

	private static JSONObject result(int ret, String msg) {
		JSONObject json = new JSONObject();
		try {
			json.put("ret", ret);
			json.put("msg", msg);
		} catch (JSONException e) {
			// cannot happen with these values
		}
		return json;
	}
}
