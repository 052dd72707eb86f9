/*
 * Shows the order page for a finished exchange: the username and session id from the intent are
 * joined with "|", encoded by Des.encode, and sent with the order id as query parameters to a
 * server page in a WebView. Both the confirm button and the back key open ShopActivity and close
 * this screen.
 */
package com.meltevo.quanquan.shop;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

import com.meltevo.shouyou.R;
import com.meltevo.shouyou.app.AppContext;

import com.meltevo.shouyou.util.Des;

public class ExchangeSuccessActivity extends Activity{
	private AppContext mApplication;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.cy_t_shop_exchange_success);
		WebView web = (WebView) findViewById(R.id.shop_exchange_succ_web);
		
		 mApplication=AppContext.getInstance();
		 mApplication.addActivity(this);
		 Intent intent = getIntent();
		 String username = intent.getStringExtra("username");
		 String sessionid = intent.getStringExtra("sessionid");
		 String orderid = intent.getStringExtra("orderid");
		 
		 try {
			 String u=Des.encode(username+"|"+sessionid);
			web.loadUrl("https://api.shop.example/index.php/Index/order?ordersn="+orderid+"&u="+u);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void confirm(View v) {
		Intent it = new Intent(this,ShopActivity.class);
		startActivity(it);
		this.finish();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Back returns false after being handled here. Every other key returns true, so it counts
		// as consumed without reaching super.
		boolean flag = true;
		if(keyCode == KeyEvent.KEYCODE_BACK){
			Intent it = new Intent(this,ShopActivity.class);
			startActivity(it);
			this.finish();
			flag = false;
		}
		return flag;
		
	}

}
