/*
 * Shows a daily sign-in screen: a month calendar grid with signed days highlighted, the user's
 * point total, a button to sign in for today, and a reminder toggle stored in preferences.
 * onCreate works out the grid layout from today's date. If a user is logged in, it starts worker
 * threads that fetch this month's signed days and the gold total. Otherwise it opens the login
 * screen and loads them in onActivityResult. Worker threads do not touch views: they post message
 * codes through sendMessage to MyHandler, which redraws the grid, switches the button, and shows
 * toasts and the total on the main thread. Signing goes through a dialog: a plain sign-in posts
 * straight away, while the share option signs only after the QQ Zone share listener reports
 * completion.
 */
package com.meltevo.quanquan.sign;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ParseException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.meltevo.quanquan.myinfo.Login_MainActivity;
import com.meltevo.shouyou.R;
import com.meltevo.shouyou.app.AppContext;
import com.meltevo.shouyou.app.Debug;
import com.meltevo.shouyou.bean.User;
import com.meltevo.shouyou.util.HttpUtils;
import com.tencent.sdk.BaseActivity;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import com.meltevo.shouyou.util.GetData;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Sign_MainActivity extends BaseActivity implements View.OnClickListener,
		DialogInterface.OnClickListener {

	public static final String TAG = "Sign_MainActivity";

	// 获取成功刷新布局
	public static final int REFRESH = 1;

	// 允许签到
	public static final int ENABLE = 2;

	// 不允许签到
	public static final int UNABLE = 3;

	// 显示TOAST
	public static final int TOAST = 4;

	// 显示总的积分
	public static final int GOLD = 6;

	// 分享内容的type（图文）
	private int shareType = 1;

	private GridView sign_gv_calendar;

	/**
	 * Set once in onCreate. weekOfLast is the weekday index (0 to 6) of the previous month's last
	 * day, endDayOfLast is that day's number, and daysInMonth is the length of the current month.
	 */
	private int weekOfLast, daysInMonth, endDayOfLast;

	private AppContext mApplication;

	private String[] weekday;

	private Calendar calendar;

	private LayoutInflater inflater;

	protected GridCalendrAdapter adapter;
	/**
	 * Indexed by gapPosition, the cell index below the header row, so 42 slots cover six weeks of
	 * seven days.
	 */
	private TextView[] calendarItem = new TextView[42];
	/**
	 * Days of the current month already signed. Filled from the server response and by a
	 * successful sign(); the adapter reads it on each redraw.
	 */
	private List<Integer> signedDay = new ArrayList<Integer>();

	private Button sign_today_btn;
	private TextView tv_date, tv_gold, tv_notify_sign;
	private String dateToday;

	/**
	 * Today's day of the month, captured in onCreate. Both the signed check and sign() compare
	 * against it.
	 */
	private int day;
	private String username, sessionid;
	private ImageView img_notify;
	private boolean isNotify;
	private SharedPreferences shareNotify;
	/**
	 * Screen width split into seven columns; each calendar cell is two thirds of this high, e.g.
	 * 1080 px gives 154 and a cell height of 102.
	 */
	private int columnWidth;
	/**
	 * Gold total as the server's string; sign() adds the newly earned gold to it.
	 */
	protected String curpoint;
	/**
	 * Set to null in onDestroy, so results arriving later from worker threads are dropped by
	 * sendMessage.
	 */
	private MyHandler handler = new MyHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView adds content.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.cy_t_sign_main);
		// 1.初始化Tencent实例
		checkTencentInstance();

		mApplication = AppContext.getInstance();
		mApplication.addActivity(this);
		// 获取提醒设置
		shareNotify = getSharedPreferences("mNotify", Context.MODE_PRIVATE);
		calendar = Calendar.getInstance();
		calendar.setTime(new Date());
		day = calendar.get(Calendar.DATE);
		// 2.判断用户是否登陆
		User info = mApplication.getInfo();
		if (info != null) {
			loadSignedDateAndGold(info);
		} else {
			Intent it = new Intent(this, Login_MainActivity.class);
			// The request code 0x000002 is what onActivityResult checks to load data after login.
			startActivityForResult(it, 0x000002);
		}
		WindowManager manager = getWindowManager();
		int winWidth = manager.getDefaultDisplay().getWidth();
		columnWidth = winWidth / 7;
		weekday = getResources().getStringArray(R.array.weekday);
		adapter = new GridCalendrAdapter();
		inflater = getLayoutInflater();
		sign_gv_calendar = (GridView) this.findViewById(R.id.sign_gv_calendar);
		tv_date = (TextView) this.findViewById(R.id.sign_tv_date);
		sign_gv_calendar.setAdapter(adapter);
		// Read before the calendar is moved back at the step below, so it is the length of the
		// current month, not the previous one.
		daysInMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		dateToday = new StringBuilder().append(calendar.get(Calendar.YEAR))
				.append(getResources().getString(R.string.sign_year))
				.append((calendar.get(Calendar.MONTH) + 1))
				.append(getResources().getString(R.string.sign_month))
				.append(day)
				.append(getResources().getString(R.string.sign_day)).toString();
		tv_date.setText(dateToday);
		// Subtracting today's day number lands on the last day of the previous month, e.g. the
		// 15th minus 15 gives the previous month's final day. From here on calendar describes that
		// day, not today.
		calendar.add(Calendar.DATE, -day);
		// DAY_OF_WEEK runs 1 to 7, so this gives 0 to 6; a value of 6 fills the whole first grid
		// row with previous-month days.
		weekOfLast = calendar.get(Calendar.DAY_OF_WEEK) - 1;
		endDayOfLast = calendar.get(Calendar.DATE);
		sign_today_btn = (Button) this.findViewById(R.id.sign_btn_today);
		sign_today_btn.setOnClickListener(this);
		tv_gold = (TextView) this.findViewById(R.id.tv_point);
		this.findViewById(R.id.sign_notify_ll).setOnClickListener(this);
		this.findViewById(R.id.sign_btn_back).setOnClickListener(this);
		tv_notify_sign = (TextView) this.findViewById(R.id.sign_tv_notify);
		img_notify = (ImageView) this.findViewById(R.id.sign_notify_img);
		// Restores the reminder toggle saved by onClick; the unset default is off.
		isNotify = shareNotify.getBoolean("notify_sign", false);
		if (isNotify) {
			tv_notify_sign.setTextColor(Color.parseColor("#FF8B2E"));
			img_notify.setImageResource(R.drawable.cy_t_sign_notify);
		}
	}

	/**
	 * Stores the credentials that every request thread reads, including the ones started later by
	 * sign().
	 */
	private void loadSignedDateAndGold(User info) {
		username = info.getName();
		sessionid = info.getSessionid();
		obtainSignedDate();// 获取已签到日期、
		obtainGold();// 获取总获得积分
	}

	// 利用已登录的帐号和登陆账号的 sessionid，获取该帐号本月已签到的时间
	private void obtainSignedDate() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Map<String, String> map = new TreeMap<String, String>();
				map.put("api", "getcurrentmonthsign");
				map.put("username", username);
				map.put("sessionid", sessionid);
				String result = GetData.post(map);
				System.out.println("result:" + result);
				try {
					JSONObject jsonObject = new JSONObject(result);
					// A missing data array throws here and lands in the catch, which still queues
					// REFRESH.
					JSONArray jsonArr = jsonObject.getJSONArray("data");
					if (jsonObject.getInt("state") == 1 && jsonArr != null) {
						for (int i = 0; i < jsonArr.length(); i++) {
							// Takes the third dash-separated field as the day of the month, so a
							// value ending in "-05" adds 5.
							int signedday = Integer
									.parseInt(((JSONObject) jsonArr.opt(i))
											.getString("monthsigned")
											.split("-")[2]);
							signedDay.add(signedday);
						}
						// Records in preferences whether today can still be signed, and switches
						// the button to match.
						if (signedDay.contains(day)) {
							// 不能签到
							shareNotify.edit().putBoolean("canSign", false)
									.commit();
							sendMessage(UNABLE, null);
						} else {
							// 能签到
							shareNotify.edit().putBoolean("canSign", true)
									.commit();
							sendMessage(ENABLE, null);
						}
					}
					// Queued whatever the state value is, so the grid redraws even when the server
					// reports failure.
					sendMessage(REFRESH, null);
				} catch (Exception e) {
					e.printStackTrace();
					sendMessage(REFRESH, null);
				}
			}
		}).start();

	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler = null;
	}

	/**
	 * On failure or a non-1 state nothing is shown and curpoint stays null, so a later sign-in
	 * leaves the shown total unchanged.
	 */
	private void obtainGold() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Map<String, String> map = new TreeMap<String, String>();
					map.put("api", "getmygold");
					map.put("username", username);
					map.put("sessionid", sessionid);
					String result = GetData.post(map);
					System.out.println("resultpoint:" + result);
					JSONObject jsonObject = new JSONObject(result);
					if (jsonObject.getInt("state") == 1) {
						JSONObject obj = jsonObject.getJSONObject("data");
						curpoint = obj.getString("gold");
						sendMessage(GOLD, curpoint);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Debug.log(TAG, "requestCode:" + requestCode);
		Debug.log(TAG, "resultCode:" + resultCode);
		// 10104：QQ空间分享的请求码
		if (requestCode == 10104 &&
				resultCode==Activity.RESULT_OK) {
			// Passes the share result to qZoneShareListener, whose onComplete then signs in.
			Tencent.handleResultData(data, qZoneShareListener);
		}
		// Back from the login screen opened by onCreate: a user now logged in gets the month
		// and the points loaded.
		User info = mApplication.getInfo();
		if (requestCode == 0x000002 && info != null) {
			loadSignedDateAndGold(info);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		/** 开启布局变化渐入效果 */
		AlphaAnimation inAnim = new AlphaAnimation(0, 1);
		inAnim.setDuration(1000);
		sign_gv_calendar.startAnimation(inAnim);
	}

	// 允许签到
	public void enableSign() {
		sign_today_btn.setText(R.string.sign_today);
		sign_today_btn.setEnabled(true);
		sign_today_btn.setClickable(true);
	}

	// 不允许签到
	public void unableSign() {
		sign_today_btn.setEnabled(false);
		sign_today_btn.setText(R.string.sign_tomorrow);
		sign_today_btn.setClickable(false);
	}

	/**
	 * Both buttons report to this activity's onClick(DialogInterface, int), which tells them apart
	 * by the button constant.
	 */
	private void showSignDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("签到提示");
		builder.setMessage("签到并分享到QQ空间将会获得额外的积分哦！");
		builder.setPositiveButton("签到分享", this);
		builder.setNegativeButton("普通签到", this);
		builder.create().show();
	}

	private void sign() {
		// If today is already in signedDay, nothing is sent and no message is shown.
		if (!signedDay.contains(day)) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					Map<String, String> map = new TreeMap<String, String>();
					map.put("api", "signed");
					map.put("username", username);
					map.put("sessionid", sessionid);
					String result = GetData.post(map);
					System.out.println("resultsigned:" + result);
					try {
						JSONObject jsonObject = new JSONObject(result);
						if (jsonObject.getInt("state") == 1) {
							int gold = jsonObject.optJSONObject("data").optInt(
									"gold");
							// The returned gold is added to the total last loaded by obtainGold,
							// e.g. a total of 120 plus 5 shows 125. Without a loaded total the
							// shown points stay as they are.
							// Today is added before REFRESH is queued, so the redraw marks it as
							// signed.
							signedDay.add(day);
							if (curpoint != null) {
								sendMessage(GOLD, Integer.parseInt(curpoint) + gold);
							}
							sendMessage(REFRESH, null);
							sendMessage(TOAST,	getResources().getString(R.string.sign_success));
							sendMessage(UNABLE, null);
						} else {
							sendMessage(TOAST,	getResources().getString(R.string.sign_failed));
						}
					} catch (android.net.ParseException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}).start();

		}
	}

	@Override
	public void onClick(android.content.DialogInterface dialog, int which) {
		// Only the two buttons are handled. The share path does not call sign() here; signing
		// waits for the share listener's onComplete.
		switch (which) {
		case DialogInterface.BUTTON_NEGATIVE:
			sign();
			dialog.dismiss();
			break;
		case DialogInterface.BUTTON_POSITIVE:
			Bundle params = new Bundle();
			params.putInt("req_type", shareType);// 必填

			params.putString("title", "#分享有奖励#");// 必填
			params.putString("summary",
					"圈圈盒子手游助手真是棒！海量礼包免费领火爆新游等你玩，还有精美礼品等你拿哦~！");
			params.putString("targetUrl",
					"http://www.gamebox.example/");
			ArrayList<String> imageUrls = new ArrayList<String>();
			imageUrls
					.add("http://p1.gamebox.example/2014/12/25/549bb237d3b7a.jpg");
			params.putStringArrayList("imageUrl",
					imageUrls);
			doShareToQzone(params);
			dialog.dismiss();
		}
	}

	// 日历表格适配器，已签到的日期添加背景
	class GridCalendrAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// One header row plus six weeks. At most seven leading days plus 31 month days fill 38
			// of the 42 day cells, so the rest show the next month.
			return 7 * 7;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@SuppressWarnings("static-access")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				// 没有该position,inaflate该position
				convertView = inflater.inflate(
						R.layout.cy_t_sign_gv_txtview_item, null);
				holder = new ViewHolder();
				holder.txt = (TextView) convertView
						.findViewById(R.id.sign_tv_calendar);
				// The height is set only when a cell is first inflated; recycled cells keep it.
				holder.txt.setHeight(columnWidth * 2 / 3);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// A recycled cell may have shown a signed day; only a signed day gets the background.
			holder.txt.setBackgroundResource(0);
			// Negative for the header row; 0 to 41 for day cells.
			int gapPosition = position - 7;
			if (position < 7) {
				holder.txt.setText(weekday[position]);
			} else {
				// Leading cells count back from the previous month's end, e.g. with endDayOfLast
				// 30 and weekOfLast 2, cells 0, 1 and 2 show 28, 29 and 30.
				if (gapPosition >= 0 && gapPosition <= weekOfLast) {
					// 上个月
					holder.txt.setTextColor(Color.GRAY);
					holder.txt.setText(""
							+ (endDayOfLast - (weekOfLast - gapPosition)));
					calendarItem[gapPosition] = holder.txt;
				} else {
					// The day follows from the cell's position, whatever order the grid binds
					// cells in.
					int firstDay = gapPosition - weekOfLast;
					// Days past the month's end restart at 1, e.g. with 31 days, firstDay 32 shows
					// 1.
					int firstOfNext = firstDay - daysInMonth;
					// 本月
					if (firstDay <= daysInMonth) {
						if (signedDay != null && signedDay.contains(firstDay)) {
							holder.txt.setTextColor(Color.WHITE);
							holder.txt.setText("" + firstDay);
							holder.txt
									.setBackgroundResource(R.drawable.cy_t_sign_signedbackground);
							calendarItem[gapPosition] = holder.txt;
						} else {
							holder.txt.setTextColor(Color.BLACK);
							holder.txt.setText("" + firstDay);
							calendarItem[gapPosition] = holder.txt;
						}
					} else {
						// 下月
						holder.txt.setTextColor(Color.GRAY);
						holder.txt.setText(firstOfNext + "");
						calendarItem[gapPosition] = holder.txt;
					}
				}
			}
			return convertView;
		}

	}

	@Override
	public void onClick(View v) {
		// Dispatches on view id; the back, today and reminder views all use this activity as their
		// listener.
		switch (v.getId()) {
		case R.id.sign_btn_back:
			finish();
			break;
		case R.id.sign_btn_today:
			showSignDialog();
			break;
		case R.id.sign_notify_ll:
			// Each tap flips the reminder flag and saves it under notify_sign, which onCreate
			// reads back on the next start.
			if (isNotify) {
				// 取消勾选
				isNotify = false;
				shareNotify.edit().putBoolean("notify_sign", false).commit();
				tv_notify_sign.setTextColor(Color.BLACK);
				img_notify.setImageResource(R.drawable.cy_t_sign_unnotify);
			} else {
				// 勾选
				isNotify = true;
				shareNotify.edit().putBoolean("notify_sign", true).commit();
				tv_notify_sign.setTextColor(Color.parseColor("#FF8B2E"));
				img_notify.setImageResource(R.drawable.cy_t_sign_notify);
			}
			break;

		}
	}

	class ViewHolder {
		LinearLayout ll;
		TextView txt;
	}

	/**
	 * Reading the field once into a local keeps the null check and the send on the same reference,
	 * even if onDestroy clears the field in between.
	 */
	private void sendMessage(int what, Object obj) {
		// 页面销毁后 handler 为 null，不再发送消息
		MyHandler currentHandler = handler;
		if (currentHandler == null) {
			return;
		}
		Message msg = currentHandler.obtainMessage();
		msg.what = what;
		msg.obj = obj;
		msg.sendToTarget();
	}

	/**
	 * Static, holding the activity only weakly, so queued messages do not keep a finished activity
	 * alive. It is built during field initialisation, so it uses the Looper of the thread that
	 * creates the activity.
	 */
	static class MyHandler extends Handler {
		/**
		 * Reassigned from the weak reference at the start of each message.
		 */
		Sign_MainActivity activity;
		WeakReference<Activity> reference;

		public MyHandler(Activity activity) {
			this.reference = new WeakReference<Activity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			activity = (Sign_MainActivity) this.reference.get();
			if (activity == null) {
				return;
			}
			switch (msg.what) {
			case REFRESH:
				activity.adapter.notifyDataSetChanged();
				break;
			case ENABLE:
				activity.enableSign();
				break;
			case UNABLE:
				activity.unableSign();
				break;
			case TOAST:
				Toast.makeText(activity, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				break;
			// The object may be the server's string or an Integer sum from sign(); toString
			// handles both.
			case GOLD:
				activity.tv_gold.setText(msg.obj.toString());
				break;
			default:
				break;
			}
		}
	}

	IUiListener qZoneShareListener = new IUiListener() {
		@Override
		public void onCancel() {
			Toast.makeText(AppContext.getInstance(), "分享被取消", Toast.LENGTH_LONG)
					.show();
		}

		// 分享出错返回错误信息
		@Override
		public void onError(UiError e) {
			Toast.makeText(AppContext.getInstance(), "分享错误", Toast.LENGTH_LONG)
					.show();
		}

		// After a completed share, requests the share reward with the same credentials and then
		// signs in for today. sign() does nothing if today is already in signedDay.
		@Override
		public void onComplete(Object response) {
			HttpUtils.getInstance().shareForGold(handler, username, sessionid);
			sign();
			Toast.makeText(AppContext.getInstance(), "分享成功", Toast.LENGTH_LONG)
					.show();
		}
	};
	/**
	 * The share call is made from a new thread and reports back through qZoneShareListener.
	 */
	private void doShareToQzone(final Bundle params) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				AppContext.mTencent.shareToQzone(Sign_MainActivity.this, params,
						qZoneShareListener);
			}
		}).start();
	}
}
