/*
 * Shows a web page in a WebView under a custom action bar whose button closes the activity. The
 * page loads with JavaScript enabled, and a progress bar follows the load until it hides at 100.
 * Links the page follows open in BBSActivity instead of in this WebView.
 */
package com.meltevo.shouyou;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.meltevo.shouyou.app.AppContext;
import com.meltevo.shouyou.app.Debug;

public class NewGameWebViewActivity extends ActionBarActivity {
	private static final String TAG = "NewGameWebViewActivity";
	private ActionBar actionBar;
	
	public void linhaoBtn(View v){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(getLayoutInflater().inflate(R.layout.sy_a_dialog, null));
		
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sy_a_webview_simple);

		actionBar = getSupportActionBar();
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.sy_a_line_bottom_orange));
		actionBar.setCustomView(R.layout.sy_a_actionbar_webview_1);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		
		ImageView backBtn = (ImageView) actionBar.getCustomView().findViewById(R.id.actionBarBtn);
		backBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				NewGameWebViewActivity.this.finish();
			}
		});

        final WebView webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true); //启用js
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);//设置js可以直接打开窗口，如window.open()，默认为false  
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.webProgressBar);

		// Hides the bar only when progress reaches exactly 100. A load that stops earlier leaves
		// it visible at its last value.
		class MyWebChromeClient extends WebChromeClient {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				progressBar.setProgress(newProgress);
				if (newProgress == 100) {
					progressBar.setVisibility(View.GONE);
				}
				super.onProgressChanged(view, newProgress);
			}
		}
		webView.setWebChromeClient(new MyWebChromeClient());

		// Logs each address through Debug.log, then hands it to BBSActivity under the url extra.
		// Returning true stops the WebView from loading the link itself, so it stays on its first
		// page. The intent is built from the application context but started from this activity.
		class MyWebClient extends WebViewClient {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Debug.log(TAG, "url--->" + url);
				Intent intent = new Intent(AppContext.getInstance(),BBSActivity.class);
				intent.putExtra("url", url);
				startActivity(intent);
				return true;
			}
		}
		webView.setWebViewClient(new MyWebClient());

		// Only this page loads inside the WebView; MyWebClient sends later navigation to
		// BBSActivity.
		webView.loadUrl("http://api.gameportal.example/index.php/Index/actlist");
	}
}
