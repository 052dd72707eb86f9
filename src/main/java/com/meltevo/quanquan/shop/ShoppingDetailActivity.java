/*
 * Shows one product's detail page in a WebView, loaded by the gid extra from the starting intent,
 * and offers going back, adding the product to favorites and opening ExchangeQueryActivity. The
 * favorite request runs on a worker thread, and its outcome comes back through sendMessage to
 * MyHandler, which shows it as a toast on the main thread.
 */
package com.meltevo.quanquan.shop;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.meltevo.shouyou.R;
import com.meltevo.shouyou.app.AppContext;
import com.meltevo.shouyou.bean.User;

import com.meltevo.shouyou.util.GetData;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * 商品详情
 *
 */
public class ShoppingDetailActivity extends Activity implements View.OnClickListener {

	private WebView webview;
	private Intent it;
	private String id;
	private String username;
	private String sessionid;
	
	private AppContext mApplication;

	// 收藏
	private LinearLayout collect;
	
	public static final int TOAST=1;	//信息提示 
	
	public static final int COLLECT_FAILLED=2;	//信息提示	
	
	private Handler handler=new MyHandler(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires requestWindowFeature before setContentView and throws otherwise.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.cy_t_shopping_detail);
		
		mApplication=AppContext.getInstance();
		mApplication.addActivity(this);

		User aUser=mApplication.getInfo();
		// Without a logged-in user, username and sessionid stay null and the favorite request is
		// sent with them as null.
		if (aUser!=null) {
			username=aUser.getName();
			sessionid=aUser.getSessionid();
		}
		
		findViewById(R.id.shop_detail_want_exchange).setOnClickListener(this);
		collect = (LinearLayout) findViewById(R.id.shop_detail_favorite_ll);
		collect.setOnClickListener(this);
		
		it=getIntent();
		id=it.getStringExtra("gid");
		webview=(WebView)findViewById(R.id.shop_detail_webview);
		final ProgressBar progressBar=(ProgressBar)findViewById(R.id.webProgressBar);
		class MyWebClient extends WebChromeClient{

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				progressBar.setProgress(newProgress);
				// Hides the progress bar once the page reports full progress.
				if (newProgress==100) {
					progressBar.setVisibility(View.GONE);
				}
				super.onProgressChanged(view, newProgress);
			}
			
		}
		webview.setWebChromeClient(new MyWebClient());
		webview.loadUrl("http://api.shop.example/index.php/Index/goodsinfo/gid/"+id);
		
		findViewById(R.id.shop_detail_goback).setOnClickListener(this);
	}

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler=null;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.shop_detail_goback:
			finish();
			break;
		case R.id.shop_detail_favorite_ll:
			addToFavorite();
			break;
		case R.id.shop_detail_want_exchange:
			// Reuses the starting intent, so its extras, including gid, go along to
			// ExchangeQueryActivity.
			it.setClass(ShoppingDetailActivity.this, ExchangeQueryActivity.class);
			startActivity(it);
			break;
		default:
			break;
		}
	}

	
	/**
	 * 添加收藏
	 */
	private void addToFavorite(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				Map<String, String> params = new TreeMap<String, String>();
				String result=null;
				try{
					params.put("api", "collect");
					params.put("username",  username);
					params.put("sessionid", sessionid);
					params.put("rid", id);
					params.put("type", "2");
					result=GetData.post(params);
					System.out.println("resultCollect:"+result);
					JSONObject jsonObject = new JSONObject(result);
					// optInt gives 0 when state is missing, so a missing state counts as failure;
					// optString gives a string rather than null, so msg.obj is never null in the
					// COLLECT_FAILLED case.
					int code = jsonObject.optInt("state");
					String message = jsonObject.optString("msg");
					if(code==1){
						sendMessage(TOAST, null);
					}else{
						sendMessage(COLLECT_FAILLED, message);
					}
				}catch(Exception e){
					// Network or JSON errors are only printed; the user sees no toast for them.
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	
	/**
	 * 向handler里发送消息
	 */
	public void sendMessage(int what, Object obj) {
		// Copied to a local so that onDestroy nulling the field between the check and its use has
		// no effect on this call.
		Handler currentHandler = handler;
		// 页面已销毁时不再发送
		if (currentHandler == null) {
			return;
		}
		// 把message对象分配给msg
		Message msg = currentHandler.obtainMessage();

		msg.what = what;

		msg.obj = obj;
		// 发送消息
		msg.sendToTarget();
	}
	
	
	static class MyHandler extends Handler{
		/**
		 * The weak reference lets a destroyed activity be collected while a message is queued;
		 * messages for it are then ignored.
		 */
		WeakReference<Activity> reference;
		
		ShoppingDetailActivity activity;
		
		MyHandler(Activity activity){
			reference=new WeakReference<Activity>(activity);
		}
		public void handleMessage(android.os.Message msg) {
			activity=(ShoppingDetailActivity) reference.get();
			if (activity!=null) {
				switch (msg.what) {
				case TOAST:
					Toast.makeText(activity, activity.getResources().getString(R.string.collect_succ), Toast.LENGTH_SHORT).show();
					break;
				case COLLECT_FAILLED:
					Toast.makeText(activity, msg.obj.toString(), Toast.LENGTH_SHORT).show();
					break;

				default:
					break;
				}
			}
		};
	}
}
