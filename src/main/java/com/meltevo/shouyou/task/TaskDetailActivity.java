/*
 * Shows one task's detail and drives its download, install and play button. onResume asks
 * HttpUtils for the detail of tid with the logged-in user's name and session, and the reply comes
 * back as messages to mHandler. Message 2 stores the TaskInfo in the static info and calls
 * bindView, which fills the header, the HTML description and the rule list, while message 1 closes
 * the loading dialog. TaskRulesAdapter reads rules and info to draw each rule and to claim its
 * gold. What the button does depends on state, which the button, changeViewState and the download
 * callbacks all change.
 */
package com.meltevo.shouyou.task;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.meltevo.shouyou.R;
import com.meltevo.shouyou.app.AppContext;
import com.meltevo.shouyou.app.Debug;
import com.meltevo.shouyou.bean.User;
import com.meltevo.shouyou.service.TaskService;
import com.meltevo.shouyou.util.DownloadManager;
import com.meltevo.shouyou.util.HttpUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class TaskDetailActivity extends ActionBarActivity {
	public static final String TAG = "TaskDetailActivity";

	private WebView taskDetail;
	private TextView nameTv,sizeTv,duration;
	private ImageView iconIv;
	private ListView taskRuleList;// 任务规则
	private List<TaskRule> rules = new ArrayList<TaskRule>();
	private TaskRulesAdapter adapter;
	private ProgressDialog progressDialog;
	private String url = "",pkgName = "";
	private File file;
	private Button btn;// 任务按钮
	// 任务的状态：0 未下载，1 下载中，2 已暂停，3 已下载，5 已安装，6 下载出错
	private int state = 0,tid;
	// 下载任务的id
	private int download_id;
	/**
	 * Static, so it outlives this activity and every instance sees the detail last received;
	 * bindView and the adapter read it.
	 */
	private static TaskInfo info;
	DisplayImageOptions options;
	
	/**
	 * Created while the activity is constructed, so it runs on the main thread's looper; HttpUtils
	 * replies and download progress reach the UI through it.
	 */
	private Handler mHandler = new TaskDetailHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sy_activity_task);
		final ActionBar actionBar = getSupportActionBar();
		actionBar
				.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.sy_a_line_bottom_orange));
		actionBar.setCustomView(R.layout.sy_a_actionbar_webview);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		TextView title_text = (TextView) actionBar.getCustomView().findViewById(
				R.id.actionBarTitle);
		title_text.setText("任务详情");
		taskDetail = (WebView) findViewById(R.id.taskDetail);
		ImageView backBtn = (ImageView) actionBar.getCustomView().findViewById(
				R.id.actionBarBtn);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Not cancelable, but any key event sent to it finishes the activity; BACK also dismisses
		// the dialog first.
		progressDialog = new ProgressDialog(this,
				ProgressDialog.THEME_HOLO_LIGHT);
		progressDialog.setMessage("正在加载");
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dialog.dismiss();
				}
				finish();
				return false;
			}
		});
		init();
	}
	
	/**
	 * The handler calls this on message 4 to fetch the detail again; it needs a logged-in user,
	 * since getInfo() is dereferenced without a check.
	 */
	public void getData(){
		HttpUtils.getInstance().getTaskDetail(mHandler, AppContext.getInstance()
				.getInfo().getName(), AppContext.getInstance().getInfo()
				.getSessionid(), tid);
	}

	@Override
	protected void onResume() {
		// The detail is asked for with the user's session, so a logged-out user gets none.
		if (AppContext.getInstance().getInfo() == null) {
			AppContext.toastMsg("未登录", Toast.LENGTH_SHORT).show();
			finish();
			super.onResume();
			return;
		}
		// Shown on every resume, so the detail reloads each time the screen returns; message 1
		// closes it.
		progressDialog.show();
		HttpUtils.getInstance().getTaskDetail(mHandler, AppContext.getInstance()
				.getInfo().getName(), AppContext.getInstance().getInfo()
				.getSessionid(), tid);
		super.onResume();
	}

	// 更改下载按钮状态
	private void changeViewState() {
		// Only ever moves to 5; when pkgName is not installed, state and the button text keep
		// their current values.
		boolean isInstalled = AppContext.getInstance().isAppInstalled(pkgName);
		if (isInstalled) {
			state = 5;
			btn.setText("开始玩");
		}
	}

	private void init() {
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.sy_a_bef_img) //设置图片在下载期间显示的图片
		.showImageForEmptyUri(R.drawable.sy_a_bef_img)//设置图片Uri为空或是错误的时候显示的图片
		.showImageOnFail(R.drawable.sy_a_bef_img)  //设置图片加载/解码过程中错误时候显示的图片
		.cacheInMemory(true)//设置下载的图片是否缓存在内存中
		.cacheOnDisk(true)//设置下载的图片是否缓存在SD卡中
		.considerExifParams(true)  //是否考虑JPEG图像EXIF参数（旋转，翻转）
		.build();//构建完成
		
		btn = (Button) findViewById(R.id.btn);
		Intent intent = getIntent();
		// The starting Intent must carry an int extra "tid"; with no extras at all, getExtras()
		// returns null and this throws.
		tid = intent.getExtras().getInt("tid");
		iconIv = (ImageView) findViewById(R.id.taskIcon);
		nameTv = (TextView) findViewById(R.id.taskName);
		sizeTv = (TextView) findViewById(R.id.taskSize);
		duration = (TextView) findViewById(R.id.duration);
		taskRuleList = (ListView) findViewById(R.id.taskRule);
		adapter = new TaskRulesAdapter();
		taskRuleList.setAdapter(adapter);
	}
	
	private void bindView(){
		// tid is replaced by the id in the reply, and url and pkgName come only from here, so the
		// button has nothing to download before the first reply.
		tid = info.getTaskId();
		url = info.getUrl();
		pkgName = info.getPkgName();
		nameTv.setText(info.getTaskName());
		sizeTv.setText(info.getTaskSize() + "M");
		duration.setText("已试玩:" + info.getDuration() + "秒");
		
		ImageLoader.getInstance().displayImage(info.getTaskIcon(), iconIv, options);
		// Undoes three HTML escapes before rendering, e.g. &lt;b&gt; becomes <b> and &quot;
		// becomes a double quote.
		String html = info.getTaskDetail().replaceAll("&quot;", "\"").replaceAll("&lt;", "<").replaceAll("&gt;", ">");
		taskDetail.loadData(html, "text/html;charset=utf-8", "UTF-8");

		// Refills the same list the adapter reads, then notifies it so the ListView redraws from
		// the new rules.
		rules.clear();
		rules.addAll(info.getRules());
		adapter.notifyDataSetChanged();
		changeViewState();
	}

	static class TaskDetailHandler extends Handler{
		
		/**
		 * Weak, so messages still queued after the activity is gone don't keep it in memory; once
		 * it is collected they are dropped.
		 */
		private WeakReference<TaskDetailActivity> reference;
		
		TaskDetailHandler(TaskDetailActivity activity){
			reference = new WeakReference<TaskDetailActivity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			TaskDetailActivity activity = reference.get();
			if (activity == null) {
				return;
			}
			switch (msg.what) {
			case 1:// 关闭加载框
				if (activity.progressDialog.isShowing()) {
					activity.progressDialog.dismiss();
				}
				break;
			case -1:// 加载失败
				AppContext.toastMsg((String) msg.obj, Toast.LENGTH_LONG).show();
				break;
			case 2:// 任务详情返回
				Debug.log(TAG, "Msg.what------>MSG_REQUEST_TASKLIST");
				info = (TaskInfo)msg.obj;
				activity.bindView();
				break;
			case 4:// 重新请求任务详情
				activity.getData();
				break;
			case 0:// 请求失败
				AppContext.toastMsg("您的网络似乎不太好",
						Toast.LENGTH_LONG).show();
				break;
			case -2:
				Toast.makeText(AppContext.getInstance(), "", Toast.LENGTH_SHORT).show();
				break;	
			default:
				break;
			}
			super.handleMessage(msg);
		}
		
	}
	
	// 任务规则的adapter
	class TaskRulesAdapter extends BaseAdapter {

		/**
		 * Rules and separators alternate: 3 rules give 5 rows, with rules at 0, 2 and 4 and
		 * separators at 1 and 3.
		 */
		@Override
		public int getCount() {
			// 每两条规则之间插入一行分隔
			return rules.size() * 2 - 1;
		}

		@Override
		public Object getItem(int position) {
			return rules.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		// 不同类型的的view个数
		@Override
		public int getViewTypeCount() {
			return 2;
		}

		// 返回child类型
		@Override
		public int getItemViewType(int position) {
			return super.getItemViewType(position);
		}

		/**
		 * Inflates a new row on every call without reusing convertView. Even positions show rule
		 * (position+1)/2, e.g. 4 gives 5/2 = 2; odd positions are disabled separator rows.
		 */
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View view = null;
			// 分隔行
			if (position % 2 == 1) {
				view = getLayoutInflater().inflate(R.layout.aaaa, null);
				view.setEnabled(false);
			} else {
				final int ptime;
				int ruleIndex = (position + 1) / 2;
				LinearLayout itemView = (LinearLayout) getLayoutInflater()
						.inflate(R.layout.sy_a_item_rule, null);
				ImageView imageView = (ImageView) itemView
						.findViewById(R.id.imageView);
				TextView tv = (TextView) itemView.findViewById(R.id.textView);
				TextView taskStatus = (TextView) itemView
						.findViewById(R.id.taskStatus);
				
				String rule_1 = getString(R.string.sy_a_task_rule_1, rules.get(ruleIndex).getTime());
				String rule_2 = getString(R.string.sy_a_task_rule_2, rules.get(ruleIndex).getGold());
				
				StringBuffer rule = new StringBuffer();
				rule.append(rule_1).append(rule_2);
				tv.setText(rule.substring(0));

				// 已领取
				if (rules.get(ruleIndex).getIsgot() == 1) {
					imageView
							.setImageResource(R.drawable.sy_a_task_icon_3);
					taskStatus.setText("已领取");
					taskStatus.setEnabled(false);
				}else {
					// 未领取，试玩时间足够时可领取
					ptime = rules.get(ruleIndex).getTime();
					// Integer division of the played duration by 60, compared with the rule time:
					// a duration of 130 gives 2, so a rule with time 2 becomes claimable, while
					// one with time 3 keeps its default look and gets no click handler.
					if (info.getDuration() / 60 - ptime >= 0) {
						imageView
						.setImageResource(R.drawable.sy_a_task_icon_1);
						taskStatus.setText("点击领取");
						// 领取奖励
						itemView.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// Passes task tid and this rule's time; the reply is delivered to
								// mHandler.
								HttpUtils.getInstance().getTaskGold(
										mHandler,
										AppContext.getInstance().getInfo()
												.getName(),
										AppContext.getInstance().getInfo()
												.getSessionid(), tid, ptime);
							}
						});
					}
				}
				view = itemView;
			}
			return view;
		}
	}

	// 点击事件
	public void btn(final View v) {
		// 0 or 2 add a download task, 1 pauses it, 5 launches the game and starts TaskService with
		// tid and pkgName, and 3 and 4 install the downloaded file; other states, such as 6, do
		// nothing.
		Debug.log("TaskDetailActivity", "state=====>>>>>>>>" + state);
		switch (state) {
		case 0:// 未下载
		case 2:// 已暂停
			// Set before the task is added, so a second tap while downloading pauses it instead of
			// adding another task.
			state = 1;
			download_id = DownloadManager.getInstance().addDownloadTask(
					url,
					pkgName + ".apk",
					new DownloadManager.DownloadListener() {
						@Override
						public void success(File apkfile) {
							// The file is kept so that a later tap in state 3 can install it
							// again.
							file = apkfile;
							state = 3;
							AppContext.getInstance().installApk(file);
						}

						@Override
						public void onError(int errorCode) {
							// Error code 0 is treated as downloaded (state 3); any other code sets
							// state 6, which the button ignores.
							if (errorCode == 0) {
								state = 3;
							}else {
								state = 6;
							}
						}

						@Override
						public void downloading(final long count, final long current) {
							// Posted through mHandler so the button text changes on the main
							// thread; e.g. count 2000 and current 500 show 下载25%.
							mHandler.post(new Runnable() {
								
								@Override
								public void run() {
									((Button)v).setText("下载"+ current*100/count + "%");
								}
							});
						}

						@Override
						public void prepare() {
							//准备下载
							state = 1;
						}
					});
			break;
		case 1:// 下载中
			DownloadManager.getInstance().pause(download_id);
			state = 2;
			break;
		case 5:// 已安装，开始试玩
			{
				User user = AppContext.getInstance().getInfo();
				AppContext.getInstance().startApp(pkgName);
				Debug.log(TAG, "user----->"+ (user == null?"null":"notnull"));
				Intent intent = new Intent(this, TaskService.class);
				intent.putExtra("tid", tid);
				intent.putExtra("pkgName", pkgName);
				startService(intent);
			}
			break;
		case 3:// 已下载
			// file is set only by the success callback; before that it is null.
			AppContext.getInstance().installApk(file);
			break;
		case 4:
			AppContext.getInstance().installApk(file);
			break;
		default:
			break;
		}
	}
}
