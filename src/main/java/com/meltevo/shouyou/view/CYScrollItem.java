/*
 * A list row that shows one game's download state and turns clicks on its single button into the
 * next step: start or resume a download, pause, install the downloaded package, or launch the
 * installed app. setData must run after the row's layout is inflated. It looks up the child views,
 * copies the state from the GameInfo and attaches the click listener. The click listener and
 * mHandler both read and rewrite the same state field, so the button label and the action of the
 * next click stay in step.
 */
package com.meltevo.shouyou.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.meltevo.shouyou.R;
import com.meltevo.shouyou.app.AppContext;
import com.meltevo.shouyou.bean.GameInfo;
import com.meltevo.shouyou.util.GameInfoDao;

import java.io.File;

/**
 * 下载列表的Item
 * 
 * 下载状态 0// 首次安装 1// 下载中 2// 暂停 3// 待安装 4// 有更新 5// 已安装
 * 
 */
public class CYScrollItem extends LinearLayout {
	protected static final int MSG_PROGRESSBAR_UPDATE = 0;
	private ProgressBar progressBar;
	private TextView progressText;
	private TextView stateText;
	private Button button;
	private LinearLayout downLayout;
	private LinearLayout preDownLayout;
	private GameInfo gameInfo;
	/**
	 * Stays NODOWN until setData copies the game's own state; every click is dispatched on this
	 * value.
	 */
	private int state = GameInfo.GAME_STATE_NODOWN;

	@SuppressLint("NewApi")
	public CYScrollItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	public CYScrollItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public CYScrollItem(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * Needs setData to have run first, because button is only assigned there; only the label and
	 * state change, not the background.
	 */
	public void setInstalled() {
		state = GameInfo.GAME_STATE_INSTALLED;
		button.setText("开始玩");
	}

	protected static final int MSG_THREAD_COMPLETE = 10;
	protected static final int MSG_STARTDOWNLOAD = 11;
	protected static final int MSG_PAUSEDOWNLOAD = 12;
	protected static final int MSG_FILESIZE = 13;
	protected static final int MSG_DONESIZE = 14;
	protected static final int MSG_DONE = 15;
	protected static final int MSG_DOWNLOAD_SUCCESSS = 100;
	/**
	 * A Handler built with no Looper argument binds to the thread that creates this view, so these
	 * view updates run on that thread; its cases switch on raw numbers rather than on the MSG_
	 * constants above.
	 */
	private Handler mHandler = new Handler() {
		// Downloaded bytes from the previous progress message, so the rate shown is the growth
		// between two consecutive updates.
		private int lastSize = 0;

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 1:// 更新进度: obj = {已下载字节, 总字节}
				int[] progress = (int[]) msg.obj;
				progressBar.setMax(progress[1]);
				progressBar.setProgress(progress[0]);
				// Byte counts are shown in MiB with two decimals, e.g. 5,242,880 of 10,485,760
				// bytes displays "5.00M/10.00M".
				progressText.setText(new StringBuilder()
						.append(String.format("%.2f", progress[0] / 1048576.0))
						.append("M/")
						.append(String.format("%.2f", progress[1] / 1048576.0))
						.append("M").toString());
				// Example: 3,670,016 bytes after 2,097,152 gives delta 1.5, shown as "1.50M/s"; a
				// delta of 0.5 takes the else branch and shows "500Kb/s".
				float delta = (float) ((progress[0] - lastSize) / 1048576.0);
				if (delta > 1)
					stateText.setText(new StringBuilder().append(
							String.format("%.2f", delta)).append("M/s"));
				else
					stateText.setText(new StringBuilder().append(
							(int) (delta * 1000)).append("Kb/s"));
				lastSize = progress[0];
				break;
			// Hides the progress area and moves to the downloaded state, so the next click opens
			// the package installer.
			case 10:// 下载完成
				preDownLayout.setVisibility(View.VISIBLE);
				downLayout.setVisibility(View.GONE);
				button.setText("安装");
				state = GameInfo.GAME_STATE_DOWNED;
				break;
			// State is left unchanged here, so the button still acts as pause.
			case 111:// 下载出错
				if (AppContext.getInstance().isNetworkConnected())
					stateText.setText("正在重连");
				else
					stateText.setText("网络错误");
				break;
			case 11:
				button.setText("开始玩");
				state = GameInfo.GAME_STATE_DOWNED;
				break;
			case 2:// 已暂停
				stateText.setText("已暂停");
				state = GameInfo.GAME_STATE_PAUSE;
				button.setText("继续");
				button.setBackgroundResource(R.drawable.sy_a_selector_btn_download);
				break;
			default:
				break;
			}
		}
	};
	private Context context;

	/**
	 * Hands the file to the system package installer through a VIEW intent with the APK MIME type;
	 * NEW_TASK lets the start succeed from a non-Activity context.
	 */
	private void openFile(File file) {
		Log.e("OpenFile", file.getName());
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(android.content.Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		context.startActivity(intent);
	}

	/**
	 * Every child id looked up below must exist in the inflated row, or the setText and
	 * setOnClickListener calls on the missing view throw NullPointerException.
	 */
	public void setData(GameInfo gameinfo) {
		this.gameInfo = gameinfo;
		state = gameInfo.getState();// 根据逻辑设置显示界面

		downLayout = (LinearLayout) findViewById(R.id.DownView);
		preDownLayout = (LinearLayout) findViewById(R.id.PREDownView);
		// 设置按钮
		button = (Button) findViewById(R.id.operateButton);
		progressBar = (ProgressBar) findViewById(R.id.downloadProgressBar);
		progressText = (TextView) findViewById(R.id.progressTextView);
		stateText = (TextView) findViewById(R.id.progressStateTextView);

		// Only the label and background are set here; NODOWN and any other state keep the layout's
		// default button text.
		switch (state) {
		case GameInfo.GAME_STATE_REFRESH:// 有更新
			button.setText("更新");
			break;
		case GameInfo.GAME_STATE_DOWNING:// 下载中
			button.setBackgroundResource(R.drawable.sy_a_selector_btn_play);
			button.setText("暂停");
			break;
		case GameInfo.GAME_STATE_DOWNED:// 需要安装
			button.setBackgroundResource(R.drawable.sy_a_selector_btn_play);
			button.setText("安装");
			break;
		case GameInfo.GAME_STATE_PAUSE:// 暂停
			button.setText("继续");
			break;
		case GameInfo.GAME_STATE_INSTALLED:// 已安装
			button.setBackgroundResource(R.drawable.sy_a_selector_btn_play);
			button.setText("开始玩");// 按钮
			break;
		default:
			break;
		}
		// Each case updates the views and then the state, so the following click follows the new
		// state; with no default branch, any state not listed ignores clicks.
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// 状态不同操作不同
				switch (state) {
				// Identical to the NODOWN case: shows the progress area, queues the download and
				// switches the button to pause.
				case GameInfo.GAME_STATE_REFRESH:// 有更新 点击开始下载
					downLayout.setVisibility(View.VISIBLE);
					preDownLayout.setVisibility(View.GONE);
					button.setBackgroundResource(R.drawable.sy_a_selector_btn_play);
					button.setText("暂停");
					startDownload();
					stateText.setText("等待下载");
					state = GameInfo.GAME_STATE_DOWNING;
					break;
				case GameInfo.GAME_STATE_PAUSE:// 点击继续
					startDownload();
					button.setBackgroundResource(R.drawable.sy_a_selector_btn_play);
					button.setText("暂停");
					stateText.setText("等待下载");
					preDownLayout.setVisibility(View.GONE);
					downLayout.setVisibility(View.VISIBLE);
					state = GameInfo.GAME_STATE_DOWNING;
					break;
				case GameInfo.GAME_STATE_DOWNING:// 下载中点击 暂停
					// The queued record is marked paused; the paused label and the "继续" text come
					// from handler message 2.
					new GameInfoDao(context).setState(GameInfo.GAME_STATE_PAUSE, gameInfo.getDownurl());
					mHandler.sendEmptyMessage(2);
					state = GameInfo.GAME_STATE_PAUSE;
					break;
				case GameInfo.GAME_STATE_NODOWN:// 首次安装 显示点击显示 进度条
					downLayout.setVisibility(View.VISIBLE);
					preDownLayout.setVisibility(View.GONE);
					button.setBackgroundResource(R.drawable.sy_a_selector_btn_play);
					button.setText("暂停");
					startDownload();
					stateText.setText("等待下载");
					state = GameInfo.GAME_STATE_DOWNING;
					break;
				case GameInfo.GAME_STATE_DOWNED:// 完成下载后 点击安装
					// The APK path is built from the game name, not from the filePath recorded in
					// startDownload.
					openFile(new File(GameInfo.getGamePath(gameInfo.getName())));
					break;
				case GameInfo.GAME_STATE_INSTALLED:// 已安装 点击开始玩
					// The game is added to the play list before its package is launched.
					AppContext.getInstance().addToPlayList(gameInfo);
					AppContext.getInstance().startApp(gameInfo.getPkgName());
					break;
				}
			}
		});
	}

	/**
	 * Queues the game id through GameInfoDao and records the game's local path in filePath.
	 */
	private void startDownload() {
		GameInfoDao dao = new GameInfoDao(context);
		dao.addToDownloadList(gameInfo.getGameid());
		filePath = gameInfo.getLocalpath();// 设置要下载的文件路径
	}

	private String filePath;
	private int index;

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}
}
