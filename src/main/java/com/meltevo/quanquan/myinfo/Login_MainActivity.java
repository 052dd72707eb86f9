/*
 * Shows the login form, prefilled from accounts stored by Users, with a drop-down list of those
 * accounts. A login click posts the name and an MD5 digest of the password from a worker thread.
 * On state 1 the app is marked logged in, the account is stored, the session is kept in AppContext
 * and the activity returns result 100. A failure message goes through MyHandler, which holds the
 * activity weakly, to show a toast. Back, and a register screen that answers 101, also close this
 * screen with result 100.
 */
package com.meltevo.quanquan.myinfo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.meltevo.shouyou.R;
import com.meltevo.shouyou.app.AppContext;
import com.meltevo.shouyou.bean.User;
import com.meltevo.shouyou.bean.Users;

import com.meltevo.shouyou.util.Common;
import com.meltevo.shouyou.util.GetData;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 登录功能界面活动程序
 */
@SuppressLint("HandlerLeak")
public class Login_MainActivity extends Activity implements AdapterView.OnItemClickListener {

	private EditText username, password;
	/**
	 * down tracks whether the account list is shown; viewpass tracks whether the password is shown
	 * in clear.
	 */
	private boolean down, viewpass;
	public ListView listview;
	public ImageView drop_down;
	private AppContext mApplication;
	/**
	 * Accounts backing the drop-down rows; onItemClick uses a row position as an index into this
	 * list.
	 */
	private List<JSONObject> lists = new ArrayList<JSONObject>();
	private Handler handler = new MyHandler(this);

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.cy_t_login_fragment_main);

		username = (EditText) findViewById(R.id.editUser);
		password = (EditText) findViewById(R.id.editPassword);
		listview = (ListView) findViewById(R.id.login_listview);
		drop_down = (ImageView) findViewById(R.id.login_dropdown);
		mApplication = AppContext.getInstance();
		mApplication.addActivity(this);

		JSONArray users = new Users(this).getUser();
		try {
			if (users != null) {
				// Fills lists in reverse array order: for an array of 3 entries, rows 0, 1, 2 hold
				// entries 2, 1, 0, so row 0 is the entry prefilled below.
				for (int i = users.length() - 1; i >= 0; i--) {
					JSONObject obj = (JSONObject) users.opt(i);
					lists.add(obj);
				}
				// The array's last entry fills both fields; when users is null the fields stay
				// empty and the adapter is set with no rows.
				username.setText(((JSONObject) users.opt(users.length() - 1))
						.optString("username"));
				password.setText(((JSONObject) users.opt(users.length() - 1))
						.optString("password"));
			}

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					R.layout.cy_t_arrayadapter_item);
			for (int i = 0; i < lists.size(); i++) {
				adapter.add(lists.get(i).optString("username"));
			}
			listview.setAdapter(adapter);
		} catch (Exception e) {
			e.printStackTrace();
		}
		listview.setOnItemClickListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler = null;
	}

	public void login(View v) {
		switch (v.getId()) {
		case R.id.myinfo_login_goback:// 返回
			setResult(100, null);
			finish();
			break;
		case R.id.login_dropdown:
			// Each click flips the list between shown and hidden and swaps the arrow image to
			// match.
			if (down) {
				down = false;
				listview.setVisibility(View.GONE);
				drop_down.setImageResource(R.drawable.cy_t_login_drop_down);
			} else {
				down = true;
				listview.setVisibility(View.VISIBLE);
				drop_down.setImageResource(R.drawable.cy_t_login_drop_up);
			}
			break;
		case R.id.toggleButton1:// 显示密码
			if (viewpass) {
				viewpass = false;
				// Turning clear text off restores the text class with the password variation.
				password.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD
						| InputType.TYPE_CLASS_TEXT);
			} else {
				viewpass = true;
				password.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			}
			break;
		case R.id.button1:
			loginToService();// 登录,请求到后台
			break;
		case R.id.textView4:// 跳到注册界面
			Intent it = new Intent(Login_MainActivity.this,
					RegisterActivity.class);
			// Request code 2; onActivityResult acts on the result code only.
			startActivityForResult(it, 2);
			break;
		case R.id.textView5:// 跳到找回密码界面
			Intent it2 = new Intent(Login_MainActivity.this,
					FindPasswordActivity.class);
			startActivity(it2);
			break;
		}
	}

	/*
	 * 登录到网页服务器
	 */
	private void loginToService() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// TreeMap keeps the parameters sorted by key.
					Map<String, String> map = new TreeMap<String, String>();// 封装参数
					String name = username.getText().toString().trim();
					String pwd = password.getText().toString().trim();
					map.put("api", "login");
					map.put("username", name);
					// Only the MD5 digest of the password is sent, while Users stores the password
					// as entered after a successful login.
					map.put("password", Common.MD5(pwd));
					String result = GetData.post(map);
					JSONObject jsonObject = new JSONObject(result);
					// If the reply is not JSON or has no state field, the catch only prints the
					// trace and no toast is shown.
					if (jsonObject.getInt("state") == 1) {// 登录成功
						AppContext.getInstance().setToLogined();
						String sessionid = jsonObject.optJSONObject("data")
								.getString("sessionid");
						new Users(Login_MainActivity.this).addUser(name, pwd);// 保存用户名和密码
						mApplication.setInfo(new User(name, sessionid));
						Intent data = new Intent();
						setResult(100, data);
						finish();
					} else {
						// The failure text goes through the handler because a toast has to be made
						// on the main thread.
						Message msg = handler.obtainMessage();
						msg.what = 1;
						msg.obj = jsonObject.getString("msg");
						msg.sendToTarget();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	static class MyHandler extends Handler {
		Login_MainActivity activity;
		/**
		 * Holds the activity weakly so pending messages do not keep a finished activity alive; it
		 * is looked up again for each message.
		 */
		WeakReference<Activity> reference;

		MyHandler(Activity activity) {
			reference = new WeakReference<Activity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			activity = (Login_MainActivity) reference.get();
			switch (msg.what) {
			case 1:// 提示信息
				Toast.makeText(activity, msg.obj.toString(), Toast.LENGTH_SHORT)
						.show();
				break;
			}
		}
	}

	/*
	 * 注册后得到返回值
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Code 101 from the child screen ends login as well, passing result 100 up to the caller
		// just as a direct login does.
		if (resultCode == 101) {
			Intent it = new Intent();
			setResult(100, it);
			finish();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// position indexes lists, whose order matches the adapter rows.
		username.setText(lists.get(position).optString("username"));
		password.setText(lists.get(position).optString("password"));
		down = false;
		listview.setVisibility(View.GONE);
		drop_down.setImageResource(R.drawable.cy_t_login_drop_down);
	}
}
