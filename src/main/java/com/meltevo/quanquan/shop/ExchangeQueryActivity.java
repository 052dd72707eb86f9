/*
 * Shows one shop item's exchange details, lets the user pick a quantity and a delivery address,
 * and submits the trade. onCreate starts a background request for "goodsinfo"; the worker threads
 * store results in fields and then post a message code to MyHandler, which copies those fields
 * into views on the main thread. When the item's exchange flag is "1", the address area is shown
 * and, unless an address came in the intent, loadAddrInfo fetches the default one. The plus and
 * minus buttons recompute the total as quantity times integer price. commit posts a "trade"
 * request and either opens ExchangeSuccessActivity or shows the server's message.
 */
package com.meltevo.quanquan.shop;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.meltevo.shouyou.R;
import com.meltevo.shouyou.app.AppContext;
import com.meltevo.shouyou.bean.User;
import com.loopj.android.image.SmartImageView;

import com.meltevo.shouyou.util.GetData;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * 积分商城：兑换详情Activity
 *
 */
public class ExchangeQueryActivity extends Activity implements View.OnClickListener{
	private SmartImageView smallIcon;
	private TextView goodsname, goodsprice, tv_heji, tv_total, tv_receiName,
			tv_phone, tv_addr,tv_num;
	/**
	 * Quantity starts at 1, and the minus branch never takes it below 1.
	 */
	private int purchase_num = 1;
	private LinearLayout ll_addr;
	private LinearLayout ll_addr_info;
	private Button btn_addr;
	private AppContext mApplication;
	private String username;
	private String sessionid;
	private TextView tv_purchase_num;
	
	/**
	 * Goods fields written by the goodsinfo thread before it posts REFRESH_ICON_ADDR or FRAME_*.
	 * price must parse as an integer for the quantity totals in onClick.
	 */
	protected String price;
	protected String name;
	protected String exchange;
	protected String smallIconUrl;
	
	/**
	 * Message codes the worker threads send through sendMessage; each one selects a branch in
	 * MyHandler.handleMessage.
	 */
	private static final int REFRESH_ICON_ADDR=1;
	
	private static final int SHOW_NEWPLACE_BTN=2;
	
	private static final int PUT_ADDR=3;
	
	private static final int  FRAME_GONE=4;
	
	private static final int FRAME_VISIBLE=5;
	
	private static final int EXCHANGE_FAILED=6;
	/**
	 * Set to null in onDestroy, so results from threads that finish later are dropped by
	 * sendMessage.
	 */
	private Handler handler=new MyHandler(this);
	
	/**
	 * Static, so it outlives this instance: when the intent has no "gid", the id from an earlier
	 * instance is used. The goodsinfo reply then overwrites it with the server's gid.
	 */
	private static String goodsid;
	
	/**
	 * Default-address fields filled by loadAddrInfo before PUT_ADDR. addrid is also replaced in
	 * onActivityResult and is sent as "aid" by commit.
	 */
	protected String receiverName;
	protected String addrid;
	protected String phone;
	protected String province;
	protected String urban;
	protected String distr;
	protected String detail;
	/**
	 * Address area, hidden when the item's exchange flag isn't "1".
	 */
	private View framelayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		Intent it=getIntent();
		String id=it.getStringExtra("gid");
		// Only a present "gid" replaces the static id.
		if (id!=null) {
			goodsid=it.getStringExtra("gid");
		}
		System.out.println("goodsid:"+goodsid);
		setContentView(R.layout.cy_t_shop_exchange_query_activity);
		
		mApplication=AppContext.getInstance();
		mApplication.addActivity(this);
		User info =mApplication.getInfo();
		// With no logged-in user, username and sessionid stay null and are sent as null request
		// values.
		if (info!=null) {
			username=info.getName();
			sessionid=info.getSessionid();
		}
		
				ll_addr_info = (LinearLayout) findViewById(R.id.shop_query_receive_info_ll); //收货
				ll_addr_info.setOnClickListener(this);
		smallIcon = (SmartImageView) findViewById(R.id.shop_exchange_query_preview);
		goodsname = (TextView) findViewById(R.id.shop_exchange_query_title);
		goodsprice = (TextView) findViewById(R.id.shop_exchange_query_price);
		ll_addr = (LinearLayout) findViewById(R.id.shop_new_addr_if_none_ll);
		btn_addr = (Button) findViewById(R.id.shop_new_addr_if_none_btn);
		tv_receiName = (TextView) findViewById(R.id.shop_query_exchange_receiver_name);
		tv_phone = (TextView) findViewById(R.id.shop_query_exchange_phone);
		tv_addr = (TextView) findViewById(R.id.shop_query_exchange_addr);
		tv_heji = (TextView) findViewById(R.id.shop_exchange_query_total_count);
		tv_total = (TextView) findViewById(R.id.shop_exchange_query_total_bottom);
		tv_num=(TextView) findViewById(R.id.shop_exchange_query_goods_num);
		findViewById(R.id.shop_point_query_minus).setOnClickListener(this);
		findViewById(R.id.shop_point_query_plus).setOnClickListener(this);
		tv_purchase_num=(TextView) findViewById(R.id.shop_point_query_purchase_num);
		findViewById(R.id.shop_exchange_query_queren).setOnClickListener(this);
		findViewById(R.id.shop_exchange_query_back).setOnClickListener(this);
		framelayout = findViewById(R.id.shop_query_addr_framelayout);
		
		String intent_name = it.getStringExtra("name");
		String intent_phone = it.getStringExtra("phone");
		String intent_addr = it.getStringExtra("addr");
		System.out.println("namein_exchang:"+intent_name);
		// An address handed over in the intent is shown directly, and the default-address lookup
		// below is then skipped.
		if(intent_name!=null){
			
			System.out.println("intent_name:"+intent_addr);
			tv_receiName.setText(intent_name);
			tv_phone.setText(intent_phone);
			tv_addr.setText(intent_addr);
		}
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				Map<String, String> map=new TreeMap<String, String>();
				// "api" selects the server call; the other entries are its parameters.
				map.put("api", "goodsinfo");
				map.put("id", goodsid);
				String result=GetData.post(map);
				System.out.println("resultgoods:"+result);
				
				try {
					JSONObject jsonObject=new JSONObject(result);
					// Any state other than 1, or a parse or network exception, leaves the views
					// with their layout defaults.
					if (jsonObject.getInt("state")==1) {
						
						 JSONObject obj = jsonObject.getJSONObject("data");
						 name = obj.getString("goodsname");
						 smallIconUrl=obj.getString("listimage");
						 price=obj.getString("price");
						 goodsid=obj.getString("gid");
						 exchange=obj.getString("exchange");
						 sendMessage(REFRESH_ICON_ADDR, null);
						 // Both branches set the totals to the single-unit price. Only exchange
						 // "1" shows the address frame and needs an address.
						 if (!"1".equals(exchange)) {
							 
							sendMessage(FRAME_GONE, null);
						}else {
							sendMessage(FRAME_VISIBLE, null);
							if (intent_name==null) {
								loadAddrInfo();
								 System.out.println("loadAddrInfo...");	
							}
						}
							
					}
					
				} catch (Exception e) {
				e.printStackTrace();
				}
			}
		}).start();
		

	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler=null;
	}
	
	/**
	 * Fetches the user's default address on its own thread. A data object leads to PUT_ADDR, no
	 * data object leads to SHOW_NEWPLACE_BTN, and exceptions are swallowed without any message.
	 */
	public void loadAddrInfo() {
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				Map<String, String> map=new TreeMap<String, String>();
				map.put("api", "useraddress");
				map.put("username",username);
				map.put("sessionid",sessionid);
				// 默认地址单条获取 single=1
				map.put("single", "1");
				String result=GetData.post(map);
				System.out.println("resultaddr:"+result);
				try {
					JSONObject jsonObject=new JSONObject(result);
					if (jsonObject.getInt("state")==1) {
						// optJSONObject returns null when "data" is missing or isn't an object,
						// which selects the "add new address" branch.
						JSONObject obj = jsonObject.optJSONObject("data");
						  if(obj!=null){
						     receiverName = obj.getString("consignee");
							 phone = obj.getString("mobile");
							 province = obj.getString("province");
							 urban = obj.getString("city");
							 distr = obj.getString("region");
							 detail = obj.getString("street");
							 addrid = obj.getString("id");
							 sendMessage(PUT_ADDR, null);
						    }else {
						    	sendMessage(SHOW_NEWPLACE_BTN, null);
							}
						
					}
					
				} catch (Exception e) {
				}
			}
		}).start();
	}
	/**
	 * Submits the trade on a background thread. The amount is read from the quantity text view,
	 * which onClick keeps equal to purchase_num.
	 */
	public void commit() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Map<String, String> map=new TreeMap<String, String>();
				map.put("api", "trade");
				map.put("username",username);
				map.put("sessionid",sessionid);
				map.put("gid",goodsid);
				map.put("amount",tv_purchase_num.getText().toString());
				map.put("exchange", exchange);
				// The address id is only sent for items whose exchange flag is "1".
				if ("1".equals(exchange)) {
					map.put("aid", addrid);				
				}
				String result=GetData.post(map);
				System.out.println("resultcommit:"+result);
				try {
					JSONObject jsonObject=new JSONObject(result);
					if (jsonObject.getInt("state")==1) {
						JSONObject object = jsonObject.getJSONObject("data");
						String orderid = object.optString("orderid");
						// On success, the credentials and order id are passed on, and finish
						// removes this screen from the back stack.
						Intent intent=new Intent(ExchangeQueryActivity.this,ExchangeSuccessActivity.class);
						intent.putExtra("username", username);
						intent.putExtra("sessionid", sessionid);
						intent.putExtra("orderid", orderid);
						startActivity(intent);
						finish();
					}else{
						// The server's "msg" text becomes the toast shown by EXCHANGE_FAILED.
						sendMessage(EXCHANGE_FAILED,jsonObject.getString("msg"));
						
					}
					
				} catch (Exception e) {
				e.printStackTrace();
				}
			}
		}).start();
	}
	
/**
 * Posts a code and payload to the UI handler from any thread. The field is read once into a local,
 * so a concurrent onDestroy that nulls it can't slip in between the check and the use.
 */
public void sendMessage(int what, Object obj) {
		Handler h = handler;
		// 界面已销毁时不再发送
		if (h == null) {
			return;
		}
		// 需要先从Message对象池中获得空对象，然后添加数据
    	Message msg = h.obtainMessage();  
		msg.what = what;
		msg.obj = obj;
		msg.sendToTarget();
	}

	/**
	 * Holds the activity only weakly, so queued messages don't keep a destroyed screen alive. Each
	 * message re-reads the reference and is dropped if the activity is gone.
	 */
	static class MyHandler extends Handler{
		WeakReference<Activity> reference;
		ExchangeQueryActivity activity;
		
		MyHandler(Activity activity){
			reference = new WeakReference<Activity>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			activity = (ExchangeQueryActivity) reference.get();
			if (activity == null) {
				return;
			}
			switch (msg.what) {
			case REFRESH_ICON_ADDR:
				activity.smallIcon.setImageUrl(activity.smallIconUrl);
				activity.goodsname.setText(activity.name);
				activity.goodsprice.setText(activity.price);
				break;
			case SHOW_NEWPLACE_BTN:
				activity.ll_addr.setVisibility(View.VISIBLE);
				// The button opens NewPlaceOfDeliActivity and closes this screen instead of
				// waiting for a result.
				activity.btn_addr.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent it=new Intent(activity,NewPlaceOfDeliActivity.class);
						activity.startActivity(it);
						activity.finish();
					}
				});
				break;
			case PUT_ADDR:
				activity.tv_receiName.setText(activity.receiverName);
				activity.tv_phone.setText(activity.phone);
				// The parts are joined with no separators, e.g. province, city, region and street
				// run together.
				activity.tv_addr.setText(activity.province+activity.urban+activity.distr+activity.detail);
				
				break;
			case FRAME_GONE:
				activity.framelayout.setVisibility(View.GONE);
				activity.tv_heji.setText(activity.price);
		        activity.tv_total.setText(activity.price);
				break;
			case FRAME_VISIBLE:
				activity.framelayout.setVisibility(View.VISIBLE);
				activity.tv_heji.setText(activity.price);
		        activity.tv_total.setText(activity.price);
				break;
			case EXCHANGE_FAILED:
				Toast.makeText(activity, msg.obj.toString(), Toast.LENGTH_SHORT).show();;
				break;
			
			default:
				break;
			}
			
		}
		
	}
	
	/**添加、修改收货地址、
	 * 确认兑换、
	 * 兑换数量的+，-
	 */
	@Override
	public void onClick(View v) {
		// Dispatches by view id. The plus, minus and confirm buttons and the address row were
		// registered in onCreate.
		switch(v.getId()){
		case R.id.shop_exchange_query_back:
			finish();
			break;
		case R.id.shop_query_receive_info_ll:
			Intent intent = new Intent();
			System.out.println("onclikaddr...");
			intent.setClass(this, PlaceOfDeliveryActivity.class);
			// Request code 110. onActivityResult only checks the result code 11, not this request
			// code.
			startActivityForResult(intent, 110);
			break;
		case R.id.shop_point_query_plus:
			// Until the goods info has brought the price, the quantity stays as it is.
			if (price == null) {
				break;
			}
			tv_purchase_num.setText(""+(++purchase_num));
			tv_num.setText(String.valueOf(purchase_num));
			// Example: with price "50" and quantity going from 1 to 2, both total views show 100.
			int cash = purchase_num * Integer.parseInt(price);
		    tv_heji.setText(String.valueOf(cash));
		    tv_total.setText(String.valueOf(cash));
			break;
		case R.id.shop_point_query_minus:
			 // At quantity 1 the text is rewritten to "1" and the totals stay as they are.
			 if(purchase_num<=1){
				 tv_purchase_num.setText("1");
				 break;
			 }
			
			 tv_purchase_num.setText(""+(--purchase_num));
			 tv_num.setText(String.valueOf(purchase_num));
			 // Example: with price "50" and quantity going from 3 to 2, both totals become 100.
			 int cash1 = purchase_num*Integer.parseInt(price);
			 tv_heji.setText(String.valueOf(cash1));
			 tv_total.setText(String.valueOf(cash1));
			break;
		case R.id.shop_exchange_query_queren:
		    commit();
			break;
		}
		
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		 super.onActivityResult(requestCode, resultCode, data);  
		 System.out.println("resultCode:"+resultCode);
		 // Result code 11 carries the chosen address in the extras. Its "aid" replaces addrid,
		 // which the next commit sends.
		 if(resultCode==11) {
	            System.out.println("onactivityresult:"+data.getExtras().getString("name"));
				tv_receiName.setText(data.getExtras().getString("name"));
				tv_phone.setText(data.getExtras().getString("phone"));
				tv_addr.setText(data.getExtras().getString("addr"));
				addrid = data.getExtras().getString("aid");
			}
	}

}
