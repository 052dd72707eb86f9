/*
 * Shows a form for completing the stored user's profile. On start it reads the name and session
 * from the app context, shows a blocking progress dialog and requests the current profile. Every
 * server reply comes back through one handler, which first closes the dialog and then acts on the
 * message code: -1 shows the server's text, -2 a data error, 1 closes the screen, 2 fills the
 * form. Submit checks required fields before sending, and asking for a check number starts a
 * 60-second countdown on its button.
 */
package com.meltevo.quanquan.myinfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.meltevo.shouyou.R;
import com.meltevo.shouyou.app.AppContext;
import com.meltevo.shouyou.bean.User;
import com.meltevo.shouyou.bean.UserInfo;
import com.meltevo.shouyou.util.HttpUtils;

public class CompleteInfoActivity extends Activity implements
		View.OnClickListener {
	private ImageView backBtn;
	private Button getCheckNum;
	private EditText userET;
	private EditText phoneNoET;
	private EditText checkNoET;
	private LinearLayout checkNoLayout;
	private EditText realNameET;
	private EditText emailET;
	private EditText idcardET;
	private Button submit;
	private ProgressDialog progressDialog;

	private User user;
	/**
	 * Stay empty when no user is stored; the request still goes out with these values.
	 */
	private String username = "";
	private String sessionid = "";

	/**
	 * Every message closes the progress dialog first, so each request shows the dialog and relies
	 * on its reply to hide it.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			switch (msg.what) {
			// msg.obj must be a String for this code.
			case -1:
				Toast.makeText(getApplicationContext(), (String) msg.obj, Toast.LENGTH_SHORT)
						.show();
				break;
			case -2:
				Toast.makeText(getApplicationContext(), "数据异常", Toast.LENGTH_SHORT).show();
				break;
			case 1:
				finish();
				break;
			case 2:
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				// msg.obj must be a UserInfo. An empty phone hides both the check number row and
				// its field, and the submit check then skips that field.
				UserInfo userInfo = (UserInfo) msg.obj;
				if ("".equals(userInfo.getPhone())) {
					checkNoLayout.setVisibility(View.GONE);
					checkNoET.setVisibility(View.GONE);
				}
				userET.setText(userInfo.getUsername());
				// The account name is shown but cannot be edited.
				userET.setEnabled(false);
				phoneNoET.setText(userInfo.getPhone());
				realNameET.setText(userInfo.getRealname());
				emailET.setText(userInfo.getEmail());
				idcardET.setText(userInfo.getIdcard());
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sy_a_form_userinfo);
		init();

		// The reply arrives as message 2 and fills the form. With no user stored, init leaves the
		// name and session empty and the server's refusal arrives as message -1.
		HttpUtils.getInstance().getUserInfo(mHandler, username, sessionid);
	}

	private void init() {
		// Must run before the profile request, since the handler uses the dialog and views created
		// here.
		user = AppContext.getInstance().getInfo();
		if (user != null) {
			username = user.getName();
			sessionid = user.getSessionid();
		}

		progressDialog = new ProgressDialog(this, AlertDialog.THEME_HOLO_LIGHT);
		progressDialog.setMessage("正在加载数据，请稍后");
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
		// Any key reaching the dialog finishes the activity; back also dismisses the dialog first.
		// Returning false leaves the event unconsumed.
		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dialog.dismiss();
				}
				finish();
				return false;
			}
		});
		checkNoLayout = (LinearLayout) findViewById(R.id.checkNoLayout);
		backBtn = (ImageView) findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);
		getCheckNum = (Button) findViewById(R.id.getCheckNum);
		getCheckNum.setOnClickListener(this);

		userET = (EditText) findViewById(R.id.myinfo_user);
		phoneNoET = (EditText) findViewById(R.id.myinfo_phone);
		checkNoET = (EditText) findViewById(R.id.myinfo_checkno);
		realNameET = (EditText) findViewById(R.id.myinfo_realname);
		emailET = (EditText) findViewById(R.id.myinfo_email);
		idcardET = (EditText) findViewById(R.id.myinfo_idcard);
		submit = (Button) findViewById(R.id.myinfo_submit);
		submit.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.getCheckNum:
			// The check number is requested for the text in the account field, which message 2
			// fills with the stored name.
			String account = userET.getText().toString();
			/**
			 * 获取验证码
			 */
			HttpUtils.getInstance().getCheckNo(mHandler, account);
			BtnTask btnTask = new BtnTask((Button) v);
			btnTask.execute((Button) v);
			break;
		case R.id.backBtn:
			finish();
			break;
		case R.id.myinfo_submit:
			String phoneno = phoneNoET.getText().toString();
			String checkno = checkNoET.getText().toString();
			String name = realNameET.getText().toString();
			String email = emailET.getText().toString();
			String idcard = idcardET.getText().toString();
			// Fields are checked in order phone, real name, email, id card, then check number; the
			// first empty one gets an error and nothing is sent.
			if ("".equals(phoneno)) {
				phoneNoET.setError("不能为空");
				return;
			}
			if ("".equals(name)) {
				realNameET.setError("不能为空");
				return;
			}
			if ("".equals(email)) {
				emailET.setError("不能为空");
				return;
			}
			if ("".equals(idcard)) {
				idcardET.setError("不能为空");
				return;
			}
			// The check number is required only while its field is visible.
			if (checkNoET.getVisibility() == View.VISIBLE
					&& "".equals(checkno)) {
				checkNoET.setError("不能为空");
				return;
			}
			HttpUtils.getInstance().submitUserInfo(mHandler, username,
					sessionid, phoneno, checkno, name, email, idcard);
			// Reshown so the screen is blocked until the handler gets the reply and closes it.
			progressDialog.show();
			break;
		}
	}

	/**
	 * Disables the button, counts down once per second on its text, then restores the label and
	 * enables it again.
	 */
	class BtnTask extends AsyncTask<Button, Integer, Boolean> {
		private Button btn;
		/**
		 * Decremented before each publish, so the label shows 59 down to 0 over about 60 seconds
		 * of sleeps.
		 */
		private int time = 60;

		public BtnTask(Button btn) {
			this.btn = btn;
		}

		@Override
		protected void onPreExecute() {
			btn.setEnabled(false);
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Button... params) {
			// An interrupted sleep is printed and the loop carries on, so the count still reaches
			// 0.
			do {
				time--;
				publishProgress(time);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} while (time > 0);
			return true;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			btn.setText("已发送(" + values[0] + ")");
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			btn.setText("获取验证码");
			// doInBackground always returns true, so the button is always enabled again.
			btn.setEnabled(result);
			super.onPostExecute(result);
		}
	}

}
