/*
 * Hosts the app's five-tab home screen and its top-level controls. onCreate registers the activity
 * with AppContext and may start a background check that raises a sign-in reminder notification. It
 * then loads the tab names, builds the tabs in initView, wires the action bar buttons and a bottom
 * popup menu, and broadcasts an automatic login request. Building the tabs depends on
 * fragmentArray, tabIcons and tabNames sharing one index order. Back presses are handled as a
 * two-step exit in onKeyDown, which writes download state to the database before calling the
 * application's exit.
 */
package com.meltevo.shouyou;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;
import android.widget.Toast;

import com.meltevo.quanquan.myinfo.MyInfoActivity;
import com.meltevo.quanquan.sign.Sign_MainActivity;
import com.meltevo.shouyou.app.AppContext;
import com.meltevo.shouyou.bean.GameInfo;
import com.meltevo.shouyou.bean.User;
import com.meltevo.shouyou.util.GameInfoDao;
import com.meltevo.shouyou.view.FragmentTabHost;

import com.meltevo.shouyou.util.GetData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends ActionBarActivity {
	private LayoutInflater layoutInflater;
	private FragmentTabHost mTabHost;
	private PopupWindow popupWindow;
	/**
	 * Tab fragments in display order. Index i pairs with tabIcons[i] and tabNames[i], and index 4
	 * gets its own click handling in initView.
	 */
	private Class<?>[] fragmentArray = { IndexFragment.class,
			GiftFragment.class, GameCategoryFragment.class,
			ServerFragment.class, NewGameFragment.class };
	private int[] tabIcons = {
			R.drawable.sy_a_selector_tab_index_btn,
			R.drawable.sy_a_selector_tab_gift_btn,
			R.drawable.sy_a_selector_tab_game_btn,
			R.drawable.sy_a_selector_tab_serverlist_btn,
			R.drawable.sy_a_user };
	/**
	 * Back-press state for onKeyDown. backPressed marks that a first press was seen, firstTime
	 * holds when the current two-second window started, and secondTime holds the latest press.
	 */
	private boolean backPressed = false;
	private long firstTime = 0;
	private long secondTime = 0;
	/**
	 * Set by notifySign on the calling thread before its worker starts, so the worker compares
	 * against the day of month at the time of the call.
	 */
	private Calendar calendar;
	private int day;
	private AppContext mApplication;
	private static final String TAG = "MainActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.sy_a_main_tab_layout);

		mApplication = AppContext.getInstance();
		mApplication.addActivity(MainActivity.this);
		SharedPreferences shareNotify = getSharedPreferences("mNotify", Context.MODE_PRIVATE);
		User user = mApplication.getInfo();

		// The reminder check runs only when a user is logged in and the notify_sign preference is
		// true. The preference counts as off when the key is absent.
		if (user != null && shareNotify.getBoolean("notify_sign", false)) {
			notifySign(user.getName(), user.getSessionid());
		}

		// Must be loaded before initView, which reads tabNames for every tab spec and label. The
		// array needs at least as many entries as fragmentArray.
		tabNames = getResources().getStringArray(R.array.tabNames);

		initView();

		getSupportActionBar().setCustomView(R.layout.sy_a_actionbar_main);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayUseLogoEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowCustomEnabled(true);

		getSupportActionBar().getCustomView()
				.findViewById(R.id.downloadList)
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent(MainActivity.this,
								DownloadListActivity.class);
						MainActivity.this.startActivity(intent);
					}
				});

		getSupportActionBar().getCustomView().findViewById(R.id.myinfo)
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent(MainActivity.this,
								MyInfoActivity.class);
						MainActivity.this.startActivity(intent);
					}
				});

		getSupportActionBar().getCustomView().findViewById(R.id.search)
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent(MainActivity.this,
								SearchActivity.class);
						MainActivity.this.startActivity(intent);
					}
				});

		// initialize the popupwindow
		View content = getLayoutInflater().inflate(
				R.layout.cy_t_popupwindow_menu, null);
		popupWindow = new PopupWindow(content,
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		popupWindow.setAnimationStyle(R.style.menu_anim);
		popupWindow.setOutsideTouchable(true);
		content.setFocusableInTouchMode(true);
		// Keys reach this listener only while the popup is focusable, which onMenuOpened sets.
		// Back or menu while the popup is showing clears its focus and closes it. Every other key,
		// and these two keys when it is not showing, is consumed by returning true.
		content.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU)
						&& popupWindow.isShowing()) {
					popupWindow.setFocusable(false);
					popupWindow.dismiss();
					return false;
				} else
					return true;
			}
		});

		// 请求自动登陆
		Intent intent = new Intent();
		intent.putExtra("fromSelf", true);
		intent.setAction("com.shuyou.lib.auto_login_request");

		sendBroadcast(intent);
	}

	/**
	 * Exits through the application without the download sync that the second back press in
	 * onKeyDown performs.
	 */
	public void myClick(View v) {
		mApplication.exit();

	}

	/**
	 * Asks, off the main thread, which days of the current month the user has signed on, and calls
	 * sendNotification when today is not among them. A reply whose state is not 1, or that has no
	 * data array, produces no notification. Any exception, such as a reply that is not JSON or a
	 * date with fewer than three dash-separated parts, is printed and dropped.
	 */
	private void notifySign(final String username, final String sessionid) {
		calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());

		day = calendar.get(Calendar.DAY_OF_MONTH);

		new Thread(new Runnable() {

			@Override
			public void run() {
				Map<String, String> map = new TreeMap<String, String>();

				try {
					map.put("api", "getcurrentmonthsign");
					map.put("username", username);
					map.put("sessionid", sessionid);

					String result = GetData.post(map);
					System.out.println("resultsignedOncreate:" + result);
					JSONObject jsonObject = new JSONObject(result);
					JSONArray jsonArr = jsonObject.optJSONArray("data");
					final int code = jsonObject.getInt("state");

					List<Integer> signedDay = new ArrayList<Integer>();
					if (code == 1 && (jsonArr != null)) {

						for (int i = 0; i < jsonArr.length(); i++) {
							// The day is the third dash-separated field of monthsigned. A value
							// ending in -07 parses to 7 and then matches a day of month of 7.
							int signedday = Integer
									.parseInt(((JSONObject) jsonArr.opt(i))
											.getString("monthsigned").split(
													"-")[2]);

							signedDay.add(signedday);
						}

						if (!signedDay.contains(day)) {
							sendNotification();
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		}).start();
	}

	/**
	 * Posts the sign-in reminder under notification id 1, so a later call replaces it instead of
	 * adding another. FLAG_AUTO_CANCEL removes it once tapped, and tapping opens
	 * Sign_MainActivity.
	 */
	private void sendNotification() {
		System.out.println("in sendnotification before...");
		String content = getResources().getString(R.string.notify_content);
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(R.drawable.cy_t_sign_logo,
				content, System.currentTimeMillis());
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notification.sound = RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		Intent intent = new Intent(this, Sign_MainActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				intent, 0);
		notification.setLatestEventInfo(this,
				getResources().getString(R.string.notify_titile), content,
				contentIntent);
		nm.notify(1, notification);
		System.out.println("in sendnotification after...");
	}

	private String[] tabNames;

	private void initView() {
		layoutInflater = LayoutInflater.from(this);
		mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
		int count = fragmentArray.length;
		for (int i = 0; i < count; i++) {
			TabSpec tabSpec = mTabHost.newTabSpec(tabNames[i])
					.setIndicator(getTabItemView(i));
			mTabHost.addTab(tabSpec, fragmentArray[i], null);
			// getChildAt(i) exists only after addTab has added the indicator, so the background is
			// set here, inside the loop.
			mTabHost.getTabWidget().getChildAt(i)
					.setBackgroundResource(R.drawable.sy_a_selector_tab_bg);
			// The fifth tab's view gets its own click listener, replacing the one the tab widget
			// set. Tapping it therefore opens MyInfoActivity instead of selecting that tab.
			if (i == 4) {
				mTabHost.getTabWidget().getChildAt(i)
						.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								Intent intent = new Intent(AppContext
										.getInstance(), MyInfoActivity.class);
								MainActivity.this.startActivity(intent);

							}
						});
			}
		}
		mTabHost.getTabWidget().setDividerDrawable(
				R.drawable.sy_a_item_main_tab_bg);
	}

	/**
	 * Builds one tab indicator from the icon and name at the same index. The index must be below
	 * the lengths of both tabIcons and tabNames.
	 */
	private View getTabItemView(int index) {
		View view = layoutInflater.inflate(R.layout.sy_a_item_tab_view, null);
		ImageView imageView = (ImageView) view.findViewById(R.id.imageview);
		imageView.setImageResource(tabIcons[index]);

		TextView textView = (TextView) view.findViewById(R.id.textview);
		textView.setText(tabNames[index]);
		return view;
	}

	/**
	 * Shows the bottom popup in place of the options menu. Making the popup focusable lets its
	 * content receive the back and menu keys, and returning false keeps the system menu from
	 * opening.
	 */
	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		popupWindow.setFocusable(true);
		popupWindow.showAtLocation(mTabHost, Gravity.BOTTOM, 0, 0);
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Two-step exit. The first press starts a window and shows a toast. A later press less
		// than 2000 ms after the window start syncs downloads and exits; otherwise the window
		// restarts. For example, presses at 0 ms and 1500 ms exit, while presses at 0 ms and 2500
		// ms restart the window at 2500 ms. Returning false before super.onKeyDown skips the
		// default back handling, so the activity stays open.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			if (!backPressed) {
				firstTime = System.currentTimeMillis();
				Toast.makeText(MainActivity.this, "再按一次退出",
						Toast.LENGTH_SHORT).show();
				backPressed = true;
				return false;
			} else {
				secondTime = System.currentTimeMillis();
				if (secondTime - firstTime >= 2000) {
					firstTime = System.currentTimeMillis();
					Toast.makeText(MainActivity.this, "再按一次退出",
							Toast.LENGTH_SHORT).show();
					return false;
				}

				// 下载数据同步到数据库
				GameInfoDao dao = new GameInfoDao(MainActivity.this);
				// Locks the shared download map while each GameInfo is written back through
				// GameInfoDao, so the database holds the latest download state before the
				// application exits.
				synchronized (AppContext.downloadGames) {
					int nsize = AppContext.downloadGames.size();
					for (int i = 0; i < nsize; ++i) {
						GameInfo info = AppContext.downloadGames.valueAt(i);
						dao.updateGameInfo(info);
					}
				}

				mApplication.exit();

			}
		}

		return super.onKeyDown(keyCode, event);
	}
}
