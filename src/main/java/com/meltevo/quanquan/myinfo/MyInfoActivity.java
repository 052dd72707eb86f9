/*
 * Shows the signed-in user's account page: the name, a gold balance fetched from the server, and
 * buttons that open related screens. Each time the activity starts, it reads the current user from
 * the shared AppContext. With a user, it starts a background request whose result reaches the UI
 * thread through MyHandler. Without one, it opens the login screen for a result and closes itself
 * if that screen returns no data. The menu key is turned into a bottom popup built in initView,
 * and the popup's key listener closes it again on back or menu.
 */
package com.meltevo.quanquan.myinfo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.meltevo.quanquan.shop.PointUsingRecord;
import com.meltevo.quanquan.shop.ShopActivity;
import com.meltevo.quanquan.sign.Sign_MainActivity;
import com.meltevo.shouyou.BBSActivity;
import com.meltevo.shouyou.R;
import com.meltevo.shouyou.app.AppContext;
import com.meltevo.shouyou.bean.User;
import com.meltevo.shouyou.task.TaskActivity;

import com.meltevo.shouyou.util.GetData;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class MyInfoActivity extends Activity implements View.OnClickListener {

    private TextView tv_point;
    private TextView tv_username;

    /**
     * Shared application object that onCreate registers this activity with and that onStart reads
     * the current User from.
     */
    private AppContext mApplication;
    /**
     * Name and session of the current user, set only in onStart when a user exists; onClick passes
     * them on to the point record screen.
     */
    private String username;
    private String sessionid;
    private boolean fromLogin;
    /**
     * Carries gold results from the worker thread to the UI thread; onDestroy sets it to null.
     */
    private Handler handler = new MyHandler(this);
    private PopupWindow popupWindow;
    private View popupview;
    private TextView qqd;
    private View redDot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.cy_t_my_main_activity);
        mApplication = AppContext.getInstance();
        mApplication.addActivity(this);
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler = null;
    }

    // 获取金币数量并显示
    private void obtainGold(final String username, final String sessionid) {
        // Runs the server call on a new thread and hands the gold value to the handler as message
        // what 1, so only the UI thread writes tv_point.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The TreeMap keeps the request parameters sorted by key: api, sessionid,
                    // username.
                    Map<String, String> map = new TreeMap<String, String>();
                    map.put("api", "getmygold");
                    map.put("username", username);
                    map.put("sessionid", sessionid);
                    String result = GetData.post(map);
                    System.out.println("resultpoint:" + result);
                    JSONObject jsonObject = new JSONObject(result);
                    // Only a state of 1 is used; any other state leaves tv_point showing its
                    // previous text, and a missing data or gold key throws into the catch below.
                    if (jsonObject.getInt("state") == 1) {
                        String point = jsonObject.getJSONObject("data").getString("gold");
                        Message msg = handler.obtainMessage();
                        msg.what = 1;
                        msg.obj = point;
                        msg.sendToTarget();
                    }
                } catch (Exception e) {
                    // Any failure, including a reply that is not JSON, is only printed, so the
                    // screen keeps its old value.
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, not just on creation, so the balance is fetched again each time the
        // page becomes visible.
        User info = mApplication.getInfo();
        System.out.println("info------>" + info);
        if (info != null) {
            System.out.println("info_1------>" + info);
            username = info.getName();
            sessionid = info.getSessionid();
            obtainGold(username, sessionid);
            tv_username.setText(username);
        } else {
            // Without a user, the login screen is opened with request code 2; onActivityResult
            // finishes this activity when that screen comes back with no data intent.
            Intent intent = new Intent(this, Login_MainActivity.class);
            startActivityForResult(intent, 2);
        }
    }

    private void initView() {
        ((Button) findViewById(R.id.myinfo_main_view_record)).setOnClickListener(this);
        qqd = (TextView) findViewById(R.id.qqd);
        qqd.setText(Html.fromHtml("圈圈豆"));
        qqd.setOnClickListener(this);

        tv_point = (TextView) findViewById(R.id.myinfo_main_point);
        tv_username = (TextView) (findViewById(R.id.myinfo_main_account_num));
        findViewById(R.id.myinfo_main_signforpoint_ll).setOnClickListener(this);
        findViewById(R.id.myinfo_main_downforpoint_ll).setOnClickListener(this);
        findViewById(R.id.myinfo_main_mygame_ll).setOnClickListener(this);
        findViewById(R.id.myinfo_main_mygiftbag_ll).setOnClickListener(this);
        findViewById(R.id.myinfo_main_myshop_ll).setOnClickListener(this);
        findViewById(R.id.myinfo_main_myfavorite_ll).setOnClickListener(this);
        findViewById(R.id.myinfo_main_mygiftbag_bbs).setOnClickListener(this);
        findViewById(R.id.myinfo_main_back).setOnClickListener(this);
        findViewById(R.id.myinfo_main_setting).setOnClickListener(this);

        popupview = findViewById(R.id.myinfo_popup_ll);
        // The popup content is inflated once here and reused; onMenuOpened shows it full width at
        // the bottom of popupview.
        final View content = getLayoutInflater().inflate(R.layout.cy_t_popupwindow_menu, null);
        popupWindow = new PopupWindow(content, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        popupWindow.setAnimationStyle(R.style.menu_anim);
        popupWindow.setOutsideTouchable(true);
        content.setFocusableInTouchMode(true); // 这一步很重要。让view能获取到焦点
        content.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Returns true, consuming the key, for every key except back or menu while the
                // popup is showing; in that case the popup loses focus and closes, and false
                // leaves the key unconsumed.
                boolean b = true;
                if ((keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) && popupWindow.isShowing()) {
                    popupWindow.setFocusable(false);
                    popupWindow.dismiss();
                    b = false;
                }
                return b;
            }
        });
    }

    /**
     * Handles the popup's menu button by calling exit on the application object; other ids are
     * ignored.
     */
    public void myClick(View v) {
        switch (v.getId()) {
            case R.id.myinfo_menu_btn:
                mApplication.exit();
                break;
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.myinfo_main_back:
                finish();
                break;
            case R.id.myinfo_main_setting:
                intent.setClass(this, SettingActivity.class);
                startActivity(intent);
                break;
            // bbs
            case R.id.qqd:
                intent.setClass(this, BBSActivity.class);
                intent.putExtra("url", "http://bbs.app.example/forum.php?mod=viewthread&tid=618");
                startActivity(intent);
                break;
            case R.id.myinfo_main_view_record:
                intent.setClass(this, PointUsingRecord.class);
                // Passes the credentials from the last onStart; they are still null if no user has
                // been found yet.
                intent.putExtra("username", username);
                intent.putExtra("sessionid", sessionid);
                startActivity(intent);
                break;
            case R.id.myinfo_main_signforpoint_ll:
                intent.setClass(this, Sign_MainActivity.class);
                startActivity(intent);
                break;
            case R.id.myinfo_main_downforpoint_ll:
                intent.setClass(this, TaskActivity.class);
                startActivity(intent);
                break;
            case R.id.myinfo_main_mygame_ll:
                intent.setClass(this, MyGameActivity.class);
                startActivity(intent);
                break;
            case R.id.myinfo_main_mygiftbag_ll:
                intent.setClass(this, MyGiftBagActivity.class);
                startActivity(intent);
                break;
            case R.id.myinfo_main_myshop_ll:
                intent.setClass(this, ShopActivity.class);
                startActivity(intent);
                break;
            case R.id.myinfo_main_myfavorite_ll:
                intent.setClass(this, MyFavoriteActivity.class);
                startActivity(intent);
                break;
            case R.id.myinfo_main_mygiftbag_bbs:
                // The forum entry opens BBSActivity without a url extra, unlike the qqd label,
                // which passes a thread link.
                intent.setClass(this, BBSActivity.class);
                startActivity(intent);
                break;

            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null data intent is taken as login not completed, so the page closes; any returned
        // intent keeps it open, whatever its request or result code.
        if (data == null) {
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Adding an item keeps the options menu non-empty, so opening it reaches onMenuOpened,
        // where the custom popup is shown instead.
        menu.add("menu");
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // Focus is given first so the popup's key listener can receive back and menu; returning
        // false stops the system menu panel from opening.
        popupWindow.setFocusable(true);
        popupWindow.showAtLocation(popupview, Gravity.BOTTOM, 0, 0);
        return false;
    }

    /**
     * Static, with a weak reference, so a pending message does not keep a finished activity from
     * being collected.
     */
    static class MyHandler extends Handler {

        WeakReference<Activity> reference;
        MyInfoActivity activity;

        MyHandler(Activity activity) {
            reference = new WeakReference<Activity>(activity);
        }

        public void handleMessage(android.os.Message msg) {
            activity = (MyInfoActivity) reference.get();
            switch (msg.what) {
                // Message what 1 carries the gold value from obtainGold as its obj.
                case 1:
                    activity.tv_point.setText(msg.obj.toString());
                    break;
            }
        }
    }

}
