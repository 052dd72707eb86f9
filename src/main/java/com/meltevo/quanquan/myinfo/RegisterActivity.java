/*
 * Registers a new account: the screen pre-fills a generated user name, lets the password be shown
 * or hidden, and on submit posts the name and an MD5 of the password from a background thread. On
 * success, the account is stored locally, set as the current User, and logged into the service. It
 * is then returned to the caller with result code 101 plus the name and session id. On a rejected
 * request, the server's message goes to MyHandler and is shown as a toast.
 */
package com.meltevo.quanquan.myinfo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.meltevo.shouyou.R;
import com.meltevo.shouyou.app.AppContext;
import com.meltevo.shouyou.bean.User;
import com.meltevo.shouyou.bean.Users;

import com.meltevo.shouyou.util.Common;
import com.meltevo.shouyou.util.GetData;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class RegisterActivity extends Activity {

    private EditText tv_name;
    private EditText tv_pwd;
    /**
     * True while the password field shows plain text; flipped by the toggle button.
     */
    private boolean viewpass;
    private AppContext mApplication;
    private Handler handler = new MyHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.cy_t_login_register);
        mApplication = AppContext.getInstance();
        mApplication.addActivity(this);
        tv_name = (EditText) findViewById(R.id.editUser);
        tv_pwd = (EditText) findViewById(R.id.editPassword);
        SimpleDateFormat df = new SimpleDateFormat("yyMMddHHmmss");
        // The default name is cy, then the 12-digit yyMMddHHmmss time, then a number from 1 to
        // 100: a Math.random() of 0.456 gives (int) 45.6 = 45, plus 1 = 46.
        String defaultUser = "cy" + df.format(new Date()) + String.valueOf((int) (Math.random() * 100) + 1);
        tv_name.setText(defaultUser);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler = null;
    }

    /**
     * Click handler shared by the back, show-password and submit buttons, told apart by view id.
     */
    public void register(View v) {
        switch (v.getId()) {
            case R.id.myinfo_register_goback:
                finish();
                break;
            case R.id.toggleButton_register:
                if (viewpass) {
                    viewpass = false;
                    tv_pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else {
                    viewpass = true;
                    tv_pwd.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                }
                break;
            case R.id.btn_register:
                register();
                break;
        }
    }

    private void register() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    Map<String, String> map = new TreeMap<String, String>();
                    // The fields are read inside the worker thread, so the values sent are
                    // whatever the fields hold when the thread runs.
                    final String name = tv_name.getText().toString().trim();
                    final String pwd = tv_pwd.getText().toString().trim();
                    map.put("ghid", "");
                    map.put("api", "register");
                    // If URL encoding fails, username is left out of the map and the request goes
                    // out without it.
                    try {
                        map.put("username", URLEncoder.encode(name, "utf-8"));
                    } catch (Exception e) {
                    }
                    // Only the MD5 of the trimmed password is sent, while the plain trimmed
                    // password is what gets saved in Users and passed to loginToService.
                    map.put("password", Common.MD5(pwd));
                    String result = GetData.post(map);
                    System.out.println("resultregister:" + result);
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.getInt("state") == 1) {
                        // optJSONObject returns null when data is absent, so getString then throws
                        // and the catch below prints it.
                        String sessionid = jsonObject.optJSONObject("data").getString("sessionid");
                        new Users(RegisterActivity.this).addUser(name, pwd);
                        mApplication.setInfo(new User(name, sessionid));

                        Intent data = new Intent();
                        data.putExtra("username", name);
                        data.putExtra("sessionid", sessionid);
                        AppContext.getInstance().loginToService(name, pwd);
                        // The caller receives result code 101 with the name and session id extras,
                        // and finish runs right after.
                        setResult(101, data);
                        finish();
                    } else {
                        // Any state other than 1 forwards the server's msg text to the handler.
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

        WeakReference<Activity> reference;
        RegisterActivity activity;

        MyHandler(Activity activity) {
            reference = new WeakReference<Activity>(activity);
        }

        public void handleMessage(android.os.Message msg) {
            activity = (RegisterActivity) reference.get();
            switch (msg.what) {
                case 1:
                    // Shows the server message from message what 1 as a short toast, using the
                    // activity from the weak reference as context.
                    Toast.makeText(activity, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;

            }
        }
    }

}
