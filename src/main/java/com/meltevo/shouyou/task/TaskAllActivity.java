/*
 * Lists all tasks in one pull-to-refresh list. init requests page 1 from HttpUtils.getTaskAll;
 * pulling down reloads page 1 and pulling up requests the next page. TaskHandler turns the replies
 * into list rows, refresh completion and error toasts. Without a stored user it opens the login
 * screen but still builds the list and requests data.
 */
package com.meltevo.shouyou.task;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.meltevo.quanquan.myinfo.Login_MainActivity;
import com.meltevo.shouyou.R;
import com.meltevo.shouyou.adapter.AllTaskAdapter;
import com.meltevo.shouyou.app.AppContext;
import com.meltevo.shouyou.app.Debug;
import com.meltevo.shouyou.bean.User;
import com.meltevo.shouyou.util.HttpUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TaskAllActivity extends ActionBarActivity {

	public static final String TAG = "TaskAllActivity";
	private PullToRefreshListView listView;
	private AllTaskAdapter adapter;
	private int page = 1;
	private List<Map<String, Object>> data;
	private String[] from = { "icon", "name", "msg", "tid" };
	private int[] to = { R.id.TaskIcon, R.id.TaskNameTextView, R.id.TaskMsgTextView, R.id.TaskDetail };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sy_a_activity_alltask);
		User info = AppContext.getInstance().getInfo();
		// Uses startActivity rather than a result request, so nothing here reacts when login ends.
		if (info == null) {
			Intent it = new Intent(this, Login_MainActivity.class);
			this.startActivity(it);
		}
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
				TaskAllActivity.this.finish();
			}
		});

		// init runs after setContentView, since it looks up the list view in that layout.
		init();

	}

	private void init() {
		listView = (PullToRefreshListView) findViewById(R.id.AllTasklistView);
		listView.setMode(PullToRefreshBase.Mode.BOTH);
		listView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载");
		listView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载");
		listView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载");
		listView.setOnRefreshListener(new OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Page 1 makes TaskHandler clear the list before adding the reply.
				page = 1;
				HttpUtils.getInstance().getTaskAll(mHandler, page);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// The counter goes up before the request, so TaskHandler sees a page above 1 and
				// appends; from page 1, for example, a pull up asks for page 2.
				page++;
				HttpUtils.getInstance().getTaskAll(mHandler, page);
			}
		});

		// The list is created before the adapter and kept; the handler fills it in place.
		data = new ArrayList<Map<String, Object>>();
		adapter = new AllTaskAdapter(this, data, R.layout.sy_a_item_list_alltask, from, to);
		listView.setAdapter(adapter);

		// page is still 1 on first load, so the reply replaces the empty list.
		HttpUtils.getInstance().getTaskAll(mHandler, page);

	}

	/**
	 * Codes by msg.what: 2 carries rows, 1 ends the refresh, 0 shows a network toast and -2 a data
	 * error toast; others are ignored. A weak reference lets the activity be collected while
	 * messages are pending.
	 */
	static class TaskHandler extends Handler {
		WeakReference<TaskAllActivity> reference;
		TaskAllActivity activity;

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			activity = reference.get();
			// Replies arriving after the activity is gone are dropped.
			if (activity == null) {
				return;
			}
			switch (msg.what) {
			case 2:
				Debug.log(TAG, "Msg.what------>MSG_REQUEST_TASKLIST");
				if (activity.page == 1)
					activity.data.clear();
				activity.data.addAll((List<Map<String, Object>>) msg.obj);
				activity.adapter.notifyDataSetChanged();
				break;
			case 1:
				activity.listView.onRefreshComplete();
				break;
			case 0:
				AppContext.toastMsg("您的网络状态似乎不佳", Toast.LENGTH_LONG).show();
				break;
			case -2:
				Toast.makeText(AppContext.getInstance(), "数据错误", Toast.LENGTH_SHORT).show();
				break;
			}
		}

		TaskHandler(TaskAllActivity activity) {
			reference = new WeakReference<TaskAllActivity>(activity);
		}

	}

	/**
	 * Field initializers run at construction, before onCreate, so init can pass mHandler although
	 * it is declared below.
	 */
	private Handler mHandler = new TaskHandler(this);

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any menu item closes the screen.
		finish();
		return super.onOptionsItemSelected(item);
	}
}
