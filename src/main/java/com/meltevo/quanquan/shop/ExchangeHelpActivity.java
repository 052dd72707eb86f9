/*
 * Shows exchange help as a web page: the "type" string from the launching intent is added as a
 * query parameter to a fixed server address and loaded into the WebView. The back control just
 * closes the screen.
 */
package com.meltevo.quanquan.shop;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

import com.meltevo.shouyou.R;

public class ExchangeHelpActivity extends Activity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, which is why it comes first.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		Intent intent = getIntent();
		String type = intent.getStringExtra("type");
	
		setContentView(R.layout.cy_t_shop_exchangehelp_activity);
		
		WebView web = (WebView) findViewById(R.id.shop_help_web);
		
		
		System.out.println("http://api.shop.example/index.php/Index/duihuan?type="+type);
		web.loadUrl("http://api.shop.example/index.php/Index/duihuan?type="+type);
		
	}

	/***
	 * 点击事件：返回
	 */
	public void myClick(View view){
		finish();
	}

}
