/*
 * Two-tab task screen built on a ViewPager: tab 0 lists the user's in-progress tasks and tab 1 the
 * recommended tasks, each in a pull-to-refresh list. Requests go through HttpUtils, and replies
 * come back as messages to two handlers, AHandler for recommended tasks and BHandler for the
 * user's tasks. These update the shared data lists and adapters. The recommended list loads once
 * in onCreate; the user's list reloads from page 1 on every resume, or the login screen opens if
 * no user is stored.
 */
package com.meltevo.shouyou.task;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.meltevo.quanquan.myinfo.Login_MainActivity;
import com.meltevo.shouyou.R;
import com.meltevo.shouyou.adapter.AllTaskAdapter;
import com.meltevo.shouyou.app.AppContext;
import com.meltevo.shouyou.bean.User;
import com.meltevo.shouyou.util.HttpUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TaskActivity extends ActionBarActivity {
	protected AppContext mApplication;
	private ViewPager viewPager;

	/**
	 * Index of the tab title now colored green; onPageSelected resets it to black before moving
	 * it.
	 */
	int oldPosition = 0;// 记录上一次点的位置
	private ImageView imageView;// 动画图片
	/**
	 * Indexes 0 and 1 match the pager pages, so onPageScrolled also indexes this array by pager
	 * position.
	 */
	private TextView[] tabTitles = new TextView[2];
	private List<View> pages;

	private PullToRefreshListView recommendedListView;
	private PullToRefreshListView myTaskListView;
	private AllTaskAdapter adapter;
	private AllTaskAdapter myAdapter;
	private String username, sessionid;
	/**
	 * Page numbers for the two lists, starting at 1; a handler clears its list only when the page
	 * is 1 and otherwise appends.
	 */
	private int page = 1;
	private int recommendedPage = 1;
	private ViewGroup network_error_page;
	private View loadingPage;
	private Button retryBtn;

	@Override
	protected void onResume() {
		mApplication = AppContext.getInstance();
		User info = mApplication.getInfo();
		if (info != null) {
			username = info.getName();
			sessionid = info.getSessionid();
			// Resetting to page 1 makes BHandler replace the list instead of appending to stale
			// rows.
			page = 1;
			HttpUtils.getInstance().getIngTasks(bHandler, page, username, sessionid);
		} else {
			Intent it = new Intent(this, Login_MainActivity.class);
			// Request code 2 is not checked; onActivityResult only looks at whether a user is now
			// stored.
			this.startActivityForResult(it, 2);
		}
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Back from the login screen without logging in: leave instead of asking again on resume.
		if (AppContext.getInstance().getInfo() == null) {
			finish();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any menu item closes the screen.
		finish();
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sy_a_page_tasking);
		getSupportActionBar();
		ActionBar actionBar = getSupportActionBar();
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.sy_a_line_bottom_orange));
		actionBar.setCustomView(R.layout.sy_a_actionbar_webview);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		((TextView) actionBar.getCustomView().findViewById(R.id.actionBarTitle)).setText("圈圈任务");
		ImageView backBtn = (ImageView) actionBar.getCustomView().findViewById(R.id.actionBarBtn);
		backBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				TaskActivity.this.finish();
			}
		});

		imageView = (ImageView) findViewById(R.id.imagePager);
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		LayoutInflater inflater = getLayoutInflater();
		View recommendedView = inflater.inflate(R.layout.sy_a_gift_page, null);
		View myTaskView = inflater.inflate(R.layout.sy_a_accountbox_page, null);

		// The loading and error views belong to the recommended page only, so only AHandler shows
		// or hides them.
		loadingPage = recommendedView.findViewById(R.id.loadingPage);
		network_error_page = (ViewGroup) recommendedView.findViewById(R.id.network_error_page);
		retryBtn = (Button) network_error_page.findViewById(R.id.retryBtn);
		retryBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Retries with the current recommendedPage, without resetting it to 1.
				HttpUtils.getInstance().getRecmTasks(aHandler, recommendedPage);
			}
		});
		tabTitles[0] = (TextView) findViewById(R.id.textView1);
		tabTitles[1] = (TextView) findViewById(R.id.textView2);

		tabTitles[0].setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				viewPager.setCurrentItem(0);
			}
		});

		tabTitles[1].setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				viewPager.setCurrentItem(1);
			}
		});

		pages = new ArrayList<View>();
		// Insertion order sets the pager index: my tasks at 0 and recommended at 1, matching
		// tabTitles.
		pages.add(myTaskView);
		pages.add(recommendedView);
		viewPager.setOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) {

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				LayoutParams lp = (LayoutParams) imageView.getLayoutParams();
				// The indicator starts at the current tab's left edge plus half the scrolled
				// pixels times the offset; for example, left 0, offset 0.5 and 360 px give a
				// margin of 0 + 360 * 0.5 / 2 = 90.
				lp.setMargins((int) (tabTitles[position].getLeft() + positionOffsetPixels * positionOffset / 2), 0, 0, 0);
				// The indicator always takes tab 0's width, whichever tab it is under.
				lp.width = tabTitles[0].getWidth();
				imageView.setLayoutParams(lp);
			}

			@Override
			public void onPageSelected(int arg0) {
				tabTitles[oldPosition].setTextColor(Color.BLACK);
				tabTitles[arg0].setTextColor(getResources().getColor(R.color.sy_a_green));
				oldPosition = arg0;
			}
		});

		viewPager.setAdapter(new PagerAdapter() {
			// 判断instantiateItem(ViewGroup, int)函数所返回来的Key与一个页面视图是否是 相同
			@Override
			public boolean isViewFromObject(View arg0, Object arg1) {
				// Pages are keyed by the view itself, since instantiateItem returns the added
				// view.
				return arg0 == arg1;
			}

			// 返回的是ViewPager中条目的数量
			@Override
			public int getCount() {
				return pages.size();
			}

			// 返回view对象
			@Override
			public Object instantiateItem(View container, int position) {
				((ViewPager) container).addView(pages.get(position));
				return pages.get(position);
			}

			// 移除view对象
			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				((ViewPager) container).removeView(pages.get(position));
			}

		});

		recommendedListView = (PullToRefreshListView) recommendedView.findViewById(R.id.GiftListView);
		recommendedListView.setMode(PullToRefreshBase.Mode.BOTH);
		recommendedListView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载");
		recommendedListView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载");
		recommendedListView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载");

		recommendedListView.setOnRefreshListener(new OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull down restarts at page 1, so AHandler replaces the list.
				recommendedPage = 1;
				HttpUtils.getInstance().getRecmTasks(aHandler, recommendedPage);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull up asks for the next page, which AHandler appends.
				recommendedPage++;
				HttpUtils.getInstance().getRecmTasks(aHandler, recommendedPage);
			}
		});

		myTaskListView = (PullToRefreshListView) myTaskView.findViewById(R.id.countBoxList);
		// The field initializers for data, mydata, from and to run at construction, before
		// onCreate, so the adapters get non-null lists; the handlers fill those same lists in
		// place.
		adapter = new AllTaskAdapter(this, data, R.layout.sy_a_item_list_alltask, from, to);
		myAdapter = new AllTaskAdapter(this, mydata, R.layout.sy_a_item_list_alltask, from, to);
		recommendedListView.setAdapter(adapter);
		myTaskListView.setAdapter(myAdapter);

		recommendedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			}
		});

		myTaskListView.setMode(PullToRefreshBase.Mode.BOTH);
		myTaskListView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载");
		myTaskListView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载");
		myTaskListView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载");

		myTaskListView.setOnRefreshListener(new OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				page = 1;
				HttpUtils.getInstance().getIngTasks(bHandler, page, username, sessionid);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				page++;
				HttpUtils.getInstance().getIngTasks(bHandler, page, username, sessionid);
			}
		});

		// Only the recommended list is requested here; the user's list is requested in onResume,
		// which runs after onCreate.
		HttpUtils.getInstance().getRecmTasks(aHandler, recommendedPage);
	}

	/**
	 * Initialized at construction, so the listeners set in onCreate already see a handler.
	 */
	private Handler aHandler = new AHandler(this);

	/**
	 * Handles recommended-task replies by msg.what: 0 shows the error page, 1 ends the refresh and
	 * hides the loading and error views, 2 delivers a list of rows, and -1 shows msg.obj as a
	 * toast. Other codes are ignored. It holds the activity weakly and drops messages once the
	 * activity is gone.
	 */
	static class AHandler extends Handler {
		WeakReference<Activity> reference;
		TaskActivity activity;

		AHandler(Activity activity) {
			reference = new WeakReference<Activity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			activity = (TaskActivity) reference.get();
			if (activity == null) {
				return;
			}
			switch (msg.what) {
			case 0:
				if (activity.network_error_page.getVisibility() == View.GONE) {
					activity.network_error_page.setVisibility(View.VISIBLE);
				}
				break;
			case 1:
				activity.recommendedListView.onRefreshComplete();
				if (activity.loadingPage.getVisibility() == View.VISIBLE) {
					activity.loadingPage.setVisibility(View.GONE);
				}
				if (activity.network_error_page.getVisibility() == View.VISIBLE) {
					activity.network_error_page.setVisibility(View.GONE);
				}
				break;
			case 2:
				List<Map<String, Object>> tasks = (List<Map<String, Object>>) msg.obj;
				// Page 1 replaces the rows and later pages append; the check uses recommendedPage
				// as it is when the reply arrives, so after a pull-up to page 3 the rows are
				// appended.
				if (activity.recommendedPage == 1) {
					activity.data.clear();
				}
				activity.data.addAll(tasks);
				activity.adapter.notifyDataSetChanged();
				break;
			case -1:
				Toast.makeText(activity, (CharSequence) msg.obj, Toast.LENGTH_SHORT).show();
				break;
			}

		}
	}

	private Handler bHandler = new BHandler(this);

	/**
	 * Handles replies for the user's tasks: 1 ends the list refresh and 2 delivers rows; it has no
	 * error or toast cases, so other codes do nothing.
	 */
	static class BHandler extends Handler {
		WeakReference<Activity> reference;
		TaskActivity activity;

		BHandler(Activity activity) {
			reference = new WeakReference<Activity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			activity = (TaskActivity) reference.get();
			if (activity == null) {
				return;
			}
			switch (msg.what) {
			case 1:
				activity.myTaskListView.onRefreshComplete();
				break;
			case 2:
				// Same rule as AHandler: page 1 replaces mydata, and any other page appends.
				if (activity.page == 1) {
					activity.mydata.clear();
				}
				activity.mydata.addAll((List<Map<String, Object>>) msg.obj);
				activity.myAdapter.notifyDataSetChanged();
				break;
			}
		}
	}

	/**
	 * Row map keys paired by position with the view ids in to: icon goes to TaskIcon and tid goes
	 * to TaskDetail.
	 */
	private String[] from = { "icon", "name", "msg", "tid" };
	private int[] to = { R.id.TaskIcon, R.id.TaskNameTextView, R.id.TaskMsgTextView, R.id.TaskDetail };
	/**
	 * Backing lists shared with the adapters; handlers change them and then call
	 * notifyDataSetChanged.
	 */
	List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
	List<Map<String, Object>> mydata = new ArrayList<Map<String, Object>>();
}
