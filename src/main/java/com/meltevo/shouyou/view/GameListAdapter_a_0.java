/*
 * Backs a list of games with two row layouts, chosen per row from the game's current state. One
 * layout shows rating, type, size and an action button; the other shows a progress bar. Binding a
 * row sets a row tap that opens GiftDetailActivity and a button tap that, depending on state,
 * queues or pauses a download, launches the installed game or opens the installer. Each queued
 * download gets a ProgressListener whose callbacks post messages to mHandler. The handler either
 * changes the row's state and calls notifyDataSetChanged, or writes progress straight into the
 * visible row's views. The SparseArray passed in is held, not copied, and its GameInfo objects are
 * changed in place.
 */
package com.meltevo.shouyou.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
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
import com.meltevo.shouyou.util.DownloadInfoDao;
import com.meltevo.shouyou.util.DownloadManager;
import com.meltevo.shouyou.util.InstalledPackage;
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

public class GameListAdapter_a_0 extends BaseAdapter {
	private static final String TAG = "GameListAdapter_a_0";
	/**
	 * Keyed by row index: getView, bindView and the state setters look rows up with get(position)
	 * while getCount takes its size, so keys are expected to run from 0 to size - 1.
	 */
	SparseArray<GameInfo> listData = null;
	private LayoutInflater inflater = null;
	DisplayImageOptions options;
	/**
	 * View type ids returned by getItemViewType; they must stay within 0 to getViewTypeCount() -
	 * 1.
	 */
	private final int ItemType_normal = 0;
	private final int ItemType_download = 1;
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	private ListView listView;
	private Context mContext;

	public GameListAdapter_a_0(Context c, ListView lv, SparseArray<GameInfo> data) {
		inflater = (LayoutInflater) c
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The same placeholder image covers loading, an empty URI and failure; icons are cached in
		// memory and on disk and drawn with corners rounded by 20 pixels.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.sy_a_bef_img)
				.showImageForEmptyUri(R.drawable.sy_a_bef_img)
				.showImageOnFail(R.drawable.sy_a_bef_img).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(20)).build();
		this.listData = data;
		mContext = c;
		listView = lv;
	}

	public int getCount() {
		return listData.size();
	}

	public Object getItem(int position) {
		return listData.get(position - 1);
	}

	public long getItemId(int position) {
		return position;
	}

	// Downloading, paused, waiting and state 6 use the download row layout
	@Override
	public int getItemViewType(int position) {
		// Writes the state from AppContext.getGameState back into the GameInfo on every call, so
		// getView and bindView each refresh it before reading it.
		GameInfo info = listData.get(position);
		info.setState(AppContext.getGameState(info));
		switch (info.getState()) {
		case GameInfo.GAME_STATE_NODOWN:
		case GameInfo.GAME_STATE_DOWNED:
		case GameInfo.GAME_STATE_REFRESH:
		case GameInfo.GAME_STATE_INSTALLED:
			return ItemType_normal;

		case GameInfo.GAME_STATE_DOWNING:
		case GameInfo.GAME_STATE_PAUSE:
		case GameInfo.GAME_STATE_DOWN_ERROR:
		case GameInfo.GAME_STATE_DOWN_WAIT:
			return ItemType_download;
		default:
			return ItemType_normal;
		}
	}

	@Override
	public int getViewTypeCount() {
		// ListView keeps a separate recycle pool per view type, so a convertView handed to getView
		// comes from the pool of this row's type.
		return 2;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		Debug.log(TAG, "getView");
		final GameInfo gameInfo = listData.get(position);
		System.out.println(gameInfo.getState() + "");
		int type = getItemViewType(position);
		// A row is inflated only when none is recycled; its view references are cached in a holder
		// set as the tag, which bindView casts back by the same type.
		if (convertView == null) {

			switch (type) {
			case ItemType_normal:
				GameViewHolder nHolder = new GameViewHolder();
				// Inflated without a parent, so the row root's own layout width and height
				// attributes are not applied.
				convertView = inflater.inflate(R.layout.sy_a_item_list_game_1,
						null);
				nHolder.icon = (ImageView) convertView
						.findViewById(R.id.icon_game);
				nHolder.gameName = (TextView) convertView
						.findViewById(R.id.GameNameTextView);
				nHolder.gameType = (TextView) convertView
						.findViewById(R.id.GameTypeTextView);
				nHolder.ratingBar = (RatingBar) convertView
						.findViewById(R.id.GameScoreRatingBar);
				nHolder.gameSize = (TextView) convertView
						.findViewById(R.id.GameSizeTextView);
				nHolder.btn = (Button) convertView
						.findViewById(R.id.operateButton);
				convertView.setTag(nHolder);
				break;

			case ItemType_download:
				DownloadViewHolder dHolder = new DownloadViewHolder();
				convertView = inflater.inflate(R.layout.sy_a_item_list_game_2,
						null);
				dHolder.icon = (ImageView) convertView
						.findViewById(R.id.icon_game);
				dHolder.gameName = (TextView) convertView
						.findViewById(R.id.GameNameTextView);
				dHolder.ratingBar = (RatingBar) convertView
						.findViewById(R.id.GameScoreRatingBar);
				dHolder.progressBar = (ProgressBar) convertView
						.findViewById(R.id.downloadProgressBar);
				dHolder.progressText = (TextView) convertView
						.findViewById(R.id.progressTextView);
				dHolder.downloadState = (TextView) convertView
						.findViewById(R.id.progressStateTextView);
				dHolder.btn = (Button) convertView
						.findViewById(R.id.operateButton);
				convertView.setTag(dHolder);
				break;
			}

		}
		bindView(position, convertView);

		return convertView;
	}

	/**
	 * Sets new row and button listeners on every bind, so the handlers capture the GameInfo now at
	 * this position rather than one from the row's earlier use.
	 */
	private void bindView(final int iPosition, View convertView) {
		Debug.log(TAG, "bindView");
		final int position = iPosition;
		int type = getItemViewType(iPosition);
		final GameInfo gameInfo = listData.get(position);
		// A tap on the row opens GiftDetailActivity with the game id, its name and request set to
		// 1.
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
			final GameViewHolder holder = (GameViewHolder) convertView.getTag();
			ImageLoader.getInstance().displayImage(gameInfo.getIconurl(),
					holder.icon, options, animateFirstListener);
			holder.gameName.setText(gameInfo.getName());
			holder.ratingBar.setRating(gameInfo.getScore());
			holder.gameType.setText(gameInfo.getType());
			// getPkgSize() is already in megabytes, as the download row below also takes it.
			holder.gameSize.setText(gameInfo.getPkgSize() + "MB");

			// Labels the button download, install, update or play by state; a state not listed
			// keeps whatever label a recycled row already had.
			switch (gameInfo.getState()) {
			case GameInfo.GAME_STATE_NODOWN:
				holder.btn.setText("下载");
				holder.btn
						.setBackgroundResource(R.drawable.sy_a_selector_btn_download);
				break;

			case GameInfo.GAME_STATE_DOWNED:
				holder.btn.setText("安装");
				holder.btn
						.setBackgroundResource(R.drawable.sy_a_selector_btn_play);
				break;

			case GameInfo.GAME_STATE_REFRESH:
				holder.btn.setText("更新");
				holder.btn
						.setBackgroundResource(R.drawable.sy_a_selector_btn_download);
				break;

			case GameInfo.GAME_STATE_INSTALLED:
				holder.btn.setText("开始玩");
				holder.btn
						.setBackgroundResource(R.drawable.sy_a_selector_btn_play);
				break;
			}

			holder.btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					String suffix = ".apk";

					// The state is read at click time, not bind time, so a change since the last
					// bind decides the branch.
					switch (gameInfo.getState()) {
					case GameInfo.GAME_STATE_NODOWN:
						gameInfo.setState(GameInfo.GAME_STATE_DOWN_WAIT);
						notifyDataSetChanged();
						// The listener gets this row's index so its messages can find the row
						// again.
						DownloadManager
								.getInstance()
								.addDownloadTask(gameInfo.getDownurl(),
										gameInfo.getName() + suffix,
										new ProgressListener(iPosition));
						// getItemViewType reads the state back from downloadGames, so the row
						// keeps its download state on the next bind.
						AppContext.downloadGames.put(gameInfo.getGameid(), gameInfo);
						break;
					case GameInfo.GAME_STATE_INSTALLED:
						// Launches the installed game through the start intent for its package
						// name, marked as a launcher entry.
						Intent intent = InstalledPackage.getStartIntent(
								mContext, gameInfo.getPkgName());
						intent.setAction(Intent.ACTION_MAIN);
						intent.addCategory(Intent.CATEGORY_LAUNCHER);
						mContext.startActivity(intent);
						break;

					case GameInfo.GAME_STATE_DOWNED:
						// Opens the downloaded APK at getLocalpath() with the package-archive MIME
						// type so the system installer handles it; NEW_TASK lets it start from a
						// context that is not an activity.
						Intent install = new Intent();
						install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						install.setAction(Intent.ACTION_VIEW);
						install.setDataAndType(
								Uri.fromFile(new File(gameInfo.getLocalpath())),
								"application/vnd.android.package-archive");
						mContext.startActivity(install);
						break;

					case GameInfo.GAME_STATE_REFRESH:
						// Unlike the first download, an update goes straight to downloading and is
						// not added to AppContext.downloadGames.
						gameInfo.setState(GameInfo.GAME_STATE_DOWNING);
						notifyDataSetChanged();
						DownloadManager
								.getInstance()
								.addDownloadTask(gameInfo.getDownurl(),
										gameInfo.getName() + suffix,
										new ProgressListener(iPosition));
						break;
					}

				}
			});
			break;

		case ItemType_download:
			final DownloadViewHolder holder2 = (DownloadViewHolder) convertView
					.getTag();
			ImageLoader.getInstance().displayImage(gameInfo.getIconurl(),
					holder2.icon, options, animateFirstListener);
			holder2.gameName.setText(gameInfo.getName());
			holder2.ratingBar.setRating(gameInfo.getScore());
			switch (gameInfo.getState()) {
			case GameInfo.GAME_STATE_DOWNING:

				holder2.btn.setText("暂停");
				holder2.btn
						.setBackgroundResource(R.drawable.sy_a_selector_btn_play);

				break;
			case GameInfo.GAME_STATE_DOWN_WAIT:

				holder2.btn.setText("暂停");
				holder2.downloadState.setText("等待下载");
				holder2.btn
						.setBackgroundResource(R.drawable.sy_a_selector_btn_play);

				break;

			case GameInfo.GAME_STATE_PAUSE:
				int completeSize = 0;
				int totalSize = 0;
				holder2.btn.setText("继续");
				holder2.downloadState.setText("已暂停");
				holder2.btn
						.setBackgroundResource(R.drawable.sy_a_selector_btn_download);
				// The bar's maximum comes from the package size in megabytes, so 50 gives
				// 52,428,800. Progress is the byte count DownloadInfoDao holds for this URL, shown
				// until a listener reports again.
				totalSize = gameInfo.getPkgSize() * 1024 * 1024;
				holder2.progressBar.setMax(totalSize);
				completeSize = new DownloadInfoDao(mContext)
						.getTotalCompleteSize(gameInfo.getDownurl());
				Log.v("Adapter", "size------->" + completeSize);
				holder2.progressBar.setProgress(completeSize);
				break;

			}

			holder2.btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String downloadUrl = gameInfo.getDownurl();
					switch (gameInfo.getState()) {
					case GameInfo.GAME_STATE_DOWNING:
					case GameInfo.GAME_STATE_DOWN_WAIT:
						gameInfo.setState(GameInfo.GAME_STATE_PAUSE);
						notifyDataSetChanged();
						// Pause is addressed by the task id derived from the download URL, not by
						// row.
						DownloadManager.getInstance().pause(DownloadManager.taskId(downloadUrl));
						break;
					case GameInfo.GAME_STATE_PAUSE:
						gameInfo.setState(GameInfo.GAME_STATE_DOWN_WAIT);
						notifyDataSetChanged();
						String suffix = ".apk";
						// Resuming queues the same URL again with a new listener for this row.
						DownloadManager.getInstance().addDownloadTask(
								downloadUrl, gameInfo.getName() + suffix, new ProgressListener(iPosition));
						break;

					}

				}
			});
			break;
		}
	}

	/**
	 * startProgress, pauseDownload and downloadComplete run on mHandler's thread; each sets the
	 * row's state and rebinds the whole list.
	 */
	protected void startProgress(int position) {
		listData.get(position).setState(GameInfo.GAME_STATE_DOWNING);
		notifyDataSetChanged();
	}

	protected void pauseDownload(int position) {
		listData.get(position).setState(GameInfo.GAME_STATE_PAUSE);
		notifyDataSetChanged();
	}

	protected void downloadComplete(int position) {
		listData.get(position).setState(GameInfo.GAME_STATE_DOWNED);
		notifyDataSetChanged();
	}

	// progress holds {downloaded bytes, total bytes, bytes per second}
	protected void updateProgress(int position, int[] progress) {
		// Only a row on screen is updated, and its views are written directly without
		// notifyDataSetChanged, so an off-screen row keeps nothing from this report. Example:
		// position 5 with first visible position 3 is child 2.
		if (position >= listView.getFirstVisiblePosition()
				&& position <= listView.getLastVisiblePosition()) {
			View v = listView.getChildAt(position - listView.getFirstVisiblePosition());
			DownloadViewHolder holder = (DownloadViewHolder) v.getTag();
			// progress[2] is the bytes per second since the last report. 1048576 shows as "1.00M/s".
			long speed = progress[2];
			double dspeed = speed / (1024.0 * 1024.0);
			String speedText = String.format("%.2f", dspeed) + "M/s";
			holder.progressBar.setMax(progress[1]);
			holder.progressBar.setProgress(progress[0]);
			holder.downloadState.setText(speedText);
			holder.progressText
					.setText(String.format("%.2f", progress[0] / (1024.0 * 1024.0))
							+ "M/"
							+ String.format("%.2f", progress[1] / (1024.0 * 1024.0))
							+ "M");

		}
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that builds the adapter, so
	 * listener callbacks from any thread are applied there. what 0 is progress, with the
	 * listener's stored position in arg2 and an int[] in obj; 1 is completion, 2 is pause and 3 is
	 * start.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				updateProgress(msg.arg2, (int[]) msg.obj);
				break;
			case 1:
				downloadComplete(msg.arg1);
				break;
			case 2:
				pauseDownload(msg.arg1);
				Log.v("arg1", msg.arg1 + "");
				break;
			case 3:
				startProgress(msg.arg1);
				break;
			}
		}
	};

	/**
	 * Reports one download's events for one row and stores the row index plus one. prepare and
	 * success send position - 1 back as the row index, while downloading sends the stored value,
	 * which updateProgress compares with ListView positions. Example: row 3 stores 4, prepare
	 * sends 3 and progress sends 4.
	 */
	class ProgressListener implements DownloadManager.DownloadListener {
		int position;
		/**
		 * Time and byte count of the last sent report. Both start at 0, so the first call always
		 * passes the one-second gate, and its speed is spread over the time since the epoch,
		 * giving close to 0.
		 */
		long time0 = 0;
		long progress0 = 0;

		ProgressListener(int pos) {
			position = pos + 1;
		}

		public void prepare() {
			// Messages 1 to 3 carry the row index in arg1.
			mHandler.obtainMessage(3, position - 1, 0)
					.sendToTarget();
		}

		public void downloading(long totalSize, long completeSize) {
			long time1 = System.currentTimeMillis();
			// At most one report a second, with the speed since the last one.
			if (time1 - time0 < 1000)
				return;
			int[] progress = new int[3];
			progress[0] = (int) completeSize;
			progress[1] = (int) totalSize;
			// Bytes since the last report scaled to a per-second rate; the +1 keeps the divisor
			// above zero. Example: 2,097,152 new bytes over 1,000 ms gives 2,097,152,000 / 1,001 =
			// 2,095,056, shown as 2.00M/s.
			progress[2] = (int) ((completeSize - progress0) * 1000 / (time1 - time0 + 1));
			time0 = time1;
			progress0 = completeSize;
			mHandler.obtainMessage(0, 0,
					position, progress).sendToTarget();

		}

		/**
		 * Hands the file to AppContext for install, then marks the row as downloaded.
		 */
		public void success(File localFile) {
			AppContext.getInstance().installApk(localFile);
			mHandler.obtainMessage(1, position - 1, 0).sendToTarget();
		}

		@Override
		public void onError(int errorCode) {

		}

	}

	/**
	 * Holds the download row's view references so a recycled row is bound without findViewById.
	 */
	static class DownloadViewHolder {
		TextView gameName;
		TextView progressText;
		Button btn;
		ImageView icon;
		RatingBar ratingBar;
		ProgressBar progressBar;
		TextView downloadState;
	}

	/**
	 * Holds the normal row's view references so a recycled row is bound without findViewById.
	 */
	static class GameViewHolder {
		TextView gameName;
		TextView gameType;
		Button btn;
		ImageView icon;
		RatingBar ratingBar;
		TextView gameSize;
	}

	/**
	 * Fades an icon in over 500 ms only the first time its URI finishes loading. displayedImages
	 * is static, so the record is shared by every adapter for the life of the process and is never
	 * cleared.
	 */
	private static class AnimateFirstDisplayListener extends
			SimpleImageLoadingListener {

		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			// A null bitmap gets no animation and leaves its URI unrecorded, so a later load of
			// that URI can still fade in.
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

}
