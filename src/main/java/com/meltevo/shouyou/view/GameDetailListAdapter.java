/*
 * Shows a list of games in a ListView, giving each row one of two layouts by the game's state: a
 * plain row with an action button, or a progress row while a download is waiting, running, paused
 * or has failed. Button clicks change the GameInfo state, call notifyDataSetChanged, and start or
 * pause tasks in DownloadManager with a ProgressListener bound to that row's position. The
 * listener posts messages to mHandler, which changes the state back on the handler's thread or
 * writes progress straight into the visible row. State lives in the GameInfo objects of the
 * caller's SparseArray, so the caller sees every change.
 */
package com.meltevo.shouyou.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.meltevo.shouyou.R;
import com.meltevo.shouyou.bean.GameInfo;
import com.meltevo.shouyou.util.DownloadManager;
import com.meltevo.shouyou.util.InstalledPackage;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

public class GameDetailListAdapter extends BaseAdapter {
	/**
	 * Keyed by row position: keys must run from 0 to size()-1, because getCount uses size() while
	 * getItem and bindView look rows up by key.
	 */
	SparseArray<GameInfo> listData = null;
	private LayoutInflater inflater = null;
	/**
	 * View type values must lie in 0..getViewTypeCount()-1, which is why they are 0 and 1.
	 */
	private final int ItemType_normal = 0;
	private final int ItemType_download = 1;
	private Context mContext;
	private ListView listView;
	/**
	 * A Handler built with no Looper argument binds to the looper of the thread that creates the
	 * adapter, so listener callbacks from download threads run their view and state changes there.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:// 正在下载
				updateProgress(msg.arg2, (int[]) msg.obj);
				break;
			case 1:// 下载完成
				downloadComplete(msg.arg1);
				break;
			case 2:// 下载暂停
				pauseDownload(msg.arg1);
				break;
			case 3:// 下载开始
				startProgress(msg.arg1);
				break;
			default:
				break;
			}

		}
	};

	public GameDetailListAdapter(Context context, ListView listView, SparseArray<GameInfo> listData) {
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.listData = listData;
		this.mContext = context;
		this.listView = listView;
	}

	@Override
	public int getCount() {
		return listData.size();
	}

	@Override
	public Object getItem(int position) {
		return listData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		GameInfo newsModel = listData.get(position);
		int state = newsModel.getState();
		// Any of these four states gets the progress layout; all other states get the plain one.
		if (state == GameInfo.GAME_STATE_DOWNING || state == GameInfo.GAME_STATE_PAUSE || state == GameInfo.GAME_STATE_DOWN_WAIT || state == GameInfo.GAME_STATE_DOWN_ERROR) {
			return ItemType_download;
		}
		return ItemType_normal;
	}

	@Override
	public int getViewTypeCount() {
		// Two types let ListView recycle each layout only into rows of the same type, so the cast
		// of getTag() in bindView matches the holder that was stored.
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int itemType = getItemViewType(position);
		// Only new views are inflated and given a holder; a recycled convertView already carries
		// the right holder for its type.
		if (convertView == null) {
			switch (itemType) {
			case ItemType_normal:
				ViewHolder_1 holder0 = new ViewHolder_1();
				convertView = this.inflater.inflate(R.layout.sy_a_item_list_game_category_0, null);

				holder0.icon = (ImageView) convertView.findViewById(R.id.icon_game);
				holder0.gameName = (TextView) convertView.findViewById(R.id.GameNameTextView);
				holder0.gameType = (TextView) convertView.findViewById(R.id.GameTypeTextView);
				holder0.gameSize = (TextView) convertView.findViewById(R.id.GameSizeTextView);
				holder0.gamedes = (TextView) convertView.findViewById(R.id.GameDesc);
				holder0.btn = (Button) convertView.findViewById(R.id.operateButton);

				convertView.setTag(holder0);
				break;
			case ItemType_download:
				ViewHolder_2 holder1 = new ViewHolder_2();
				convertView = this.inflater.inflate(R.layout.sy_a_item_list_game_category_1, null);
				// 绑定控件
				holder1.icon = (ImageView) convertView.findViewById(R.id.icon_game);
				holder1.gameName = (TextView) convertView.findViewById(R.id.GameNameTextView);
				holder1.gamedes = (TextView) convertView.findViewById(R.id.GameDesc);
				holder1.progressBar = (ProgressBar) convertView.findViewById(R.id.downloadProgressBar);
				holder1.progressText = (TextView) convertView.findViewById(R.id.progressTextView);
				holder1.downloadState = (TextView) convertView.findViewById(R.id.progressStateTextView);
				holder1.btn = (Button) convertView.findViewById(R.id.operateButton);
				convertView.setTag(holder1);
				break;
			default:
				break;
			}
		}
		bindView(position, convertView);
		return convertView;
	}

	/**
	 * Runs on every getView, so text, button and click listener are reset each time a recycled
	 * view is shown for a new position.
	 */
	private void bindView(final int position, View convertView) {
		int itemType = getItemViewType(position);
		final GameInfo gameInfo = listData.get(position);
		switch (itemType) {
		case ItemType_normal:
			ViewHolder_1 holder0 = (ViewHolder_1) convertView.getTag();
			ImageLoader.getInstance().displayImage(gameInfo.getIconurl(), holder0.icon);
			holder0.gameName.setText(gameInfo.getName());
			holder0.gamedes.setText(gameInfo.getDescription());
			holder0.gameType.setText(gameInfo.getType());
			// For example a pkgSize of 45 shows "45MB".
			holder0.gameSize.setText(gameInfo.getPkgSize() + "MB");
			switch (gameInfo.getState()) {
			case GameInfo.GAME_STATE_NODOWN:
				holder0.btn.setText("下载");
				holder0.btn.setBackgroundResource(R.drawable.sy_a_selector_btn_download);
				break;
			case GameInfo.GAME_STATE_DOWNED:
				holder0.btn.setText("安装");
				holder0.btn.setBackgroundResource(R.drawable.sy_a_selector_btn_play);
				break;
			case GameInfo.GAME_STATE_REFRESH:
				holder0.btn.setText("更新");
				holder0.btn.setBackgroundResource(R.drawable.sy_a_selector_btn_download);
				break;
			case GameInfo.GAME_STATE_INSTALLED:
				holder0.btn.setText("开始玩");
				holder0.btn.setBackgroundResource(R.drawable.sy_a_selector_btn_play);
				break;
			default:
				break;
			}

			// The listener captures gameInfo and reads its state at click time, so a click acts on
			// the current state even if the row was bound earlier.
			holder0.btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					switch (gameInfo.getState()) {
					case GameInfo.GAME_STATE_NODOWN:
						// A new download waits until the listener's prepare posts message 3, which
						// moves the row to downloading; an update skips straight to downloading.
						gameInfo.setState(GameInfo.GAME_STATE_DOWN_WAIT);// 等待下载
						notifyDataSetChanged();
						DownloadManager.getInstance().addDownloadTask(gameInfo.getDownurl(),
								gameInfo.getName() + ".apk", new ProgressListener(position));
						break;
					case GameInfo.GAME_STATE_REFRESH:
						gameInfo.setState(GameInfo.GAME_STATE_DOWNING);// 开始下载
						notifyDataSetChanged();
						DownloadManager.getInstance().addDownloadTask(gameInfo.getDownurl(),
								gameInfo.getName() + ".apk", new ProgressListener(position));
						break;
					case GameInfo.GAME_STATE_DOWNED:
						Intent intent = new Intent();
						// The flag lets startActivity work when mContext is not an Activity.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.setAction(Intent.ACTION_VIEW);
						// Hands the APK at the stored local path to the system package installer.
						intent.setDataAndType(Uri.fromFile(new File(gameInfo.getLocalpath())),
								"application/vnd.android.package-archive");
						mContext.startActivity(intent);
						break;
					case GameInfo.GAME_STATE_INSTALLED:
						Intent i = InstalledPackage.getStartIntent(mContext, gameInfo.getPkgName());
						i.setAction(Intent.ACTION_MAIN);
						i.addCategory(Intent.CATEGORY_LAUNCHER);
						mContext.startActivity(i);
						break;

					default:
						break;
					}

				}
			});
			break;
		case ItemType_download:
			ViewHolder_2 holder1 = (ViewHolder_2) convertView.getTag();
			ImageLoader.getInstance().displayImage(gameInfo.getIconurl(), holder1.icon);
			holder1.gameName.setText(gameInfo.getName());
			holder1.gamedes.setText(gameInfo.getDescription());
			// Rows in the error state match no case here, so their button text, background and
			// state text keep whatever the view last showed.
			switch (gameInfo.getState()) {
			// In this state downloadState is not set here; its text comes from updateProgress.
			case GameInfo.GAME_STATE_DOWNING:// 下载中
				holder1.btn.setText("暂停");
				holder1.btn.setBackgroundResource(R.drawable.sy_a_selector_btn_play);
				break;
			case GameInfo.GAME_STATE_DOWN_WAIT:// 等待下载
				holder1.btn.setText("暂停");
				holder1.downloadState.setText("等待下载");
				holder1.btn.setBackgroundResource(R.drawable.sy_a_selector_btn_play);
				break;
			case GameInfo.GAME_STATE_PAUSE:
				holder1.btn.setText("继续");
				holder1.downloadState.setText("已暂停");
				holder1.btn.setBackgroundResource(R.drawable.sy_a_selector_btn_download);
				break;
			default:
				break;
			}
			holder1.btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					switch (gameInfo.getState()) {
					// A paused task ends without a callback, so the row is set to paused here. The
					// task id is the first 6 hex digits of the URL's MD5.
					case GameInfo.GAME_STATE_DOWNING:
					case GameInfo.GAME_STATE_DOWN_WAIT:
						gameInfo.setState(GameInfo.GAME_STATE_PAUSE);// 已暂停
						notifyDataSetChanged();
						// The task is looked up by an id derived from the download URL, so the
						// same URL always maps to the same task.
						DownloadManager.getInstance().pause(DownloadManager.taskId(gameInfo.getDownurl()));
						break;
					case GameInfo.GAME_STATE_PAUSE:
						// Resuming queues a fresh task with a new listener, whose prepare call
						// later moves the row back to downloading.
						gameInfo.setState(GameInfo.GAME_STATE_DOWN_WAIT);// 等待下载
						notifyDataSetChanged();
						DownloadManager.getInstance().addDownloadTask(gameInfo.getDownurl(),
								gameInfo.getName() + ".apk", new ProgressListener(position));
						break;

					default:
						break;
					}

				}
			});
			break;
		default:
			break;
		}
	}

	/**
	 * Holder for the plain layout, stored as the view's tag to avoid repeated findViewById calls.
	 */
	static class ViewHolder_1 {
		ImageView icon;
		TextView gameName;
		TextView gamedes;
		TextView gameType;
		TextView gameSize;
		Button btn;
	}

	/**
	 * Holder for the progress layout; updateProgress reaches these views through the same tag.
	 */
	static class ViewHolder_2 {
		ImageView icon;
		TextView gameName;
		TextView gamedes;
		ProgressBar progressBar;
		TextView progressText;
		TextView downloadState;
		Button btn;
	}

	/**
	 * Posts a download's start, progress (at most once a second, with the speed since the last
	 * report), end and failure to mHandler for the row at position.
	 */
	class ProgressListener implements DownloadManager.DownloadListener {
		int position;
		/**
		 * Starting at 0 makes the first report always pass the one second check, since the current
		 * time is far past 1000 ms.
		 */
		long time0 = 0;
		long progress0 = 0;

		ProgressListener(int position) {
			this.position = position;
		}

		public void prepare() {
			mHandler.obtainMessage(3, position, 0).sendToTarget();
		}

		public void downloading(long total, long current) {
			long time1 = System.currentTimeMillis();
			if (time1 - time0 >= 1000) {
				// The +1 keeps the divisor above zero. For example 2,000,000 new bytes over 1000
				// ms gives 2,000,000 * 1000 / 1001, about 1,998,001 bytes per second.
				int speed = (int) ((current - progress0) * 1000 / (time1 - time0 + 1));
				time0 = time1;
				progress0 = current;
				// Byte counts are cast to int to fit the int array and ProgressBar.
				mHandler.obtainMessage(0, 0, position, new int[] { (int) current, (int) total, speed }).sendToTarget();
			}
		}

		public void success(File file) {
			mHandler.obtainMessage(1, position, 0).sendToTarget();
		}

		public void onError(int code) {
			// Errors with this code post nothing, so the row keeps its current state; every other
			// error marks the row paused.
			if (code != DownloadManager.ERROR_CODE_3) {
				mHandler.obtainMessage(2, position, 0).sendToTarget();
			}
		}
	}

	/**
	 * Handles message 3; the resulting rebind shows the progress layout with the pause button.
	 */
	protected void startProgress(int position) {
		listData.get(position).setState(GameInfo.GAME_STATE_DOWNING);
		notifyDataSetChanged();
	}

	protected void pauseDownload(int position) {
		listData.get(position).setState(GameInfo.GAME_STATE_PAUSE);
		notifyDataSetChanged();
	}

	/**
	 * After the rebind the row switches to the plain layout with the install button.
	 */
	protected void downloadComplete(int position) {
		listData.get(position).setState(GameInfo.GAME_STATE_DOWNED);
		notifyDataSetChanged();
	}

	/**
	 * Message 0 carries the position in arg2, while messages 1 to 3 carry it in arg1. progress[0]
	 * is the bytes received, progress[1] is the total bytes and progress[2] the bytes per second.
	 */
	protected void updateProgress(int position, int[] progress) {
		// Converts bytes per second to megabytes with two decimals; for example 1,998,001 becomes
		// "1.91M/s".
		String speed = String.format("%.2f", progress[2] / (1024.0 * 1024.0)) + "M/s";
		// 更新对应的view
		if (position >= listView.getFirstVisiblePosition() && position <= listView.getLastVisiblePosition()) {
			// Child indexes count from the first visible row, so with rows 5 to 9 on screen,
			// position 7 is child 2.
			View view = listView.getChildAt(position - listView.getFirstVisiblePosition());
			ViewHolder_2 holder = (ViewHolder_2) view.getTag();
			holder.progressBar.setMax(progress[1]);
			holder.progressBar.setProgress(progress[0]);
			holder.downloadState.setText(speed);
			holder.progressText.setText(String.format("%.2f", progress[0] / (1024.0 * 1024.0)) + "M/"
					+ String.format("%.2f", progress[1] / (1024.0 * 1024.0)) + "M");
		}

	}

}
