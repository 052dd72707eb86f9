/*
 * Contact-support screen: on creation, it fetches the support QQ number and phone from the server
 * on a background thread. It stores them in the qq and phone fields and has MyHandler copy them
 * into the two labels. The buttons then open a QQ conversation through WPA, open a web page, or
 * place a call to the shown phone number. Until the fetch succeeds, the qq field is null and the
 * QQ button does nothing.
 */
package com.meltevo.quanquan.myinfo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.meltevo.shouyou.R;
import com.meltevo.shouyou.app.AppContext;
import com.meltevo.shouyou.app.Debug;
import com.tencent.open.wpa.WPA;
import com.tencent.sdk.BaseActivity;

import com.meltevo.shouyou.util.GetData;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class SuggestionsActivity extends BaseActivity {

    /**
     * Written by the fetch thread before it sends message 1, then read on the UI thread by the
     * handler and the QQ button.
     */
    protected String qq;
    protected String phone;
    private Handler handler = new MyHandler(this);
    private TextView tv_qq;
    private TextView tv_phone;
    private WPA mWPA = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        checkTencentInstance();
        setContentView(R.layout.cy_t_myinfo_suggestions);
        tv_qq = (TextView) findViewById(R.id.myinfo_sug_qq);
        tv_phone = (TextView) findViewById(R.id.myinfo_sug_phone);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> map = new TreeMap<String, String>();
                map.put("api", "getkefu");
                String result = GetData.post(map);
                System.out.println("resultkefu:" + result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // Only state 1 is used; optString gives an empty string for a missing qq or
                    // kf_tel key rather than throwing.
                    if (jsonObject.getInt("state") == 1) {
                        JSONObject obj = jsonObject.getJSONObject("data");
                        qq = obj.optString("qq");
                        phone = obj.optString("kf_tel");
                        Message msg = handler.obtainMessage();
                        msg.what = 1;
                        msg.sendToTarget();
                    }
                } catch (Exception e) {
                    // A malformed reply or a missing state or data key is printed here, and both
                    // labels keep their layout text.
                    e.printStackTrace();
                }
            }
        }).start();
        // WPA is built from the QQ token of the shared AppContext.mTencent and used only by the QQ
        // button.
        mWPA = new WPA(this, AppContext.mTencent.getQQToken());
    }

    public void myClick(View v) {
        switch (v.getId()) {
            case R.id.myinfo_sugg_goback:
                finish();
                break;
            case R.id.myinfo_sugg_qq:
                // A null or empty qq, as before the fetch completes or after it fails, makes the
                // button do nothing.
                if (!TextUtils.isEmpty(qq)) {
                    Debug.log("tencent", "QQQ------->" + qq);
                    int ret = mWPA.startWPAConversation(this, qq, "");
                    // A non-zero return from startWPAConversation is shown with its code in a long
                    // toast.
                    if (ret != 0) {
                        Toast.makeText(getApplicationContext(), "打开QQ失败:" + ret, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.myinfo_sugg_weixin:
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://m.app.example/view-306.html"));
                startActivity(intent);
                break;
            case R.id.myinfo_sugg_ll:
                // Dials whatever the phone label shows, not the phone field; ACTION_CALL places
                // the call directly rather than opening the dialer.
                String phoneNum = tv_phone.getText().toString();
                if (!TextUtils.isEmpty(phoneNum)) {
                    Intent intent2 = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNum));
                    startActivity(intent2);
                }
                break;
        }
    }

    static class MyHandler extends Handler {

        WeakReference<Activity> reference;
        SuggestionsActivity activity;

        MyHandler(Activity activity) {
            reference = new WeakReference<Activity>(activity);
        }

        public void handleMessage(android.os.Message msg) {
            activity = (SuggestionsActivity) reference.get();
            switch (msg.what) {
                case 1:
                    // Message what 1 only signals that qq and phone are set; the values are read
                    // from the activity's fields.
                    activity.tv_qq.setText(activity.qq);
                    activity.tv_phone.setText(activity.phone);
                    break;
            }
        }
    }


}
