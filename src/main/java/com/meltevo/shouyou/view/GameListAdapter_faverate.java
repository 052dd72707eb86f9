/*
 * Shows a list of games in a ListView and drives each game's download, install and launch from its
 * row button. Each row is typed from the game's state, normal or in-progress download, and gets
 * its own layout and holder. Button clicks start or pause downloads through DownloadManager, which
 * reports back on a ProgressListener. The listener posts messages to mHandler, which changes the
 * game's state or redraws the progress of a visible row. The AppContext.downloadGames map is
 * shared with the rest of the app and overrides this adapter's own record for any game being
 * downloaded.
 */
package com.meltevo.shouyou.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.meltevo.shouyou.GiftDetailActivity;
import com.meltevo.shouyou.R;
import com.meltevo.shouyou.app.AppContext;
import com.meltevo.shouyou.app.Debug;
import com.meltevo.shouyou.bean.GameInfo;
import com.meltevo.shouyou.util.DownloadManager;
import com.meltevo.shouyou.util.GameInfoDao;
import com.meltevo.shouyou.util.StrUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class GameListAdapter_faverate extends BaseAdapter {
	/**
	 * Keyed by list position, not by game id, so every lookup here uses get(position); a position
	 * with no key returns null.
	 */
	SparseArray<GameInfo> listData = null;
	private LayoutInflater inflater = null;
	private Context mContext;
	private ListView listView;
	/**
	 * Row types must stay 0 and 1, because getViewTypeCount returns 2 and ListView recycles views
	 * only within the same type.
	 */
	private final int ItemType_normal = 0;
	private final int ItemType_download = 1;
	DisplayImageOptions options;
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

	public GameListAdapter_faverate(Context ctx, ListView listview, SparseArray<GameInfo> data) {
		inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Loading, empty-URI and failed images all show the same placeholder; icons are cached in
		// memory and on disk and drawn with corners rounded by 20.
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.sy_a_bef_img).showImageForEmptyUri(R.drawable.sy_a_bef_img).showImageOnFail(R.drawable.sy_a_bef_img).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).displayer(new RoundedBitmapDisplayer(20)).build();
		listData = data;
		mContext = ctx;
		listView = listview;
	}

	public int getCount() {
		return listData.size();
	}

	public Object getItem(int position) {
		return listData.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// This method has side effects: it swaps in the shared download record and marks installed
		// games, so calling it also updates the data that bindView reads next.
		GameInfo info = listData.get(position);
		if (AppContext.downloadGames.get(info.getGameid()) != null) {
			info = AppContext.downloadGames.get(info.getGameid());
			// Writing the shared record back into listData lets later progress updates, which
			// mutate that same object, show up here.
			listData.put(position, info);
		}

		// An installed package wins over any download state: the game leaves the shared download
		// map and becomes INSTALLED, which makes it a normal row.
		if (AppContext.getInstance().isAppInstalled(info.getPkgName())) {
			AppContext.downloadGames.delete(info.getGameid());
			info.setState(GameInfo.GAME_STATE_INSTALLED);
		}
		int state = info.getState();

		// Only DOWNING, PAUSE, DOWN_WAIT and DOWN_ERROR use the progress layout; NODOWN, DOWNED,
		// REFRESH and INSTALLED use the button layout.
		if (state == GameInfo.GAME_STATE_DOWNING || state == GameInfo.GAME_STATE_PAUSE || state == GameInfo.GAME_STATE_DOWN_WAIT || state == GameInfo.GAME_STATE_DOWN_ERROR) {
			return ItemType_download;
		} else {
			return ItemType_normal;
		}
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		Log.v("GameListAdapter", "getView");
		View currentView = convertView;
		ViewHolder_1 holder_1 = null;

		ViewHolder_2 holder_2 = null;
		// The type is worked out before the recycled view is checked, so a recycled view always
		// matches this row's layout.
		int type = getItemViewType(position);
		if (currentView == null) {
			switch (type) {
			case ItemType_normal:
				holder_1 = new ViewHolder_1();
				currentView = inflater.inflate(R.layout.sy_a_item_list_game_faverate_1, null);
				holder_1.icon = (ImageView) currentView.findViewById(R.id.icon_game);
				holder_1.gameName = (TextView) currentView.findViewById(R.id.GameNameTextView);
				holder_1.ratingBar = (RatingBar) currentView.findViewById(R.id.GameScoreRatingBar);
				holder_1.gameSize = (TextView) currentView.findViewById(R.id.GameSizeTextView);
				holder_1.btn = (Button) currentView.findViewById(R.id.operateButton);
				currentView.setTag(holder_1);
				break;
			case ItemType_download:
				holder_2 = new ViewHolder_2();
				currentView = inflater.inflate(R.layout.sy_a_item_list_game_2, null);
				holder_2.icon = (ImageView) currentView.findViewById(R.id.icon_game);
				holder_2.gameName = (TextView) currentView.findViewById(R.id.GameNameTextView);
				holder_2.ratingBar = (RatingBar) currentView.findViewById(R.id.GameScoreRatingBar);
				holder_2.progressBar = (ProgressBar) currentView.findViewById(R.id.downloadProgressBar);
				holder_2.progressText = (TextView) currentView.findViewById(R.id.progressTextView);
				holder_2.downloadState = (TextView) currentView.findViewById(R.id.progressStateTextView);
				holder_2.btn = (Button) currentView.findViewById(R.id.operateButton);
				currentView.setTag(holder_2);
				break;
			default:
				break;
			}

		}
		// The view id is set to the list position on every bind, as recycled views move between
		// rows.
		currentView.setId(position);
		bindView(position, currentView);
		return currentView;
	}

	/**
	 * Carries the row position and game id into each download callback; the handler methods
	 * compare the id with the game now at that position and ignore the message if they differ.
	 */
	class ProgressListener implements DownloadManager.DownloadListener {
		int position;
		int gameid;

		ProgressListener(int pos, int gid) {
			position = pos;
			gameid = gid;
		}

		long time0 = 0;
		long time1 = 0;
		long progress0 = 0;
		long progress1 = 0;

		@Override
		public void prepare() {
			// Message 3 is handled by startProgress and moves the row to DOWNING.
			mHandler.obtainMessage(3, position, gameid).sendToTarget();
		}

		@Override
		public void downloading(long max, long progress) {

			time1 = System.currentTimeMillis();
			// time0 starts at 0, so the first callback always passes the check below and reports a
			// speed of about 0.
			long delta = time1 - time0;

			// Report progress and speed (kb/s) at most once per second
			if (delta >= 1000) {
				progress1 = progress;
				// Bytes per millisecond scaled to kb/s; the +1 avoids dividing by zero. Example:
				// 2097152 bytes in 1000 ms gives 2097152000/1001 = 2095056, then /1024 = 2045.
				int speed = (int) ((progress1 - progress0) * 1000 / (time1 - time0 + 1) / 1024);
				time0 = time1;
				progress0 = progress1;
				int[] result = new int[] { (int) progress, (int) max, speed };
				// Message 0 carries {progress, max, speed} to updateProgress; the casts to int
				// limit sizes to the int range.
				mHandler.obtainMessage(0, position, gameid, result).sendToTarget();
			}

		}

		@Override
		public void success(File apk) {
			String url = StrUtils.getUrl(gameid);
			// The saved download record is removed before installing, and message 1 then marks the
			// row DOWNED.
			new GameInfoDao(AppContext.getInstance()).delete(url);
			AppContext.getInstance().installApk(apk);
			mHandler.obtainMessage(1, position, gameid).sendToTarget();
		}

		@Override
		public void onError(int errorCode) {
			String errorMsg;
			// Both known codes send message 2 ("file does not exist" or "download error"); the
			// handler ignores the text and sets PAUSE, so the row offers to resume. Other codes
			// post nothing.
			switch (errorCode) {
			case DownloadManager.ERROR_CODE_1:
				errorMsg = "文件不存在";
				Debug.log("TAG", "errorCode_____"+errorCode);
				mHandler.obtainMessage(2, position, gameid, errorMsg).sendToTarget();
				break;
			case DownloadManager.ERROR_CODE_2:
				errorMsg = "下载错误";
				mHandler.obtainMessage(2, position, gameid, errorMsg).sendToTarget();
				break;
			default:
				break;
			}
		}
	}

	private void bindView(final int position, View convertView) {
		Log.v("GameListAdapter", "bindView");
		ViewHolder_1 holder_1 = null;
		ViewHolder_2 holder_2 = null;
		final int iPosition = position;
		int type = getItemViewType(position);
		final GameInfo gameInfo = listData.get(position);

		// Tapping anywhere on the row opens the game's detail screen, with request set to 1.
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, GiftDetailActivity.class);
				intent.putExtra("gameid", gameInfo.getGameid());
				intent.putExtra("request", 1);
				intent.putExtra("name", gameInfo.getName());
				mContext.startActivity(intent);
			}
		});
		switch (type) {
		case ItemType_normal:
			holder_1 = (ViewHolder_1) convertView.getTag();
			ImageLoader.getInstance().displayImage(gameInfo.getIconurl(), holder_1.icon, options, animateFirstListener);
			holder_1.gameName.setText(gameInfo.getName());
			holder_1.ratingBar.setRating(gameInfo.getScore());
			holder_1.gameSize.setText(gameInfo.getPkgSize() + "MB");
			// The button label follows the state: download, install, update or play. Other states
			// leave the recycled button's old text.
			switch (gameInfo.getState()) {
			case GameInfo.GAME_STATE_NODOWN:
				holder_1.btn.setText("下载");
				holder_1.btn.setBackgroundResource(R.drawable.sy_a_selector_btn_download);
				break;
			case GameInfo.GAME_STATE_DOWNED:
				holder_1.btn.setText("安装");
				holder_1.btn.setBackgroundResource(R.drawable.sy_a_selector_btn_play);
				break;
			case GameInfo.GAME_STATE_REFRESH:
				holder_1.btn.setText("更新");
				holder_1.btn.setBackgroundResource(R.drawable.sy_a_selector_btn_download);
				break;
			case GameInfo.GAME_STATE_INSTALLED:
				holder_1.btn.setText("开始玩");
				holder_1.btn.setBackgroundResource(R.drawable.sy_a_selector_btn_play);
				break;
			default:
				break;
			}
			holder_1.btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The state is read at click time, not bind time, because gameInfo may have
					// changed since the row was drawn.
					switch (gameInfo.getState()) {
					case GameInfo.GAME_STATE_NODOWN:
						// The row shows DOWN_WAIT at once; putting the game into the shared map
						// lets getItemViewType keep it a download row.
						gameInfo.setState(GameInfo.GAME_STATE_DOWN_WAIT);
						notifyDataSetChanged();
						GameInfoDao dao = new GameInfoDao(AppContext.getInstance());
						dao.saveGameInfo(gameInfo);
						DownloadManager.getInstance().addDownloadTask(gameInfo.getDownurl(), gameInfo.getName() + ".apk", new ProgressListener(iPosition, gameInfo.getGameid()));
						AppContext.downloadGames.put(gameInfo.getGameid(), gameInfo);
						break;
					case GameInfo.GAME_STATE_DOWNED:
						AppContext.getInstance().installApk(gameInfo.getLocalpath());
						break;
					case GameInfo.GAME_STATE_REFRESH:
						// The update path neither saves the record nor puts it in the shared
						// download map.
						gameInfo.setState(GameInfo.GAME_STATE_DOWNING);
						notifyDataSetChanged();
						DownloadManager.getInstance().addDownloadTask(gameInfo.getDownurl(), gameInfo.getName() + ".apk", new ProgressListener(iPosition, gameInfo.getGameid()));
						break;
					case GameInfo.GAME_STATE_INSTALLED:
						AppContext.getInstance().addToPlayList(gameInfo);
						AppContext.getInstance().startApp(gameInfo.getPkgName());
						break;
					default:
						break;
					}
				}
			});
			break;
		case ItemType_download:
			holder_2 = (ViewHolder_2) convertView.getTag();
			ImageLoader.getInstance().displayImage(gameInfo.getIconurl(), holder_2.icon, options, animateFirstListener);
			holder_2.gameName.setText(gameInfo.getName());
			holder_2.ratingBar.setRating(gameInfo.getScore());
			holder_2.progressBar.setMax(gameInfo.getSize());
			holder_2.progressBar.setProgress(gameInfo.getCompleteSize());
			// Bytes are shown in megabytes, e.g. 5242880 becomes "5.00M".
			holder_2.progressText.setText(String.format("%.2f", gameInfo.getCompleteSize() / (1024 * 1024.0)) + "M" + "/" + String.format("%.2f", gameInfo.getSize() / (1024 * 1024.0)) + "M");

			switch (gameInfo.getState()) {
			case GameInfo.GAME_STATE_DOWNING:
			// Waiting and downloading both offer pause; only PAUSE sets the state text, so it is
			// otherwise left to the speed updates.
			case GameInfo.GAME_STATE_DOWN_WAIT:
				holder_2.btn.setText("暂停");
				holder_2.btn.setBackgroundResource(R.drawable.sy_a_selector_btn_play);
				break;
			case GameInfo.GAME_STATE_PAUSE:
				holder_2.btn.setText("继续");
				holder_2.downloadState.setText("已暂停");
				holder_2.btn.setBackgroundResource(R.drawable.sy_a_selector_btn_download);
				break;
			default:
				break;
			}
			holder_2.btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					switch (gameInfo.getState()) {
					case GameInfo.GAME_STATE_DOWNING:
					case GameInfo.GAME_STATE_DOWN_WAIT:
						gameInfo.setState(GameInfo.GAME_STATE_PAUSE);
						notifyDataSetChanged();
						GameInfoDao dao = new GameInfoDao(AppContext.getInstance());
						// The paused state is written to the DAO so it outlasts this adapter.
						dao.setState(GameInfo.GAME_STATE_PAUSE, gameInfo.getDownurl());
						// The download task id is the first 6 hex digits of the URL's MD5
						Integer id = DownloadManager.taskId(gameInfo.getDownurl());
						DownloadManager.getInstance().pause(id);
						break;
					case GameInfo.GAME_STATE_PAUSE:
						gameInfo.setState(GameInfo.GAME_STATE_DOWN_WAIT);
						notifyDataSetChanged();
						// Resuming adds a new task with a new listener, so its speed counter
						// starts again from zero.
						DownloadManager.getInstance().addDownloadTask(gameInfo.getDownurl(), gameInfo.getName() + ".apk", new ProgressListener(iPosition, gameInfo.getGameid()));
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

	protected void startProgress(int position, int gameid) {
		GameInfo gameInfo = listData.get(position);
		if (gameid == gameInfo.getGameid()) {
			gameInfo.setState(GameInfo.GAME_STATE_DOWNING);
			this.notifyDataSetChanged();
		}
	}

	protected void pauseDownload(int position, int gameid) {
		GameInfo gameInfo = listData.get(position);
		if (gameid == gameInfo.getGameid()) {
			gameInfo.setState(GameInfo.GAME_STATE_PAUSE);
			this.notifyDataSetChanged();
		}
	}

	protected void downloadComplete(int position, int gameid) {
		GameInfo gameInfo = listData.get(position);
		if (gameInfo != null && gameid == gameInfo.getGameid()) {
			gameInfo.setState(GameInfo.GAME_STATE_DOWNED);
			this.notifyDataSetChanged();
		}
	}

	protected void updateProgress(int position, int gameid, int[] progress) {
		GameInfo gameInfo = listData.get(position);
		if (gameid == gameInfo.getGameid()) {
			gameInfo.setCompleteSize(progress[0]);
			gameInfo.setSize(progress[1]);
			// Only a row on screen is redrawn directly; for any other row the updated sizes are
			// applied the next time it is bound.
			if (position >= listView.getFirstVisiblePosition() && position <= listView.getLastVisiblePosition()) {
				// Child views are indexed from the first visible row, so position 12 with first
				// visible 10 is child 2.
				View v = listView.getChildAt(position - listView.getFirstVisiblePosition());
				// The row is cast to the download holder, so it must have been drawn with the
				// progress layout.
				ViewHolder_2 holder = (ViewHolder_2) v.getTag();
				
				String speed;
				// Speeds above 1024 kb/s are shown in M/s: 2045 becomes "2.00M/s", 800 stays
				// "800kb/s".
				if (progress[2] > 1024) {
					speed = String.format("%.2f", (progress[2]) / 1024.0) + "M/s";
				} else {
					speed = progress[2] + "kb/s";
				}
				holder.progressBar.setMax(progress[1]);
				holder.progressBar.setProgress(progress[0]);
				holder.downloadState.setText(speed);
				holder.progressText.setText(String.format("%.2f", progress[0] / (1024 * 1024.0)) + "M" + "/" + String.format("%.2f", progress[1] / (1024 * 1024.0)) + "M");
			}
		}
	}

	/**
	 * Holds the views of a normal row so bindView need not look them up again.
	 */
	static class ViewHolder_1 {
		TextView gameName;
		TextView gameSize;
		ImageView icon;
		RatingBar ratingBar;
		Button btn;
	}

	/**
	 * Holds the views of a download row, including its progress bar and speed text.
	 */
	static class ViewHolder_2 {
		TextView gameName;
		TextView progressText;
		ImageView icon;
		RatingBar ratingBar;
		ProgressBar progressBar;
		Button btn;
		TextView downloadState;
	}

	/**
	 * Built with no Looper argument, so it runs on the thread that creates the adapter, and
	 * download callbacks reach the list views there.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 3:

				startProgress(msg.arg1, msg.arg2);
				break;
			case 0:

				updateProgress(msg.arg1, msg.arg2, (int[]) msg.obj);
				break;
			case 1:

				downloadComplete(msg.arg1, msg.arg2);
				break;
			// Download errors are shown as a pause so the user can resume.
			case 2:
				pauseDownload(msg.arg1, msg.arg2);
				break;

			default:
				break;
			}
		}
	};

	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		/**
		 * Static and shared by all adapters, so each image URI fades in only on its first display
		 * in the process, not on every rebind.
		 */
		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					// The fade lasts 500 ms.
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}
}
