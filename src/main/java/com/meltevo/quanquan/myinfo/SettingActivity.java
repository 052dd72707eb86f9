/*
 * Settings menu whose buttons go back, switch account, complete the profile, manage packages,
 * contact support or log out, all dispatched by view id in myClick. Switching account opens the
 * login screen for a result. A result code of 100 reopens the account page with the returned
 * intent and closes settings.
 */
package com.meltevo.quanquan.myinfo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.meltevo.shouyou.MainActivity;
import com.meltevo.shouyou.R;
import com.meltevo.shouyou.app.AppContext;

public class SettingActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.cy_t_setting_activity);
    }

    public void myClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.myinfo_setting_goback:
                finish();
                break;
            case R.id.myinfo_setting_change_account:
                intent.setClass(this, Login_MainActivity.class);
                // Request code 3; onActivityResult checks only the result code.
                startActivityForResult(intent, 3);
                break;
            case R.id.myinfo_setting_modify_password: // 完善資料
                intent.setClass(this, CompleteInfoActivity.class);
                startActivity(intent);
                finish();
                break;
            case R.id.myinfo_setting_apk:
                intent.setClass(this, ApkManagerActivity.class);
                startActivity(intent);
                break;
            case R.id.myinfo_setting_contact:
                intent.setClass(this, SuggestionsActivity.class);
                startActivity(intent);
                break;
            case R.id.myinfo_setting_exit:
                // Logs out of AppContext before going to the main screen; finish removes settings
                // from the stack.
                AppContext.getInstance().Logout();
                intent.setClass(this, MainActivity.class);
                startActivity(intent);
                finish();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 100) {
            System.out.println("in seeting change account...");
            // A missing intent is replaced so the account page can still be started; a returned
            // intent is reused along with its extras.
            if (data == null) {
                data = new Intent();
            }
            data.setClass(this, MyInfoActivity.class);
            startActivity(data);
            finish();
        }
    }

}
