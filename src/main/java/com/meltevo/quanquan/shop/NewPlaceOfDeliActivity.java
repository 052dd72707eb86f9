/*
 * Runs the form for a new or edited delivery address: receiver name and phone, province, city and
 * district from three wheels, a street line and a default flag. Region lists come back through
 * MyHandler; message 1 fills the provinces and asks for their cities, message 2 fills the cities
 * and asks for their districts, and message 3 fills the districts, so each level waits for the one
 * above it. Contacts are read on a background thread and reach the picker dialog as message 4.
 * Saving and deleting post to the server on worker threads and move to another screen only when
 * the answer's state is 1.
 */
package com.meltevo.quanquan.shop;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.meltevo.quanquan.adapter.ContactsAdapter;
import com.meltevo.quanquan.myinfo.Login_MainActivity;
import com.meltevo.quanquan.wheelview.City;
import com.meltevo.quanquan.wheelview.CityUtils;
import com.meltevo.quanquan.wheelview.MyRegion;
import com.meltevo.quanquan.wheelview.WheelViewUtils;
import com.meltevo.shouyou.R;
import com.meltevo.shouyou.app.AppContext;
import com.meltevo.shouyou.bean.User;
import com.lee.wheel.widget.TosGallery;
import com.lee.wheel.widget.WheelView;

import com.meltevo.shouyou.util.GetData;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * 新建地址、编辑地址
 */
public class NewPlaceOfDeliActivity extends Activity implements TosGallery.OnEndFlingListener, View.OnClickListener, AdapterView.OnItemClickListener, View.OnFocusChangeListener{
	/**
	 * The three wheels share WheelTextAdapter and this activity as their end-of-fling listener,
	 * which tells them apart by reference.
	 */
	private WheelView mProvinceWheel;
	private WheelView mUrbanWheel;
	private WheelView mDistrWheel;
	private LinearLayout wheelview_ll;	//滚动视图的布局
	private EditText mCity_et;	//省，市选择框

	//滚动视图相关参数
	private CityUtils util;
	private City city = null;
	/**
	 * Indexes into provinceRegions, urbanRegions and distrRegions of the current choice; they
	 * start at 0, the first entry of each list.
	 */
	private int mCurProvince;
	private int mCurUrban;
	private int mCurDistr;
	private int cityIndex;
	private int distrIndex;
	private TextInfo urbanInfo;
	private TextInfo distrInfo;
	/**
	 * Display rows kept parallel to the region lists, so row i names region i; onDestroy nulls
	 * them and MyHandler then drops late messages.
	 */
	private List<TextInfo> mProvinces = new ArrayList<TextInfo>();
	private List<TextInfo> mUrbans = new ArrayList<TextInfo>();
	private List<TextInfo> mDistrs = new ArrayList<TextInfo>();
	private List<MyRegion> provinceRegions;
	private List<MyRegion> urbanRegions;
	private List<MyRegion> distrRegions;

	private EditText detail_addr;	//详细地址输入框

	private AlertDialog dialog;
	private View dialogContent;
	private LayoutInflater inflater;

	private ListView listView;
	/**
	 * Cleared in onDestroy, which both the contacts thread and late region messages check before
	 * doing any work.
	 */
	private MyHandler hand = new MyHandler(this);
	protected List<ContactsInfoActivity> contactsInfo;

	private LinearLayout dele_btn;	//删除按钮
	private Button save_use_btn;	//保存并使用按钮
	private Button select_contacts;	//选择联系人按钮
	private EditText receiver_name;	//收货人姓名
	private EditText receiver_phone;	//收货人电话
	private String name;	//收货人姓名String
	private String phone;	//收货人电话String
	private String provinceCity; //省,市字符串
	private String detail; //详细地址
	private CheckBox default_checkbox;
	/**
	 * Province, city and district text in that order; concatenated into mCity_et and sent one by
	 * one to the server.
	 */
	private String[] areaNames = new String[3];	//选中的省，市，区
	/**
	 * True only when the screen opened with a "name" extra; it adds the address id to the save
	 * request.
	 */
	private boolean modify;
	private String addr_id;

	private AppContext mApplication;
	private String username;
	private String sessionid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.cy_t_shop_placeofdeli_activity);
		mApplication = AppContext.getInstance();
		mApplication.addActivity(this);

		// With no signed-in user the login screen opens for a result, but the form is still built;
		// onActivityResult fills username and sessionid later.
		User info = mApplication.getInfo();
		if(info != null){
			username = info.getName();
			sessionid = info.getSessionid();
		}else{
			Intent it = new Intent(this, Login_MainActivity.class);
			startActivityForResult(it, 2);
		}
		inflater = getLayoutInflater();
		// Inflated once with no parent and reused by every showing of the contacts dialog.
		dialogContent = inflater.inflate(R.layout.cy_t_shop_query_new_contacts_dialog, null);
		listView = (ListView)dialogContent.findViewById(R.id.shop_query_contacts_listview);
		// The contacts query runs off the main thread. The result is posted as message 4 so that
		// the list adapter is set on the handler's thread, the one that created this activity.
		// Once onDestroy has cleared hand, the result is no longer wanted.
		new Thread(new Runnable() {

			@Override
			public void run() {
				contactsInfo = getContact();
				MyHandler h = hand;
				if (h == null) {
					return;
				}
		    	Message msg = h.obtainMessage();
		    	msg.what = 4;
		    	msg.sendToTarget();
			}
		}).start();
		listView.setOnItemClickListener(this);

		save_use_btn = (Button)findViewById(R.id.shop_newplace_save_use);
		save_use_btn.setOnClickListener(this);

		receiver_name = (EditText)findViewById(R.id.shop_receiver_name);
		receiver_phone = (EditText)findViewById(R.id.shop_phone_num);
		detail_addr = (EditText)findViewById(R.id.shop_detail_addr);

		default_checkbox = (CheckBox)findViewById(R.id.shop_newplace_default_checkbox);

		findViewById(R.id.shop_newplace_default_rl).setOnClickListener(this);
		dele_btn = (LinearLayout)findViewById(R.id.shop_newplace_dele_btn);
		dele_btn.setOnClickListener(this);
		findViewById(R.id.shop_select_contacts).setOnClickListener(this);
		findViewById(R.id.shop_newaddr_goback).setOnClickListener(this);

		//滚动选择菜单
		mProvinceWheel = (WheelView)findViewById(R.id.wheel_province);
		mUrbanWheel = (WheelView)findViewById(R.id.wheel_urban);
		mDistrWheel = (WheelView)findViewById(R.id.wheel_district);

		mProvinceWheel.setOnEndFlingListener(this);
		mUrbanWheel.setOnEndFlingListener(this);
		mDistrWheel.setOnEndFlingListener(this);

		mProvinceWheel.setAdapter(new WheelTextAdapter(this));
		mUrbanWheel.setAdapter(new WheelTextAdapter(this));
		mDistrWheel.setAdapter(new WheelTextAdapter(this));

		wheelview_ll = (LinearLayout)findViewById(R.id.shop_newplace_wheelview);
		mCity_et = (EditText)findViewById(R.id.shop_provice_city);
		mCity_et.setOnFocusChangeListener(this);

		// initCity must come first, as it creates util with hand and starts the province load that
		// the wheels display.
		initCity();

		prepareData();

		Intent intent = getIntent();

		// A "name" extra marks edit mode; the region names come from the extras, and because
		// mCity_et is then non-empty and the wheels hidden, select leaves them as they are until
		// the wheels are shown.
		String edit_name = intent.getStringExtra("name");
		if(edit_name != null){
			String edit_phone = intent.getStringExtra("phone");
			areaNames[0] = intent.getStringExtra("province");
			areaNames[1] = intent.getStringExtra("urban");
			areaNames[2] = intent.getStringExtra("distr");
			String edit_detail = intent.getStringExtra("detail");
			String edit_isdefault = intent.getStringExtra("isdefault");
			addr_id = intent.getStringExtra("addr_id");

			receiver_name.setText(edit_name);
			receiver_phone.setText(edit_phone);
			mCity_et.setText(areaNames[0] + areaNames[1] + areaNames[2]);
			detail_addr.setText(edit_detail);
			if("1".equals(edit_isdefault))
				default_checkbox.setChecked(true);
			dele_btn.setVisibility(View.VISIBLE);
			modify = true;
		}
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cleared before the lists so the contacts thread sees null and sends nothing.
		hand = null;
		mProvinces = null;
		mUrbans = null;
		mDistrs = null;
		distrInfo = null;
		urbanInfo = null;
		mProvinceWheel = null;
		mUrbanWheel = null;
		mDistrWheel = null;
	}


	/**
	 * 获取系统通讯录中联系人
	 */
	public synchronized List<ContactsInfoActivity> getContact() {
		// Reads every phone row sorted by sort key, keeps only the digits of each number, for
		// example "+1 (555) 010-2" becomes "15550102", and skips rows with no name. Any exception
		// ends the scan, and the contacts gathered so far are returned.
		List<ContactsInfoActivity> listMembers = new ArrayList<ContactsInfoActivity>();
		ContentResolver resolver = this.getContentResolver();
		Cursor cursor = null;
		try{
			Uri uri = Phone.CONTENT_URI;
			cursor = resolver.query(uri, new String[] { Phone.DISPLAY_NAME,
					Phone.SORT_KEY_PRIMARY, Phone.CONTACT_ID, Phone.NUMBER }, null,
					null, "sort_key");
			if (cursor != null) {
				StringBuilder sb = new StringBuilder();
				while (cursor.moveToNext()) {
					String contact_phone = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
					String name = cursor.getString( 0 );															// 获得联系人的名字
					char[] phoneNum = contact_phone.toCharArray();
					// 只保留号码中的数字
					sb.delete(0, sb.length());
					for(int i = 0; i < phoneNum.length; ++i){
						if(phoneNum[i] >= '0' && phoneNum[i] <= '9'){
							sb.append(phoneNum[i]);
						}
					}
					System.out.println("sb.length after:" + sb.length());
					ContactsInfoActivity info = new ContactsInfoActivity(name, sb.toString());
					if(name != null)
						listMembers.add(info);
				}
				return listMembers;
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return listMembers;
	}


	/**
	 * 获得姓名首字母
	 */
	private static String getSortKey( String sortKeyString ){
		String key = sortKeyString.substring( 0, 1 ).toUpperCase();
		if( key.matches( "[A-Z]" )){
			return key;
		}
		return "#";
	}


	/**
	 * 弹出选择联系人窗口
	 */
	public void newContactDialog() {
		// Built on first use only; later calls show the same dialog, whose list was filled by
		// message 4.
		if(dialog==null){
			dialog=new AlertDialog.Builder(this).
			setNegativeButton(getResources().getString(R.string.dialog_neg_btn), null).create();
			dialog.setView(dialogContent,0,0,0,0);
		}
		dialog.show();
	}


	@Override
	public void onEndFling(TosGallery v) {
		// The selected position indexes the wheel's own row list, and a row's mIndex equals that
		// position.
		int pos = v.getSelectedItemPosition();
		if (v == mProvinceWheel) {
			TextInfo info = mProvinces.get(pos);
			setProvince(info.mIndex);
			areaNames[0] = info.mText;
			// The resets read the city and district lists still held for the previous province;
			// message 2 and 3 replace them once util delivers the new ones.
			resetCity();
			resetDistr();
			mCity_et.setText(areaNames[0] + areaNames[1] + areaNames[2]);

			// Looks up the new province's id and asks for its cities, which arrive as message 2.
			city.setProvinceCode(provinceRegions.get(mCurProvince).getId());
			util.initCities(city.getProvinceCode());
			mUrbanWheel.setSelection(0);
			mDistrWheel.setSelection(0);
		} else if (v == mUrbanWheel) {
			cityIndex = pos;
			urbanInfo = mUrbans.get(pos);
			setUrban(urbanInfo.mIndex);

			// Asks for the chosen city's districts, which arrive as message 3.
			city.setCityCode(urbanRegions.get(mCurUrban).getId());
			util.initDistricts(city.getCityCode());
			// The province shown on its wheel goes with the city, also where an edit form's text
			// named another one.
			areaNames[0] = mProvinces.get(mCurProvince).mText;
			areaNames[1] = urbanInfo.mText;
			mCity_et.setText(areaNames[0] + areaNames[1] + areaNames[2]);
			// The new districts arrive with their first one chosen, as after a province change.
			mDistrWheel.setSelection(0);
		} else if (v == mDistrWheel){
			distrIndex = pos;
			distrInfo = mDistrs.get(pos);
			setDistr(distrInfo.mIndex);
			areaNames[0] = mProvinces.get(mCurProvince).mText;
			areaNames[1] = mUrbans.get(mCurUrban).mText;
			areaNames[2] = distrInfo.mText;
			mCity_et.setText(areaNames[0] + areaNames[1] + areaNames[2]);
		}
	}

	/**
	 * Picks the first row of the current city list, so the name and index stay valid while the new
	 * list loads.
	 */
	private void resetCity() {
		cityIndex = 0;
		urbanInfo = mUrbans.get(0);
		setUrban(urbanInfo.mIndex);
		areaNames[1] = urbanInfo.mText;
	}

	private void resetDistr(){
		distrIndex = 0;
		distrInfo = mDistrs.get(0);
		setDistr(distrInfo.mIndex);
		areaNames[2] = distrInfo.mText;
	}

	/**
	 * Records the entry that a new list selects on its wheel. A region text already shown is written
	 * anew, as onEndFling writes it; an edit form's text stays until its wheels are shown.
	 */
	private void select(int wheel, String name) {
		if (mCity_et.length() == 0 || wheelview_ll.getVisibility() == View.VISIBLE) {
			areaNames[wheel] = name;
			// With an empty field only areaNames change, so a new form's field stays empty, and
			// save refuses it, until a fling writes the text.
			if (mCity_et.length() > 0)
				mCity_et.setText(areaNames[0] + areaNames[1] + areaNames[2]);
		}
	}

	private void setProvince(int provinceIndex) {
		if (provinceIndex != mCurProvince) {
			mCurProvince = provinceIndex;
		}
	}

	private void setUrban(int urbanIndex) {
		if (urbanIndex != mCurUrban){
			mCurUrban = urbanIndex;
		}
	}

	private void setDistr(int distrIndex){
		if(distrIndex != mCurDistr){
			mCurDistr = distrIndex;
		}
	}



	/**
	 * Puts each wheel on its first row.
	 */
	private void prepareData() {
		mProvinceWheel.setSelection(0);
		mUrbanWheel.setSelection(0);
		mDistrWheel.setSelection(0);
	}

	/**
	 * util is given hand, so the region lists come back as messages 1 to 3; initProvince starts
	 * that chain.
	 */
	private void initCity() {
		city = new City();
		util = new CityUtils(this, hand);
		util.initProvince();
	}


	/*向服务器发送 收货人地址信息*/
	public void saveToServer() {
		new Thread(new Runnable() {
			public void run() {
				String error = "网络异常";
				try{
					// TreeMap keeps the request keys in sorted order; text fields are URL-encoded
					// as UTF-8, while username, session id, phone and the default flag go as they
					// are.
					Map<String, String> map = new TreeMap<String, String>();
					map.put("api", "editaddress");
					map.put("username", username);
					map.put("sessionid", sessionid);
					map.put("consignee", URLEncoder.encode(name,"utf-8"));
					map.put("mobile", phone);
					System.out.println("str[0]:"+areaNames[0]+", "+areaNames[1]+","+ areaNames[2]);
					map.put("province", URLEncoder.encode(areaNames[0],"utf-8"));
					map.put("city",     URLEncoder.encode(areaNames[1],"utf-8"));
					map.put("region",   URLEncoder.encode(areaNames[2],"utf-8"));
					map.put("street",   URLEncoder.encode(detail,"utf-8"));
					map.put("isdefault", default_checkbox.isChecked()?"1":"0");
					// modify is cleared once a send has succeeded, so a retry after a failure
					// still edits the same address.
					if(modify){
						map.put("aid", addr_id);	//编辑地址时，要提交地址id
					}
					System.out.println("map in newplace:"+map);
					String result = GetData.post(map);
					System.out.println("resultSavetoServer:"+result);
					JSONObject jsonObject = new JSONObject(result);
					int state = jsonObject.getInt("state");
					// state 1 is taken as success. Only then does the screen move on.
					if(state == 1){
						modify = false;
						jsonObject.getJSONObject("data");
						// The incoming intent is reused, so its extras travel on; "addr" is the
						// region text joined to the street, for example "ABC" and "No. 5" give
						// "ABCNo. 5".
						Intent it = getIntent();
						it.setClass(NewPlaceOfDeliActivity.this, ExchangeQueryActivity.class);
						it.putExtra("name", name);
						it.putExtra("phone", phone);
						it.putExtra("addr", provinceCity+detail);
						startActivity(it);
						finish();
						return;
					}
					// The server's message is shown; an exception before this point keeps the
					// default network-error text.
					error = jsonObject.getString("msg");
				}catch (Exception e) {
					e.printStackTrace();
				}
				// The form stays open with what was typed, and save can be tapped again.
				final String msg = error;
				// The button and toast are views, so they are touched on the UI thread.
				runOnUiThread(new Runnable() {
					public void run() {
						save_use_btn.setEnabled(true);
						Toast.makeText(NewPlaceOfDeliActivity.this, msg, Toast.LENGTH_SHORT).show();
					}
				});
			}
		}).start();
	}



	/**
	 * Holds the activity only weakly, so pending region or contacts messages do not keep a
	 * finished screen in memory; msg.what picks the list to refresh.
	 */
	static class MyHandler extends Handler{
		WeakReference<Activity> reference;
		NewPlaceOfDeliActivity activity;

		public MyHandler(Activity activity){
			reference = new WeakReference<Activity>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			// Looked up again on every message, as the weak reference may have been cleared since.
			activity = (NewPlaceOfDeliActivity) reference.get();
			// A message that arrives after onDestroy cleared the lists, or after the activity was
			// collected, is dropped.
			if (activity == null || activity.mProvinces == null) {
				return;
			}
			switch (msg.what) {
				case 1:
					activity.mProvinces.clear();
					// obj is taken as a list of MyRegion; row i gets index i and the first row is
					// marked selected. The province at mCurProvince, kept from before, is then
					// named and its cities requested.
					activity.provinceRegions = (ArrayList<MyRegion>)msg.obj;
					for (int i = 0; i < activity.provinceRegions.size(); i++) {
						activity.mProvinces.add(new TextInfo(i, activity.provinceRegions.get(i).getName(), (i==0) ? true : false));
					}
					((WheelTextAdapter)activity.mProvinceWheel.getAdapter()).setData(activity.mProvinces);
					activity.select(0, activity.provinceRegions.get(activity.mCurProvince).getName());
					activity.city.setProvinceCode(activity.provinceRegions.get(activity.mCurProvince).getId());
					activity.util.initCities(activity.city.getProvinceCode());
					break;
				case 2:
					activity.mUrbans.clear();
					activity.urbanRegions = (ArrayList<MyRegion>) msg.obj;
					for (int i = 0; i < activity.urbanRegions.size(); i++) {
						activity.mUrbans.add(new TextInfo(i, activity.urbanRegions.get(i).getName(), (i==0) ? true : false));
					}
					// The first city becomes current, so the list must hold at least one entry.
					TextInfo uinfo = activity.mUrbans.get(0);
					activity.setUrban(uinfo.mIndex);
					activity.select(1, uinfo.mText);

					((WheelTextAdapter)activity.mUrbanWheel.getAdapter()).setData(activity.mUrbans);
					// Requests the districts of the first city, which completes the chain with
					// message 3.
					activity.city.setCityCode(activity.urbanRegions.get(activity.mCurUrban).getId());
					activity.util.initDistricts(activity.city.getCityCode());
					break;
				case 3:
					activity.mDistrs.clear();
					activity.distrRegions = (ArrayList<MyRegion>) msg.obj;
					for (int i = 0; i < activity.distrRegions.size(); i++) {
						activity.mDistrs.add(new TextInfo(i, activity.distrRegions.get(i).getName(), (i==0) ? true : false));
					}
					// The first district becomes current; an empty list would fail here as well.
					TextInfo dinfo = activity.mDistrs.get(0);
					activity.setDistr(dinfo.mIndex);
					activity.select(2, dinfo.mText);

					((WheelTextAdapter)activity.mDistrWheel.getAdapter()).setData(activity.mDistrs);
					break;

				case 4:
					// contactsInfo was set by the worker thread before it sent this message.
					activity.listView.setAdapter(new ContactsAdapter(activity, activity.contactsInfo));
					break;

				default:
					break;
			}
		}
	}


	/**
	 * 按钮点击事件的监听
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 返回界面
		case R.id.shop_newaddr_goback:
			finish();
			break;
		// 弹出对话框，选择 联系人 系统信息
		case R.id.shop_select_contacts:
			newContactDialog();
			break;
		// 切换默认地址
		case R.id.shop_newplace_default_rl:
			// Tapping anywhere on the row flips the checkbox.
			if(default_checkbox.isChecked()){
				default_checkbox.setChecked(false);
			}else{
				default_checkbox.setChecked(true);
			}
			break;

			//删除地址
		case R.id.shop_newplace_dele_btn:
			deleAddrItem();
			break;

			//保存并使用
		case R.id.shop_newplace_save_use:
			 name = receiver_name.getText().toString().trim();
			 phone = receiver_phone.getText().toString().trim();
			 provinceCity = mCity_et.getText().toString().trim();
			 detail = detail_addr.getText().toString().trim();

			 // All four fields must be non-empty after trimming. The save runs in the background,
			 // and the screen moves on once the server has saved the address. The button waits
			 // for the answer, so one tap sends one address.
			 if(!TextUtils.isEmpty(name) && !TextUtils.isEmpty(phone) && !TextUtils.isEmpty(provinceCity) && !TextUtils.isEmpty(detail)){
				 save_use_btn.setEnabled(false);
				 saveToServer();
			 }else{
				 Toast.makeText(this, getResources().getString(R.string.addr_not_complete), Toast.LENGTH_SHORT).show();
			 }
			break;
		default:
			break;
		}

	}


	//删除某个收货地址
	public void deleAddrItem() {
		// Runs on a worker thread with the address id from the edit extras; the delete button is
		// only shown in edit mode. On state 1 the address list opens and this screen closes,
		// otherwise nothing is shown.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Map<String, String> map = new TreeMap<String, String>();
				map.put("api", "deladdress");
				map.put("username", username);
				map.put("sessionid", sessionid);
				map.put("aid", addr_id);
				String result = GetData.post(map);
				System.out.println("resultdelete:"+result);
				try {
					JSONObject jsonObject = new JSONObject(result);
					int state = jsonObject.getInt("state");
					if(state == 1){
						Intent it = new Intent(NewPlaceOfDeliActivity.this, PlaceOfDeliveryActivity.class);
						startActivity(it);
						finish();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result code of 100 is read as a completed login; any other result leaves username and
		// sessionid unset for later requests.
		if(resultCode == 100){
			User info = mApplication.getInfo();
			if(info != null){
				username = info.getName();
				sessionid = info.getSessionid();
			}
		}
	}

	/**
	 * ListItem 点击监听
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The position indexes contactsInfo because message 4 built the adapter on that same list;
		// the dialog exists since the list lives inside it.
		receiver_name.setText(contactsInfo.get(position).getName());
		receiver_phone.setText(contactsInfo.get(position).getPhoneNum());
		dialog.dismiss();
	}


	/**
	 * 显示/隐藏 省、市、区 滚动视图
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Focus on the region field shows the wheels with an 800 ms fade and toggles the soft
		// keyboard; losing focus fades them out the same way. select reads this visibility.
		if(hasFocus){
			//显示
			AlphaAnimation inAnim = new AlphaAnimation(0, 1);
			inAnim.setDuration(800);
			inAnim.setFillAfter(true);
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			wheelview_ll.startAnimation(inAnim);
			wheelview_ll.setVisibility(View.VISIBLE);
		}else{
			//隐藏
			AlphaAnimation outAnim = new AlphaAnimation(1, 0);
			outAnim.setDuration(800);
			outAnim.setFillAfter(true);
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			wheelview_ll.startAnimation(outAnim);
			// INVISIBLE keeps the wheels' space in the layout.
			wheelview_ll.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * 存储省,市,区 数据，用于滚动视图
	 */
	public static class TextInfo {
		/**
		 * mIndex is the row's position in its list; mColor is applied by WheelTextAdapter.getView.
		 */
		public int mIndex;
		public String mText;
		public int mColor = Color.BLACK;
		public boolean mIsSelected = false;
		public TextInfo(int index, String text, boolean isSelected) {
			mIndex = index;
			mText = text;
			mIsSelected = isSelected;
		}
	}

	/**
	 * Gives each row a centred TextView of fixed size; the wheels read positions only, which is
	 * why getItem and getItemId return nothing useful.
	 */
	protected class WheelTextAdapter extends BaseAdapter {
		List<TextInfo> mData = null;
		int mWidth = ViewGroup.LayoutParams.MATCH_PARENT;
		/**
		 * 42 is passed through WheelViewUtils.dpToPixel in the constructor and in setItemSize
		 * before being used as the row height.
		 */
		int mHeight = 42;
		Context mContext = null;

		public WheelTextAdapter(Context context) {
			mContext = context;
			mHeight = (int) WheelViewUtils.dpToPixel(context, mHeight);
		}

		public void setData(List<TextInfo> data) {
			mData = data;
			notifyDataSetChanged();
		}

		/**
		 * The width is used as given, while the height is taken in dp and converted to pixels.
		 */
		public void setItemSize(int width, int height) {
			mWidth = width;
			mHeight = (int)  WheelViewUtils.dpToPixel(mContext, height);
		}

		@Override
		public int getCount() {
			// No rows until setData is called, so a wheel is empty while its list loads.
			return (mData == null) ? 0 : mData.size();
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
			TextView textView = null;
			// A new view is sized and styled once; a recycled one only has its text and color
			// replaced.
			if (convertView == null) {
				convertView = new TextView(mContext);
				convertView.setLayoutParams(new TosGallery.LayoutParams(mWidth,
						mHeight));
				textView = (TextView) convertView;
				textView.setGravity(Gravity.CENTER);
				textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
				textView.setTextColor(Color.BLACK);
			}
			if(textView == null)
				textView = (TextView) convertView;
			if(mData != null){
				TextInfo info = mData.get(position);
				textView.setText(info.mText);
				textView.setTextColor(info.mColor);
			}
			return convertView;
		}
	}
}
