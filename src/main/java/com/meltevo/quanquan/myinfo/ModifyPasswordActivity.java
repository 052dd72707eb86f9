/*
 * Changes the signed-in user's password. onCreate takes the name and session id from AppContext's
 * current User. A click checks that both new-password fields match after trimming, then a worker
 * thread posts the resetpass request with the old password as an MD5 digest. The reply's state
 * picks a MyHandler message: 1 toasts success and the activity finishes, and any other state
 * toasts the server's msg text.
 */
package com.meltevo.quanquan.myinfo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.meltevo.shouyou.R;
import com.meltevo.shouyou.app.AppContext;
import com.meltevo.shouyou.bean.User;

import com.meltevo.shouyou.util.Common;
import com.meltevo.shouyou.util.GetData;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * 修改密码界面活动程序
 */
@SuppressLint("HandlerLeak")
public class ModifyPasswordActivity extends Activity {

	private EditText tv_current, tv_newpwd1, tv_newpwd2;
	/**
	 * newpass is set on the click before the request thread starts and is read by that thread.
	 */
	private String newpass, username, sessionid;
	private AppContext mApplication;
	private Handler handler = new MyHandler(this);

	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler = null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.cy_t_myinfo_modify_password);
		tv_current = (EditText) findViewById(R.id.myinfo_modify_current_password);
		tv_newpwd1 = (EditText) findViewById(R.id.myinfo_modify_new_password1);
		tv_newpwd2 = (EditText) findViewById(R.id.myinfo_modify_new_password2);

		mApplication = AppContext.getInstance();
		mApplication.addActivity(this);

		User info = mApplication.getInfo();
		username = info.getName();
		sessionid = info.getSessionid();
	}

	public void myClick(View v) {
		switch (v.getId()) {
		case R.id.myinfo_modify_goback:
			finish();
			break;
		case R.id.myinfo_modify_btn:
			newpass = tv_newpwd1.getText().toString().trim();
			String newpass2 = tv_newpwd2.getText().toString().trim();
			// Both fields are trimmed before comparing, so "abc " and "abc" count as the same
			// password.
			if (newpass.equals(newpass2))
				requestModifyPwd();
			else
				Toast.makeText(this,
						getResources().getString(R.string.twice_not_same),
						Toast.LENGTH_SHORT).show();
			break;
		}
	}

	/*
	 * 请求数据去修改密码
	 */
	private void requestModifyPwd() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				Map<String, String> map = new TreeMap<String, String>();// 封装参数
				map.put("api", "resetpass");
				map.put("username", username);
				map.put("sessionid", sessionid);
				// The current password is read on the worker thread when the request is built.
				String pwd = tv_current.getText().toString().trim();
				map.put("oldpass", Common.MD5(pwd));
				map.put("newpass", newpass);
				String result = GetData.post(map);
				System.out.println("map:" + map.keySet());
				System.out.println("resultmodify:" + result);
				try {
					// If the reply is not JSON or has no state field, the catch prints the trace
					// and no message is sent.
					JSONObject jsonObject = new JSONObject(result);
					if (jsonObject.getInt("state") == 1) {// 修改密码成功
						Message msg2 = handler.obtainMessage();
						msg2.what = 1;
						msg2.sendToTarget();
						finish();
					} else {
						Message msg = handler.obtainMessage();
						msg.what = 2;
						msg.obj = jsonObject.optString("msg");
						msg.sendToTarget();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Holds the activity weakly; message 1 shows the fixed success string and message 2 shows the
	 * server text carried in obj.
	 */
	static class MyHandler extends Handler {
		ModifyPasswordActivity activity;
		WeakReference<Activity> reference;

		MyHandler(Activity activity) {
			reference = new WeakReference<Activity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			activity = (ModifyPasswordActivity) reference.get();
			switch (msg.what) {
			case 1:
				Toast.makeText(activity,
						activity.getResources().getString(R.string.modify_succ),
						Toast.LENGTH_SHORT).show();
				break;
			case 2:
				Toast.makeText(activity, msg.obj.toString(), Toast.LENGTH_SHORT)
						.show();
				break;
			}
		}
	}
}
