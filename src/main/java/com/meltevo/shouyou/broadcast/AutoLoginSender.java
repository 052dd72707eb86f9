/*
 * Replies to auto-login request broadcasts not flagged fromSelf, reporting whether a user is
 * logged in and, if so, the user name and session id.
 */
package com.meltevo.shouyou.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.meltevo.shouyou.app.AppContext;
import com.meltevo.shouyou.bean.User;

public class AutoLoginSender extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Boolean fromSelf = intent.getBooleanExtra("fromSelf", false);
		if (!fromSelf) {
			Intent response = new Intent();
			User user;
			if (AppContext.getInstance().isLogined()) {
				user = AppContext.getInstance().getInfo();
				response.putExtra("islogined", true);
				response.putExtra("username", user.getName());
				response.putExtra("sessionid", user.getSessionid());
			} else
				response.putExtra("islogined", false);
			response.setAction("com.shuyou.lib.auto_login_response");
			// The reply is sent with a permission, so only receivers holding it get the session
			// id.
			context.sendBroadcast(response, "com.shuyou.permission.AUTO_LOGIN");
		}
	}

}
