/*
 * Shows the user's saved delivery addresses and lets them pick one for the caller or choose one to
 * edit. Each onStart runs requestObtainAddr, which posts the username and session id to the
 * useraddress API on a background thread and parses the reply into AddressInfoActivity entries. It
 * hands the list to MyHandler through sendMessage. On the main thread MyHandler refills the shared
 * addrInfo list, which both MyAdapter (main list) and DialogAdapter (edit dialog list) read. One
 * onItemClick serves both lists and tells them apart by the parent view.
 */
package com.meltevo.quanquan.shop;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.meltevo.shouyou.R;
import com.meltevo.shouyou.app.AppContext;
import com.meltevo.shouyou.bean.User;

import com.meltevo.shouyou.util.GetData;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlaceOfDeliveryActivity extends Activity implements
		OnClickListener, OnItemClickListener {

	private ListView listView;
	/**
	 * Built while the activity is constructed on the main thread, so messages run on the main
	 * looper.
	 */
	private MyHandler handler = new MyHandler(this);
	private String username;
	/**
	 * Both stay null when AppContext has no user, and the null values are then sent in the request
	 * map.
	 */
	private String sessionid;
	private TextView tv_mana_addr;
	private AppContext mApplication;
	private static final int SHOW_ADDR_ITEM = 1;
	/**
	 * The one list both adapters read. It is created once in onCreate and afterwards only cleared
	 * and refilled in place, never reassigned.
	 */
	private List<AddressInfoActivity> addrInfo;
	private MyAdapter adapter;
	private LayoutInflater inflater;
	private AlertDialog editDialog;
	private DialogAdapter dialogAdapter;
	private ListView diaList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.cy_t_shop_placeofdelivery_activity);
		mApplication = AppContext.getInstance();
		mApplication.addActivity(this);
		User info = mApplication.getInfo();
		if (info != null) {
			username = info.getName();
			sessionid = info.getSessionid();
		}
		// Created before the adapter is attached, so the first layout pass sees an empty list.
		addrInfo = new ArrayList<AddressInfoActivity>();
		findViewById(R.id.shop_place_newaddr).setOnClickListener(this);
		findViewById(R.id.shop_place_edit).setOnClickListener(this);
		findViewById(R.id.shop_placeofdeli_btn).setOnClickListener(this);		
		inflater = getLayoutInflater();
		listView = (ListView) findViewById(R.id.shop_place_addr_info);
		adapter = new MyAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}

	/**
	 * 如果是返回 查询出所有地址
	 */
	public void requestObtainAddr() {
		// The network call runs on a new thread for each call, so it stays off the main thread;
		// several quick starts can run overlapping loads.
		new Thread(new Runnable() {

			@Override
			public void run() {
				String result = null;
				int code;
				// A TreeMap hands GetData.post its keys in sorted order: api, sessionid, username.
				Map<String, String> map = new TreeMap<String, String>();
				map.put("api", "useraddress");
				map.put("username", username);
				map.put("sessionid", sessionid);
				result = GetData.post(map);
				System.out.println("resultPlaceofdeli:" + result);
				try {
					// If the reply is not a JSON object, this throws, the catch below swallows it,
					// and the list on screen is left as it was.
					JSONObject jsonObject = new JSONObject(result);
					code = jsonObject.getInt("state");
					// Any state other than 1 is dropped silently and the old list stays.
					if (code == 1) {
						JSONArray addrs = jsonObject.getJSONArray("data");
						// The entries are read into a new list, which the handler puts in place of
						// the shown ones on the main thread. Every entry needs all eight string
						// fields, or getString throws and the list stays as it was.
						List<AddressInfoActivity> loaded = new ArrayList<AddressInfoActivity>();
						for (int i = 0; i < addrs.length(); i++) {
							// An entry that is not a JSON object fails this cast, and the whole
							// load is discarded by the catch.
							JSONObject obj = (JSONObject) addrs.opt(i);
							String receiverName = obj.getString("consignee");
							String phone = obj.getString("mobile");
							String province = obj.getString("province");
							String urban = obj.getString("city");
							String distr = obj.getString("region");
							String detail = obj.getString("street");
							String id = obj.getString("id");
							String isdefault = obj.getString("isdefault");
							AddressInfoActivity infos = new AddressInfoActivity(
									id, receiverName, phone, province, urban,
									distr, detail, isdefault);
							loaded.add(infos);
						}
						// The refresh goes through the handler because views, and the list the
						// adapters read, may only be touched on the main thread.
						sendMessage(SHOW_ADDR_ITEM, loaded);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
    @Override
    protected void onStart() {
    	super.onStart();
    	// Reloading on every start lets the list show edits made in NewPlaceOfDeliActivity, which
    	// the dialog opens without finishing this screen.
    	requestObtainAddr();
    }
	public void sendMessage(int what, Object obj) {
		// obtainMessage takes a pooled Message already targeted at the handler, and sendToTarget
		// queues it there.
		Message msg = handler.obtainMessage();
		msg.what = what;
		msg.obj = obj;
		msg.sendToTarget();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler = null;
	}

	public void modifyDeleAddr() {

		// The dialog is built on first use and reused afterwards, so dialogAdapter stays null
		// until then. MyHandler checks for that.
		if (editDialog == null) {
			View diaView = this.getLayoutInflater().inflate(
					R.layout.cy_t_shop_manage_place_activity, null);
			diaList = (ListView) diaView
					.findViewById(R.id.shop_manage_place_listview);
			dialogAdapter = new DialogAdapter();
			diaList.setAdapter(dialogAdapter);
			// Shares this activity's listener with the main list, and onItemClick separates the
			// two by comparing parent.
			diaList.setOnItemClickListener(this);
			editDialog = new AlertDialog.Builder(this)
					.setNegativeButton(
							getResources().getString(R.string.dialog_neg_btn),
							null).create();
			editDialog.setView(diaView, 0, 0, 0, 0);
		}
		editDialog.show();
	}

	@Override
	public void onClick(View v) {
		// Reuses the intent that started this screen, so its extras are passed on to
		// NewPlaceOfDeliActivity.
		Intent it = getIntent();
		switch (v.getId()) {
		case R.id.shop_place_edit:
			modifyDeleAddr();
			break;
		case R.id.shop_placeofdeli_btn:
			finish();
			break;
		case R.id.shop_place_newaddr:
			it.setClass(this, NewPlaceOfDeliActivity.class);
			startActivity(it);
			// Finishes so this list is not left under the new-address screen.
			finish();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Both adapters show addrInfo in the same order, so position indexes it directly for
		// either list.
		AddressInfoActivity res = addrInfo.get(position);
		if (parent == listView) {
			Intent data = new Intent();
			data.putExtra("name", res.getReceiverName());
			data.putExtra("phone", res.getPhone());
			// The parts are joined with no separator; for example, "P", "C", "R" and "S" give
			// "PCRS".
			data.putExtra("addr", res.getProvince() + res.getUrban()
					+ res.getDistr() + res.getDetail());
			data.putExtra("aid", addrInfo.get(position).getId());
			// The caller gets result code 11 with the name, phone, joined address and address id.
			setResult(11, data);
			finish();
		} else if (parent == diaList) {
			Intent it = new Intent(this, NewPlaceOfDeliActivity.class);
			it.putExtra("name", res.getReceiverName());
			it.putExtra("phone", res.getPhone());
			it.putExtra("province", res.getProvince());
			it.putExtra("urban", res.getUrban());
			it.putExtra("distr", res.getDistr());
			it.putExtra("detail", res.getDetail());
			it.putExtra("isdefault", res.getIsdefault());
			it.putExtra("addr_id", res.getId());
			startActivity(it);
			// This activity stays alive behind the editor, so its onStart reloads the list on
			// return.
			editDialog.dismiss();
		}
	}

	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return addrInfo == null ? 0 : addrInfo.size();
		}

		@Override
		public Object getItem(int position) {
			// getItem and getItemId carry no data; callers read addrInfo by position instead.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			AddressInfoActivity res = addrInfo.get(position);

			ViewHolder holder;

			// A recycled row carries its ViewHolder in its tag, so findViewById runs only when a
			// row is first inflated.
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.cy_t_shop_palaceofdelivery_list_item, null);
				holder = new ViewHolder();
				holder.tv_name = (TextView) convertView
						.findViewById(R.id.shop_query_newplace_receiver_name);
				holder.tv_phone = (TextView) convertView
						.findViewById(R.id.shop_query_newplace_phone);
				holder.tv_addr = (TextView) convertView
						.findViewById(R.id.shop_query_newplace_addr);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.tv_name.setText(res.getReceiverName());
			holder.tv_phone.setText(res.getPhone());
			holder.tv_addr.setText(res.getProvince() + res.getUrban()
					+ res.getDistr() + res.getDetail());
			return convertView;
		}

	}

	class DialogAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// No null check is needed, since addrInfo is set in onCreate before the dialog can
			// exist.
			return addrInfo.size();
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
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.cy_t_shop_manage_place_list_item, null);
				holder = new ViewHolder();
				holder.tv_name = (TextView) convertView
						.findViewById(R.id.shop_query_manage_receiver_name);
				holder.tv_phone = (TextView) convertView
						.findViewById(R.id.shop_query_manage_receiver_phone);
				holder.tv_addr = (TextView) convertView
						.findViewById(R.id.shop_query_manage_addr);
				holder.tv_default = (TextView) convertView
						.findViewById(R.id.shop_query_manage_default);
				holder.tv_checkbox = (CheckBox) convertView
						.findViewById(R.id.shop_query_manage_checkbox);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Only the string "1" shows the default label. Visibility is set both ways because a
			// recycled row keeps the previous row's state.
			if ("1".equals(addrInfo.get(position).getIsdefault())) {
				holder.tv_default.setVisibility(View.VISIBLE);
			} else {
				holder.tv_default.setVisibility(View.GONE);
			}
			AddressInfoActivity res = addrInfo.get(position);
			holder.tv_name.setText(res.getReceiverName());
			holder.tv_phone.setText(res.getPhone());
			holder.tv_addr.setText(res.getProvince() + res.getUrban()
					+ res.getDistr() + res.getDetail());
			return convertView;
		}
	}

	/**
	 * Delivers SHOW_ADDR_ITEM on the main thread, puts the loaded addresses in place and refreshes
	 * both lists.
	 */
	static class MyHandler extends Handler {
		/**
		 * The reference is weak, so a queued message does not keep a finished activity alive.
		 */
		WeakReference<Activity> reference;
		PlaceOfDeliveryActivity activity;

		public MyHandler(Activity activity) {
			reference = new WeakReference<Activity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// After the activity has been collected, the message is ignored.
			activity = (PlaceOfDeliveryActivity) reference.get();
			if (activity == null) {
				return;
			}
			switch (msg.what) {
			case SHOW_ADDR_ITEM:
				// The list is cleared and refilled in place, so both adapters keep reading the
				// same object they were given.
				activity.addrInfo.clear();
				// The only sender of SHOW_ADDR_ITEM passes a List<AddressInfoActivity>, which
				// makes this unchecked cast hold.
				activity.addrInfo.addAll((List<AddressInfoActivity>) msg.obj);
				activity.adapter.notifyDataSetChanged();
				if (activity.dialogAdapter != null) {
					activity.dialogAdapter.notifyDataSetChanged();
				}
				break;

			}
		}

	}

	/**
	 * Shared by both adapters. The main list fills only name, phone and address, leaving
	 * tv_default and tv_checkbox null.
	 */
	class ViewHolder {
		TextView tv_name;
		TextView tv_phone;
		TextView tv_default;
		TextView tv_addr;
		CheckBox tv_checkbox;
	}
}
