/*
 * Shows a forum page inside a WebView with back, forward, reload and bookmark buttons. The page is
 * a fixed default address unless the launching intent carries a "url" extra. The chrome client
 * drives the progress bar and keeps the bookmark button unclickable until a page finishes. The
 * view client keeps followed links inside this WebView. A bookmark stores the current title and
 * address through BBSMarkDao.
 */
package com.meltevo.shouyou;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.meltevo.shouyou.app.Debug;
import com.meltevo.shouyou.bean.BBSMark;
import com.meltevo.shouyou.util.BBSMarkDao;

public class BBSActivity extends ActionBarActivity implements View.OnClickListener{
	private WebView webView;
	private ImageView back;
	private ImageView foreword;
	private ImageView reload;
	private ImageView mark;
	private ProgressBar progressBar;
	/**
	 * Default start page, replaced in onCreate when the intent supplies a "url" extra.
	 */
	private String url = "http://bbs.forum.example/";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sy_a_activity_bbs);
		
		//初始化顶部
		ActionBar actionBar = getSupportActionBar();
		actionBar.setLogo(R.drawable.sy_a_bbs_logo);
		actionBar.setDisplayShowTitleEnabled(false);
		
		
		
		String intentUrl = getIntent().getStringExtra("url");
		// Without the extra, the default address stays.
		if(intentUrl!=null){
			url = intentUrl;
		}
		
		init();
	}
	
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	private void init() {
		progressBar = (ProgressBar)findViewById(R.id.progressBar);
		webView = (WebView)findViewById(R.id.webView);
		back = (ImageView)findViewById(R.id.backword);
		foreword = (ImageView)findViewById(R.id.foreword);
		reload = (ImageView)findViewById(R.id.reload);
		mark = (ImageView)findViewById(R.id.mark);
		
		//给按钮设置监听器
		back.setOnClickListener(this);
		foreword.setOnClickListener(this);
		reload.setOnClickListener(this);
		mark.setOnClickListener(this);
		
		
		//设置webview的相关属性
		webView.setBackgroundResource(R.drawable.icon_l);
		// Both clients must be set before loadUrl so that the first page already reports progress
		// and stays in this view.
		webView.setWebViewClient(new BBSWebViewClient());
		webView.setWebChromeClient(new BBSWebChromeClient());
		webView.getSettings().setJavaScriptEnabled(true);
		// setDisplayZoomControls needs a newer API level than the minimum, which is why init
		// carries the NewApi suppression.
		webView.getSettings().setDisplayZoomControls(true);
		
		Debug.log("WebUrl", "url-------->"+url);
		webView.loadUrl(url);
	}
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backword:
			webView.goBack();
			break;
		case R.id.foreword:
			webView.goForward();
			break;
		case R.id.reload:
			webView.reload();
			break;
		case R.id.mark:
			String title = webView.getTitle();
			String pageUrl = webView.getUrl();
			// The page title serves as both the bookmark's title and its content.
			String content = webView.getTitle();
			BBSMark bookmark = new BBSMark(title, pageUrl, content);
			BBSMarkDao.saveMark(bookmark);
			Toast.makeText(this, "书签保存成功", Toast.LENGTH_SHORT).show();
			break;
		}
		
	}
	
	class BBSWebChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			progressBar.setProgress(newProgress);
			// While a page loads, the bookmark button is disabled so a half-loaded page's title
			// and address are not saved.
			if (newProgress < 100) {
				progressBar.setVisibility(View.VISIBLE);
				mark.setClickable(false);
			}
			if (newProgress == 100) {
				progressBar.setVisibility(View.GONE);
				mark.setClickable(true);
			}
			// The base call runs after the bar and button are updated.
			super.onProgressChanged(view, newProgress);
		}
	}
	
	class BBSWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loading the link here and returning true keeps navigation in this WebView instead of
			// handing the link to another app.
			view.loadUrl(url);
			return true;
		}
	}
}
