/*
 * Lets a user reset a password with an account name, a verification code and a new password. A
 * watcher on the account field enables the code button only for 4 to 20 word characters. That
 * button requests a code through HttpUtils and starts BtnTask, which disables it for a 60 second
 * countdown. The reset button checks that all three fields are filled, sends them with mHandler
 * and shows a modal progress dialog. mHandler dismisses the dialog when a message arrives; on what
 * 1 it updates the stored account with the new password and closes the screen.
 */
package com.meltevo.quanquan.myinfo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.meltevo.shouyou.R;
import com.meltevo.shouyou.app.AppContext;
import com.meltevo.shouyou.bean.Users;
import com.meltevo.shouyou.util.HttpUtils;

public class FindPasswordActivity extends Activity implements View.OnClickListener{
	private EditText userEdit;
	private EditText checkNoEdit;
	private EditText newPwdEdit;
	private Button findPwdBtn;//找回密码
	private Button getCheckNo;
	/**
	 * username and password are captured on the reset click and read back by mHandler on success,
	 * so they hold the values of the last request sent.
	 */
	private String username;
	private String password;
	private ProgressDialog progressDialog;
	
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Every message hides the progress dialog first, whatever its what value.
			if(progressDialog.isShowing()){
				progressDialog.dismiss();
			}
			switch(msg.what){
			case 1:/*密码修改成功*/
				new Users(FindPasswordActivity.this).updateUser(username, password);
				finish();
				break;
			case -1:/*异常*/
				AppContext.toastMsg((String)msg.obj, Toast.LENGTH_SHORT).show();/*第一个参数为弹出的心事，第二个参数为弹出的时间*/
				break;
			}
		}
	};
	
	@SuppressLint("ShowToast")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		progressDialog = new ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT);
		progressDialog.setMessage("正在修改密码，请稍后");
		// Touches outside and normal Back handling cannot cancel the dialog, but key events still
		// reach the listener below. That listener dismisses the dialog on Back and finishes the
		// activity on every key event it sees.
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                }
                finish();
				return false;
            }});
		
		setContentView(R.layout.cy_t_myinfo_findpassword_activity);//加载布局
		
		findPwdBtn=(Button)findViewById(R.id.myinfo_findnow_btn);//找回密码按钮
		findPwdBtn.setOnClickListener(this);
		
		getCheckNo=(Button)findViewById(R.id.getCheckNum);
		getCheckNo.setOnClickListener(this);

		userEdit=(EditText)findViewById(R.id.myinfo_find_account);//用户名的编辑框
		checkNoEdit=(EditText)findViewById(R.id.myinfo_find_checkno);//验证码的编辑框
		newPwdEdit=(EditText)findViewById(R.id.myinfo_find_newpwd);//新密码的编辑框
		userEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// matches needs the whole text to fit, and \w is a letter, digit or underscore, so
				// "abc" (3 chars) disables the code button while "abc_1" enables it.
				if (!s.toString().matches("\\w{4,20}")) {
					userEdit.setError("4-20个字母或数字或下划线");
					getCheckNo.setEnabled(false);
				} else {
					userEdit.setError(null);
					getCheckNo.setEnabled(true);
				}
			}
		});
	}

	public void back(View v) {
		finish();
	}
	@SuppressLint("ShowToast")
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.myinfo_findnow_btn:/*找回密码*/
			username=userEdit.getText().toString();/*获取输入框中的内容*/
			
			// Checks run in field order and stop at the first empty field, so only that field
			// shows an error.
			if("".equals(username)){
				userEdit.setError("不能为空");
				break;
			}
			
			String checkno=checkNoEdit.getText().toString();/*获取输入框中的内容*/
			if("".equals(checkno)){
				checkNoEdit.setError("不能为空");
				break;
			}
			
			password=newPwdEdit.getText().toString();/*获取输入框中的内容*/
			if("".equals(password)){
				newPwdEdit.setError("不能为空");
				break;
			}
			
			HttpUtils.getInstance().findPassword(mHandler, username, checkno, password);/*向服务器端发送找回密码的请求*/
			progressDialog.show();
			break;
		case R.id.getCheckNum:
			String account=userEdit.getText().toString();/*获取输入框中的内容*/
			if("".equals(userEdit.getText().toString())){
				userEdit.setError("不能为空");
				break;
			}
			HttpUtils.getInstance().getCheckNo(mHandler, account);
			// The clicked view is the code button, so the countdown runs on it.
			BtnTask btnTask = new BtnTask((Button)v);
			btnTask.execute((Button)v);
			
			break;
		}
	}
	class BtnTask extends AsyncTask<Button, Integer, Boolean> {
		private Button btn;
		/**
		 * Seconds left. The loop decrements before publishing, so the label shows 59 down to 0,
		 * about one second apart.
		 */
		private int time= 60;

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
			do{
				time--;
				this.publishProgress(time);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}while(time>0);
			return true;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			btn.setText("已发送("+values[0]+")");
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			btn.setText("获取验证码");
			// doInBackground always returns true, so the button is enabled again once the
			// countdown ends.
			btn.setEnabled(result);
			super.onPostExecute(result);
		}
	}
}
