/*
 * Shows the user's points-usage record in a WebView. The username and session id from the starting
 * intent are joined as "name|session", passed through Des.encode, and sent as the u query
 * parameter. A progress bar tracks the page load and hides once it reaches 100.
 */
package com.meltevo.quanquan.shop;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.meltevo.shouyou.R;

import com.meltevo.shouyou.util.Des;

/**
 * 积分使用记录
 */
public class PointUsingRecord extends Activity implements OnClickListener{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.cy_t_shop_point_use_record_activity);
		findViewById(R.id.myinfo_viewrecord_back).setOnClickListener(this);
		WebView web = (WebView) findViewById(R.id.myinfo_viewrecord_web);
		Intent it = getIntent();
		String username = it.getStringExtra("username");
		String sessionid = it.getStringExtra("sessionid");
		try {
			// A missing extra is concatenated as the text "null", so a null name gives "null|"
			// followed by the session id.
			String u = Des.encode(username+"|"+sessionid);
			final ProgressBar progressBar = (ProgressBar) findViewById(R.id.webProgressBar);
			// The local class captures progressBar, which is why that variable is final.
			class MyWebClient extends WebChromeClient{
				@Override
				public void onProgressChanged(WebView view, int newProgress) {
					progressBar.setProgress(newProgress);
					if (newProgress == 100) {
						progressBar.setVisibility(View.GONE);
					}
					super.onProgressChanged(view, newProgress);
				}
			}
			web.setWebChromeClient(new MyWebClient());
			web.loadUrl("https://api.points.example/index.php/Index/mygoldrecord?u="+u);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.myinfo_viewrecord_back:
			finish();
			break;
		}
	}

}
