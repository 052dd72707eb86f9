/*
 * Backs a game ListView with two row layouts: a plain row with an action button, and a download
 * row with progress. Each row's layout is picked from the game's state, after its entry is swapped
 * for the shared copy in AppContext.downloadGames, so rows and running downloads change the same
 * object. Button clicks change state, persist it through GameInfoDao and start or pause
 * DownloadManager tasks, each given a ProgressListener that captures the row position and game id.
 * Listener callbacks are posted to mHandler, which applies them only when the game id still
 * matches the row, then either rebinds the list or writes progress straight into a visible row.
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

public class GameListAdapter_cat extends BaseAdapter {

	private Context mContext;
	/**
	 * Rows are keyed by list position. getCount uses size() while lookups use get(position), so
	 * keys must run from 0 without gaps or a lookup returns null. getItemViewType can replace
	 * entries.
	 */
	SparseArray<GameInfo> listData = null;
	private LayoutInflater inflater = null;
	/**
	 * Shared by both row layouts: one placeholder drawable for loading, an empty URL and failure,
	 * memory and disk caching, and corners rounded with radius 20.
	 */
	DisplayImageOptions options;
	/**
	 * These values must stay within 0 to getViewTypeCount() - 1, because the ListView uses them to
	 * pick its pools of recycled views.
	 */
	private final int ItemType_normal = 0, ItemType_download = 1;
	private ListView listView;

	public GameListAdapter_cat(Context context, ListView listView, SparseArray<GameInfo> listData) {
		super();
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.sy_a_bef_img)
				.showImageForEmptyUri(R.drawable.sy_a_bef_img).showImageOnFail(R.drawable.sy_a_bef_img).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true).displayer(new RoundedBitmapDisplayer(20)).build();
		this.listData = listData;
		this.mContext = context;
		// The ListView is kept so updateProgress can reach a visible row directly.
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
		// If the game has a download registered, the row adopts that shared instance, so the state
		// and progress written by download callbacks show here.
		GameInfo gameInfo = listData.get(position);
		if (AppContext.downloadGames.get(gameInfo.getGameid()) != null) {
			gameInfo = AppContext.downloadGames.get(gameInfo.getGameid());
			listData.put(position, gameInfo);
		}
		// An installed package overrides any download state and removes the game from the download
		// registry.
		if (AppContext.getInstance().isAppInstalled(gameInfo.getPkgName())) {
			AppContext.downloadGames.delete(gameInfo.getGameid());
			gameInfo.setState(GameInfo.GAME_STATE_INSTALLED);
		}
		int downloadState = gameInfo.getState();
		// states 1, 2, 6 and 7 are shown with the download progress layout
		if (downloadState == GameInfo.GAME_STATE_DOWNING || downloadState == GameInfo.GAME_STATE_PAUSE || downloadState == GameInfo.GAME_STATE_DOWN_WAIT
				|| downloadState == GameInfo.GAME_STATE_DOWN_ERROR) {
			return ItemType_download;
		} else {
			return ItemType_normal;
		}
	}

	/**
	 * Matches the two ItemType values, so the ListView only hands back a convertView that was
	 * inflated for the same type.
	 */
	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Log.v("GameListAdapter", "getView");
		ViewHolder_1 holder_1 = null;
		ViewHolder_2 holder_2 = null;

		int type = getItemViewType(position);

		// The type follows the current state, so a recycled convertView already carries the
		// matching holder class in its tag; only a new view needs inflating.
		if (convertView == null) {
			switch (type) {
			case ItemType_normal:
				holder_1 = new ViewHolder_1();
				convertView = inflater.inflate(R.layout.sy_a_item_list_game_1, null);
				holder_1.icon = (ImageView) convertView.findViewById(R.id.icon_game);
				holder_1.gameName = (TextView) convertView.findViewById(R.id.GameNameTextView);
				holder_1.gameType = (TextView) convertView.findViewById(R.id.GameTypeTextView);
				holder_1.ratingBar = (RatingBar) convertView.findViewById(R.id.GameScoreRatingBar);
				holder_1.gameSize = (TextView) convertView.findViewById(R.id.GameSizeTextView);
				holder_1.btn = (Button) convertView.findViewById(R.id.operateButton);
				convertView.setTag(holder_1);
				break;

			case ItemType_download:
				holder_2 = new ViewHolder_2();
				convertView = inflater.inflate(R.layout.sy_a_item_list_game_2, null);
				holder_2.icon = (ImageView) convertView.findViewById(R.id.icon_game);
				holder_2.gameName = (TextView) convertView.findViewById(R.id.GameNameTextView);
				holder_2.ratingBar = (RatingBar) convertView.findViewById(R.id.GameScoreRatingBar);
				holder_2.progressBar = (ProgressBar) convertView.findViewById(R.id.downloadProgressBar);
				holder_2.progressText = (TextView) convertView.findViewById(R.id.progressTextView);
				holder_2.downloadState = (TextView) convertView.findViewById(R.id.progressStateTextView);
				holder_2.btn = (Button) convertView.findViewById(R.id.operateButton);
				convertView.setTag(holder_2);
				break;

			}
		}
		// The row id records the position. bindView runs for both new and recycled views, so a
		// reused view is refilled with this row's data.
		convertView.setId(position);
		bindView(position, convertView);
		return convertView;
	}

	private void bindView(int position, View convertView) {

		Log.v("GameListAdapter", "bindView");

		final int iPosition = position;
		// getItemViewType is called again here, so the registry swap and the installed check run a
		// second time. gameInfo is read afterwards, so it is the swapped instance.
		int type = getItemViewType(position);
		ViewHolder_1 holder_1 = null;
		ViewHolder_2 holder_2 = null;
		GameInfo gameInfo = listData.get(position);

		// A click on the row opens the detail screen for this game, passing its id, its name and a
		// request flag of 1.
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
			holder_1.gameType.setText(gameInfo.getType());
			// The size is shown as stored with an MB suffix, with no conversion.
			holder_1.gameSize.setText(gameInfo.getPkgSize() + "MB");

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
			}

			// The button reads the state when clicked, not when bound, so the action matches the
			// game's latest state.
			holder_1.btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					switch (gameInfo.getState()) {
					// A first download is queued as waiting, saved to the database and started
					// with a listener tied to this position and id. It is then registered so later
					// binds pick up this same instance.
					case GameInfo.GAME_STATE_NODOWN:
						gameInfo.setState(GameInfo.GAME_STATE_DOWN_WAIT);
						notifyDataSetChanged();
						new GameInfoDao(AppContext.getInstance()).saveGameInfo(gameInfo);
						DownloadManager.getInstance().addDownloadTask(gameInfo.getDownurl(), gameInfo.getName() + ".apk",new ProgressListener(iPosition, gameInfo.getGameid()));
						AppContext.downloadGames.put(gameInfo.getGameid(), gameInfo);
						break;
					case GameInfo.GAME_STATE_DOWNED:
						AppContext.getInstance().installApk(gameInfo.getLocalpath());
						break;
					case GameInfo.GAME_STATE_INSTALLED:
						AppContext.getInstance().addToPlayList(gameInfo);
						AppContext.getInstance().startApp(gameInfo.getPkgName());
						break;
					// An update restarts the download directly in the downloading state, without
					// saving or registering the game.
					case GameInfo.GAME_STATE_REFRESH:
						gameInfo.setState(GameInfo.GAME_STATE_DOWNING);
						notifyDataSetChanged();
						DownloadManager.getInstance().addDownloadTask(gameInfo.getDownurl(), gameInfo.getName() + ".apk",new ProgressListener(iPosition, gameInfo.getGameid()));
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
			// Bytes are shown as megabytes to two decimals: 5242880 of 10485760 bytes reads
			// 5.00M/10.00M.
			holder_2.progressText.setText(String.format("%.2f", (gameInfo.getCompleteSize() / (1024.0 * 1024))) + "M/" + String.format("%.2f", (gameInfo.getSize() / (1024.0 * 1024))) + "M");

			switch (gameInfo.getState()) {
			case GameInfo.GAME_STATE_DOWNING:
				holder_2.btn.setText("暂停");
				holder_2.btn.setBackgroundResource(R.drawable.sy_a_selector_btn_play);
				break;
			case GameInfo.GAME_STATE_DOWN_WAIT:
				holder_2.btn.setText("暂停");
				holder_2.btn.setBackgroundResource(R.drawable.sy_a_selector_btn_play);
				break;
			case GameInfo.GAME_STATE_PAUSE:
				holder_2.btn.setText("继续");
				// updateProgress later overwrites this label with the speed.
				holder_2.downloadState.setText("已暂停");
				holder_2.btn.setBackgroundResource(R.drawable.sy_a_selector_btn_download);
				break;
			}

			holder_2.btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					switch (gameInfo.getState()) {
					case GameInfo.GAME_STATE_DOWNING:
					case GameInfo.GAME_STATE_DOWN_WAIT:
						// Pausing persists the paused state by download URL and stops the task
						// whose id DownloadManager derives from that URL.
						gameInfo.setState(GameInfo.GAME_STATE_PAUSE);
						notifyDataSetChanged();
						new GameInfoDao(AppContext.getInstance()).setState(GameInfo.GAME_STATE_PAUSE, gameInfo.getDownurl());
						DownloadManager.getInstance().pause(DownloadManager.taskId(gameInfo.getDownurl()));
						break;
					case GameInfo.GAME_STATE_PAUSE:
						// Resuming queues the task again with a new listener. The row moves to
						// downloading when that listener's prepare callback arrives.
						gameInfo.setState(GameInfo.GAME_STATE_DOWN_WAIT);
						notifyDataSetChanged();
						DownloadManager.getInstance().addDownloadTask(gameInfo.getDownurl(), gameInfo.getName() + ".apk",new ProgressListener(iPosition, gameInfo.getGameid()));
						break;
					}
				}
			});
			break;

		}
	}

	/**
	 * Fades an icon in over 500 ms only the first time its URL finishes loading. The URL list is
	 * static, so every adapter instance shares it.
	 */
	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());
		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}

	static class ViewHolder_1 {
		public ImageView icon;
		public TextView gameName;
		public TextView gameType;
		public RatingBar ratingBar;
		public TextView gameSize;
		Button btn;
	}

	static class ViewHolder_2 {
		public ImageView icon;
		public TextView gameName;
		public RatingBar ratingBar;
		public ProgressBar progressBar;
		public TextView progressText;
		public TextView downloadState;
		Button btn;
	}

	/**
	 * Created with the no-argument constructor, so it delivers on the looper of the thread that
	 * builds the adapter, and download callbacks post here to reach the views. The codes are 0 for
	 * progress, 1 for finished, 2 for paused or failed and 3 for started, with arg1 the row
	 * position and arg2 the game id.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				updateProgress(msg.arg1, msg.arg2, (int[]) msg.obj);
				break;
			case 1:
				downloadComplete(msg.arg1, msg.arg2);
				break;
			case 2:
				pauseDownload(msg.arg1, msg.arg2);
				break;
			case 3:
				startProgress(msg.arg1, msg.arg2);
				break;
			}
		}
	};

	protected void startProgress(int position, int gameid) {
		GameInfo gameInfo = listData.get(position);
		// The id check drops the update when the row at that position now holds a different game.
		if (gameInfo != null && gameid == gameInfo.getGameid()) {
			gameInfo.setState(GameInfo.GAME_STATE_DOWNING);
			notifyDataSetChanged();
		}

	}

	protected void pauseDownload(int position, int gameid) {
		GameInfo gameInfo = listData.get(position);
		if (gameInfo != null && gameid == gameInfo.getGameid()) {
			gameInfo.setState(GameInfo.GAME_STATE_PAUSE);
			notifyDataSetChanged();
		}

	}

	protected void downloadComplete(int position, int gameid) {
		GameInfo gameInfo = listData.get(position);
		if (gameInfo != null && gameid == gameInfo.getGameid()) {
			gameInfo.setState(GameInfo.GAME_STATE_DOWNED);
			notifyDataSetChanged();
		}
	}

	protected void updateProgress(int position, int gameid, int[] progress) {

		GameInfo gameInfo = listData.get(position);
		if (gameInfo != null && gameid == gameInfo.getGameid()) {
			gameInfo.setCompleteSize(progress[0]);
			gameInfo.setSize(progress[1]);
			// Converts the adapter position to a child index: with the first visible row at 10 and
			// position 12, the row is child 2.
			int vp = position - listView.getFirstVisiblePosition();
			// Only visible rows are touched, by editing their views directly instead of calling
			// notifyDataSetChanged, so the whole list is not rebound on every report. Hidden rows
			// pick up the stored sizes at their next bind.
			if (position >= listView.getFirstVisiblePosition() && position <= listView.getLastVisiblePosition()) {
				View v = listView.getChildAt(vp);
				// The tag is cast to a download-row holder, which relies on the row having been
				// bound with the download layout.
				ViewHolder_2 holder_2 = (ViewHolder_2) v.getTag();

				// progress holds completed bytes, total bytes and speed in kb/s. 2048 shows as
				// "2.00M/s", and 512 shows as "512kb/s".
				String speed = progress[2] > 1024 ? String.format("%.2f", progress[2] / 1024.0) + "M/s" : progress[2] + "kb/s";
				holder_2.progressBar.setMax(progress[1]);
				holder_2.progressBar.setProgress(progress[0]);
				holder_2.downloadState.setText(speed);
				holder_2.progressText.setText(String.format("%.2f", (progress[0] / (1024.0 * 1024))) + "M/" + String.format("%.2f", (progress[1] / (1024.0 * 1024))) + "M");
			}
		}
	}

	class ProgressListener implements DownloadManager.DownloadListener {

		/**
		 * Starting at 0 means the first downloading call always passes the one-second check, and
		 * its speed comes out near zero because the elapsed time is the whole clock value.
		 */
		long time0 = 0;
		long time1 = 0;

		long progress0 = 0;
		long progress1 = 0;

		int position;
		int gameid;

		ProgressListener(int position, int gameid) {
			this.position = position;
			this.gameid = gameid;
		}

		@Override
		public void prepare() {
			// Message 3 moves the row to the downloading state.
			mHandler.obtainMessage(3, position, gameid).sendToTarget();

		}

		@Override
		public void downloading(long total, long progress) {
			time1 = System.currentTimeMillis();
			// report progress and speed (kb/s) at most once per second
			if (time1 - time0 >= 1000) {
				progress1 = progress;
				// Bytes since the last report are scaled to per second, then to kb. For 2097152
				// bytes over 1000 ms: 2097152000 / 1001 = 2095056, and / 1024 = 2045, which shows
				// as 2.00M/s.
				int speed = (int) (((progress1 - progress0) * 1000 / (time1 - time0 + 1)) / 1024);

				time0 = time1;
				progress0 = progress1;

				int[] obj = new int[3];
				// Sizes are narrowed to int so they can travel in the message array.
				obj[0] = (int) progress;
				obj[1] = (int) total;
				obj[2] = speed;
				mHandler.obtainMessage(0, position, gameid, obj).sendToTarget();
			}

		}

		@Override
		public void success(File file) {
			// The record is found by this listener's game id, since the row at the captured
			// position may hold another game by now.
			String url = StrUtils.getUrl(gameid);
			// The stored download record is removed and the finished file is handed to
			// installation before the row is marked as downloaded.
			new GameInfoDao(AppContext.getInstance()).delete(url);
			AppContext.getInstance().installApk(file);
			mHandler.obtainMessage(1, position, gameid).sendToTarget();
		}

		@Override
		public void onError(int errorCode) {
			// Only the two known codes are reported, both as a pause message carrying a text; any
			// other code posts nothing.
			switch (errorCode) {
			case DownloadManager.ERROR_CODE_1:
				Debug.log("TAG", "errorCode_____" + errorCode);
				mHandler.obtainMessage(2, position, gameid, "文件不存在").sendToTarget();
				break;
			case DownloadManager.ERROR_CODE_2:
				mHandler.obtainMessage(2, position, gameid, "下载错误").sendToTarget();
				break;
			}

		}

	}

	/**
	 * Field initialisers run before the constructor body, so this listener is set before any
	 * bindView uses it.
	 */
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

}
