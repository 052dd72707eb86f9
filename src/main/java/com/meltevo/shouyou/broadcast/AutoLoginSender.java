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
			Intent mIntent = new Intent();
			User user;
			if (AppContext.getInstance().isLogined()) {
				user = AppContext.getInstance().getInfo();
				mIntent.putExtra("islogined", true);
				mIntent.putExtra("username", user.getName());
				mIntent.putExtra("sessionid", user.getSessionid());
			} else
				mIntent.putExtra("islogined", false);
			mIntent.setAction("com.shuyou.lib.auto_login_response");
			context.sendBroadcast(mIntent, "com.shuyou.permission.AUTO_LOGIN");
		}
	}

}
