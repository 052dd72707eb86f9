/*
 * Shows the signed-in user's gift cards page by page and copies a card number to the clipboard
 * when its button is tapped. requestResource fetches one page on a worker thread and sends it to
 * MyHandler. MyHandler appends the page to giftList, removes the loading footer and re-enables
 * paging, and onScroll asks for the next page once the bottom is reached. These steps share page,
 * loadFinish and whether the footer is attached. Without a signed-in user the login screen comes
 * first, and onActivityResult starts the first request.
 */
package com.meltevo.quanquan.myinfo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.meltevo.shouyou.R;
import com.meltevo.shouyou.app.AppContext;
import com.meltevo.shouyou.bean.User;
import com.loopj.android.image.SmartImageView;

import com.meltevo.shouyou.util.GetData;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyGiftBagActivity extends Activity implements AbsListView.OnScrollListener{

	private ListView listView;
	private List<Map<String, String>> giftList;
	/**
	 * Created with the activity object, which happens on the main thread, so replies from worker
	 * threads are handled there.
	 */
	private Handler handler= new MyHandler(this);
	private MyAdapter adapter;
	private String card;
	private AppContext mApplication;
	private String username;
	private String sessionid;
	/**
	 * Becomes true only after a page with data arrives; an empty page clears it, which stops
	 * onScroll from asking for more.
	 */
	private boolean loadFinish;
	private int page=1;
	private ClipboardManager clipmanager;
	private View footview;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.cy_t_myinfo_mygiftbag_main);
		mApplication = AppContext.getInstance();
		mApplication.addActivity(this);
		
		User info = mApplication.getInfo();
		if (info != null) {
			username = info.getName();
			sessionid = info.getSessionid();
			// The request starts before the list and adapter are set up below, but its reply runs
			// on the main thread only after onCreate returns, by which time they exist.
			requestResource();
		} else {
			// 跳向登陆界面
			Intent intent = new Intent(this, Login_MainActivity.class);
			startActivityForResult(intent, 1);
		}
		listView = (ListView) findViewById(R.id.myinfo_mygiftbag_listview);
		footview=getLayoutInflater().inflate(R.layout.cy_t_footview, null);
		listView.setOnScrollListener(this);
		// Adding the footer before setAdapter and removing it right after lets the list wrap the
		// adapter for footers; older platform versions only accept a later addFooterView if a
		// footer was present when the adapter was set.
		listView.addFooterView(footview);
		giftList = new ArrayList<Map<String, String>>();
		adapter = new MyAdapter();
		listView.setAdapter(adapter);
		listView.removeFooterView(footview);
		clipmanager=(ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A request still running then calls obtainMessage on null; the exception is caught in
		// requestResource, so no reply is delivered.
		handler = null;
	}

	private void requestResource() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Map<String, String> map = new TreeMap<String, String>();
					map.put("api", "mycard");
					map.put("username", username);
					map.put("sessionid", sessionid);
					// page is read when the thread runs; onScroll increments it before starting
					// the next request, e.g. page 2 after the first reach of the bottom.
					map.put("page", page+"");
					String resultgift = GetData.post(map);
					System.out.println("resultgift:" + resultgift);
					JSONObject jsonObject = new JSONObject(resultgift);
					JSONArray jsonArr = jsonObject.optJSONArray("data");
					int code = jsonObject.getInt("state");
					// A state other than 1 sends no message, so a shown footer stays and
					// loadFinish stays false; parse and network errors end the same way.
					if (code == 1) {
						// A missing or empty data array is reported as message 2, which ends
						// paging.
						if (jsonArr == null || jsonArr.length() == 0) {
							Message message = handler.obtainMessage();
							message.what = 2;
							message.sendToTarget();
						} else {
							List<Map<String, String>> list = new ArrayList<Map<String,String>>();
							for (int i = 0; i < jsonArr.length(); i++) {   
								System.out.println("in for...");
								JSONObject obj = jsonArr.optJSONObject(i);
								String gameName = obj.optString("gamename");
								String giftName = obj.optString("cardname");
								String uri = obj.optString("gameicon");
								String card=obj.optString("card");
								
								// Server field names are mapped to the keys the adapter reads:
								// gameicon becomes imguri and card becomes cardnum.
								Map<String, String> gift= new HashMap<String, String>();
								gift.put("gamename", gameName);
								gift.put("cardname", giftName);
								gift.put("imguri", uri);
								gift.put("cardnum", card);
								list.add(gift);
							}
							Message message = handler.obtainMessage();
							message.what = 1;
							message.obj = list;
							message.sendToTarget();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	public void myClick(View v) {
		switch (v.getId()) {
		case R.id.myinfo_mygift_back:
			this.finish();
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Runs for any request code and result: it only checks whether a user is now signed in.
		User info = mApplication.getInfo();
		if(info!=null){//登录成功
			username=info.getName();
			sessionid=info.getSessionid();
			requestResource();
		}else{
			Toast.makeText(this, "未登录", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
			int lastItemId=listView.getLastVisiblePosition();
			// Loads the next page only when the last row is visible, the previous page brought
			// data and no footer is shown; e.g. 10 gifts with last visible position 9 gives 9 + 1
			// == 10, so page 2 is requested. The footer check keeps later scroll events from
			// starting a second request for the same page.
			if(lastItemId+1==totalItemCount&&totalItemCount>0&&loadFinish&&listView.getFooterViewsCount()==0){
				loadFinish=false;
				listView.addFooterView(footview);
				page++;
				requestResource();
			}
	}
	
	static class MyHandler extends Handler {
		MyGiftBagActivity activity;
		WeakReference<Activity> reference;

		MyHandler(Activity activity) {
			reference = new WeakReference<Activity>(activity);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			activity = (MyGiftBagActivity) reference.get();
			switch (msg.what) {
			case 1:
				// Each page is appended, so rows from earlier pages stay ahead of it.
				activity.giftList.addAll((List<Map<String, String>>) msg.obj);
				activity.adapter.notifyDataSetChanged();
				// Removing the footer and setting loadFinish together re-arm onScroll for the next
				// page.
				if(activity.listView.getFooterViewsCount()>0){
					activity.listView.removeFooterView(activity.footview);
				}
				activity.loadFinish=true;
				break;
			case 2:
				if(activity.listView.getFooterViewsCount()>0){
					activity.listView.removeFooterView(activity.footview);
				}
				activity.loadFinish=false;
				break;
			}
		}
	}
	
	class ViewHolder{
		SmartImageView img;
		TextView tv_gamename;
		TextView tv_cardname;
		Button btn_copy;
	}
	
	private class MyAdapter extends BaseAdapter{
		private LayoutInflater inflater;
		public MyAdapter(){
			inflater=LayoutInflater.from(MyGiftBagActivity.this);
		}
		@Override
		public int getCount() {
			// giftList is null until onCreate creates it, and an empty count is returned then.
			return giftList==null?0:giftList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder=null;
			if(convertView==null){
				convertView=inflater.inflate(R.layout.cy_t_myinfo_mygame_listview_item, null);
				holder=new ViewHolder();
				holder.img=(SmartImageView) convertView.findViewById(R.id.myinfo_mygift_icon);
				holder.tv_gamename=(TextView) convertView.findViewById(R.id.myinfo_mygift_gamename);
				holder.tv_cardname=(TextView) convertView.findViewById(R.id.myinfo_mygift_cardname);
				holder.btn_copy=(Button) convertView.findViewById(R.id.myinfo_mygift_btn);
				convertView.setTag(holder);
			}else{
				holder=(ViewHolder) convertView.getTag();
			}
			holder.img.setImageUrl(giftList.get(position).get("imguri"));
			holder.tv_gamename.setText(giftList.get(position).get("gamename"));
			holder.tv_cardname.setText(giftList.get(position).get("cardname"));
			holder.btn_copy.setOnClickListener(new View.OnClickListener() {
				
				@SuppressLint("NewApi")
				@Override
				public void onClick(View v) {
					// The card number is read from the row's map at click time; the listener is
					// reset on every bind, so position matches the row shown.
					clipmanager.setText(giftList.get(position).get("cardnum"));
					System.out.println("clipmanager:"+giftList.get(position).get("cardnum"));
					Toast.makeText(MyGiftBagActivity.this, getResources().getString(R.string.copy_succ), Toast.LENGTH_SHORT).show();
				}
			});
			return convertView;
		}
		
	}
	
}
