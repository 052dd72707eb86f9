/*
 * Hosts the favorites screen: it registers with AppContext, adds a MyFavoriteFragment to the
 * content container on first creation only, and closes when the back view is clicked.
 */
package com.meltevo.quanquan.myinfo;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;

import com.meltevo.shouyou.R;
import com.meltevo.shouyou.app.AppContext;

/**
 * 我的收藏界面
 */
public class MyFavoriteActivity extends FragmentActivity {

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.cy_t_myinfo_myfavorite_main);
		AppContext.getInstance().addActivity(this);
		// A recreated activity gets its fragment back from the saved state.
		if (savedInstanceState == null) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.add(R.id.myfavorite_content, new MyFavoriteFragment());
			ft.commit();
		}
	}

	/**
	 * Views other than the back view are ignored.
	 */
	public void myClick(View v) {
		if (v.getId() == R.id.myinfo_myfavorite_back)
			finish();
	}
}
