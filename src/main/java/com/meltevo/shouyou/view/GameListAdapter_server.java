/*
 * Binds a position-keyed SparseArray of GameInfo to a ListView and picks one of two row layouts: a
 * plain row, or a progress row for games being downloaded. Each row's button follows the game's
 * state and starts, pauses, resumes, installs or launches the game. DownloadManager callbacks
 * reach ProgressListener, which posts messages to mHandler. The handler updates the GameInfo at
 * the stored position and then refreshes the list or patches the visible row.
 * AppContext.downloadGames is shared state: when a row's type is worked out, its entry replaces
 * the list entry with the same game id.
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

public class GameListAdapter_server extends BaseAdapter {


	/**
	 * Keys are list positions. getCount uses size() and getItem uses get(position), so the keys
	 * are expected to run from 0 to size-1; a missing key yields null.
	 */
	SparseArray<GameInfo> listData = null;
	/**
	 * Both view type values must stay in the range 0 to getViewTypeCount()-1, which is 0 and 1
	 * here.
	 */
	private final int ItemType_normal = 0;
	private Context mContext;
	private final int ItemType_download = 1;
	private ListView listView;

	DisplayImageOptions options;
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	

	

	private LayoutInflater inflater = null;
	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the adapter. Messages
	 * use arg1 for the list position and arg2 for the game id.
	 */
	private Handler mHandler = new Handler() {
		// 处理下载状态消息：进度、完成、暂停、开始
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// obj is the int array built in ProgressListener.downloading: completed bytes,
				// total bytes and speed in KB/s.
				updateProgress(msg.arg1, msg.arg2,(int[]) msg.obj);
				break;
			case 1:
				downloadComplete(msg.arg1,msg.arg2);
				break;
			case 2:
				// Messages sent from ProgressListener.onError land here too, so a failed download
				// is shown as paused.
				pauseDownload(msg.arg1,msg.arg2);
				break;
			case 3:
				startProgress(msg.arg1,msg.arg2);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * The caller's SparseArray is kept by reference, so the writes in getItemViewType change the
	 * caller's data. Every image state uses the same placeholder drawable, and icons get corners
	 * rounded with radius 20.
	 */
	public GameListAdapter_server(Context context, ListView listView,
			SparseArray<GameInfo> list) {
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.sy_a_bef_img)
				.showImageForEmptyUri(R.drawable.sy_a_bef_img)
				.showImageOnFail(R.drawable.sy_a_bef_img)
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(20))
				.build();
		listData = list;
		mContext = context;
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

	/**
	 * Besides choosing the layout, this has side effects. It swaps in the live downloadGames entry
	 * for the game, and it marks the game installed once its package is present. getView and
	 * bindView both call it for each bind.
	 */
	@Override
	public int getItemViewType(int position) {

		GameInfo game = listData.get(position);
		GameInfo downloadGame = AppContext.downloadGames.get(game.getGameid());
		if (downloadGame != null) {
			game = downloadGame;
			// Writing the live object back means the click listeners and the handler methods
			// mutate the same GameInfo that the download path registered.
			listData.put(position, game);
		}
		

		// This check runs after the swap, so an installed package overrides any download state and
		// drops the game from downloadGames.
		if (AppContext.getInstance().isAppInstalled(game.getPkgName())) {
			AppContext.downloadGames.delete(game.getGameid());
			
			game.setState(GameInfo.GAME_STATE_INSTALLED);
		}

		int state = game.getState();
		// Download-related states (downloading, paused, waiting, error) use the progress layout;
		// every other state uses the plain layout.
		return (state == GameInfo.GAME_STATE_DOWNING || state == GameInfo.GAME_STATE_PAUSE || state == GameInfo.GAME_STATE_DOWN_WAIT || state==GameInfo.GAME_STATE_DOWN_ERROR) ? ItemType_download
				: ItemType_normal;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Log.v("GameListAdapter", "getView");
		int type = getItemViewType(position);
		// A recycled convertView keeps its holder. ListView only offers views of the same type,
		// which keeps the holder cast in bindView matching the layout.
		if (convertView == null) {
			switch (type) {
			case ItemType_normal: {

				ViewHolder_1 holder = new ViewHolder_1();
				convertView = inflater.inflate(
						R.layout.sy_a_item_list_server_0, null);
				holder.icon = (ImageView) convertView
						.findViewById(R.id.GameIcon);

				holder.gameName = (TextView) convertView
						.findViewById(R.id.GameNameTextView);
				holder.gameType = (TextView) convertView
						.findViewById(R.id.GameTypeTextView);
				holder.serverTime = (TextView) convertView
						.findViewById(R.id.ServerTime);
				holder.serverId = (TextView) convertView
						.findViewById(R.id.ServerIdTextView);
				holder.btn = (Button) convertView
						.findViewById(R.id.operateButton);

				convertView.setTag(holder);
				break;
			}
			case ItemType_download: {

				ViewHolder_2 holder = new ViewHolder_2();
				convertView = inflater.inflate(
						R.layout.sy_a_item_list_server_1, null);

				holder.icon = (ImageView) convertView
						.findViewById(R.id.GameIcon);
				holder.gameType = (TextView) convertView
						.findViewById(R.id.GameTypeTextView);
				holder.gameName = (TextView) convertView
						.findViewById(R.id.GameNameTextView);
				holder.serverId = (TextView) convertView
						.findViewById(R.id.ServerIdTextView);
				holder.progressBar = (ProgressBar) convertView
						.findViewById(R.id.downloadProgressBar);

				holder.progressText = (TextView) convertView
						.findViewById(R.id.progressTextView);

				holder.downloadState = (TextView) convertView
						.findViewById(R.id.progressStateTextView);
				holder.btn = (Button) convertView
						.findViewById(R.id.operateButton);

				convertView.setTag(holder);
				break;
			}

			}
		}
		convertView.setId(position);
		bindView(position, convertView);
		return convertView;
	}

	/**
	 * 
	 * bindView:(根据条目类型不同，绑定控件). <br/>
	 * 
	 * @param position
	 * @param convertView
	 */
	private void bindView(int position, View convertView) {
		Log.v("GameListAdapter", "bindView");
		final int iPosition = position;
		int type = getItemViewType(position);

		final GameInfo gameInfo = listData.get(position);
		// Tapping the row opens GiftDetailActivity with the game id, its name and request=1.
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext,GiftDetailActivity.class);
				intent.putExtra("gameid", gameInfo.getGameid());
				intent.putExtra("request", 1);
				intent.putExtra("name", gameInfo.getName());
				mContext.startActivity(intent);
			}
		});
		switch (type) {
		case ItemType_normal:
			final ViewHolder_1 holder_1 = (ViewHolder_1) convertView.getTag();

			ImageLoader.getInstance().displayImage(gameInfo.getIconurl(), holder_1.icon, options);
			holder_1.gameName.setText(gameInfo.getName());
			holder_1.gameType.setText(gameInfo.getType());
			holder_1.serverTime.setText(gameInfo.getServerTime());
			// The server number is shown with a leading slash and the 服 suffix; for example, id 3
			// gives "/3服".
			holder_1.serverId.setText("/" + gameInfo.getServerId() + "服");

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
			// The state is read when the button is clicked, not when the row is bound, so the
			// click acts on the game's current state.
			holder_1.btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					switch(gameInfo.getState()){
					case GameInfo.GAME_STATE_NODOWN:{
						// Setting DOWN_WAIT before notifyDataSetChanged makes the next bind switch
						// this row to the progress layout.
						gameInfo.setState(GameInfo.GAME_STATE_DOWN_WAIT);
						new GameInfoDao(AppContext.getInstance())
								.saveGameInfo(gameInfo);
						notifyDataSetChanged();
						// The task saves to the game name plus ".apk". The listener is tied to
						// this position and game id so that callbacks can find the row again.
						DownloadManager.getInstance().addDownloadTask(gameInfo.getDownurl(),gameInfo.getName()+".apk", new ProgressListener(iPosition, gameInfo.getGameid()));
						// Registering the game in downloadGames lets getItemViewType keep swapping
						// in this object on later binds.
						AppContext.downloadGames.put(gameInfo.getGameid(),
								gameInfo);
						break;
					}
					case GameInfo.GAME_STATE_DOWNED:{
						
						
						//开始安装 
						AppContext.getInstance().installApk(gameInfo.getLocalpath());
						break;
					}
					case GameInfo.GAME_STATE_REFRESH:{
						gameInfo.setState(GameInfo.GAME_STATE_DOWNING);
						notifyDataSetChanged();
						DownloadManager.getInstance().addDownloadTask(gameInfo.getDownurl(),gameInfo.getName()+".apk", new ProgressListener(iPosition, gameInfo.getGameid()));
						break;
					}
					case GameInfo.GAME_STATE_INSTALLED:{
						// The game is added to the play list before it is launched by package
						// name.
						AppContext.getInstance().addToPlayList(gameInfo);
						AppContext.getInstance().startApp(gameInfo.getPkgName());
						break;
						
					}
					}
				}
			});
			break;
		case ItemType_download:
			final ViewHolder_2 holder_2 = (ViewHolder_2) convertView.getTag();

			ImageLoader.getInstance().displayImage(gameInfo.getIconurl(), holder_2.icon, options);
			holder_2.gameName.setText(gameInfo.getName());
			holder_2.gameType.setText(gameInfo.getType());
			holder_2.serverId.setText("/" + gameInfo.getServerId() + "服");

			// The bar's maximum and progress are raw byte counts; the text shows megabytes with
			// two decimals. For example, 5242880 of 20971520 bytes reads "5.00M/20.00M".
			holder_2.progressBar.setMax(gameInfo.getSize());
			holder_2.progressBar.setProgress(gameInfo.getCompleteSize());
			holder_2.progressText.setText(String.format("%.2f",
					(double) gameInfo.getCompleteSize() / (1024 * 1024))
					+ "M/"
					+ String.format("%.2f",
							(double) gameInfo.getSize() / (1024 * 1024)) + "M");

			switch (gameInfo.getState()) {
			case GameInfo.GAME_STATE_DOWNING:
				holder_2.btn.setText("暂停");
				holder_2.btn.setBackgroundResource(R.drawable.sy_a_selector_btn_play);
				break;
			case GameInfo.GAME_STATE_PAUSE:
				holder_2.btn.setText("继续");
				holder_2.downloadState.setText("已暂停");
				holder_2.btn.setBackgroundResource(R.drawable.sy_a_selector_btn_download);
				break;
			case GameInfo.GAME_STATE_DOWN_WAIT: 
				 holder_2.btn.setText("暂停");
				 holder_2.btn.setBackgroundResource(R.drawable.sy_a_selector_btn_play);
				break;
			}

			holder_2.btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Pausing updates memory and the list, stores PAUSE keyed by the download URL,
					// and then pauses the task whose id DownloadManager.taskId derives from that
					// URL.
					switch (gameInfo.getState()) {

					case GameInfo.GAME_STATE_DOWNING:
					case GameInfo.GAME_STATE_DOWN_WAIT:
						gameInfo.setState(GameInfo.GAME_STATE_PAUSE);
						notifyDataSetChanged();
						new GameInfoDao(AppContext.getInstance())
								.setState(GameInfo.GAME_STATE_PAUSE, gameInfo.getDownurl());
						int id = DownloadManager.taskId(gameInfo.getDownurl());
						DownloadManager.getInstance().pause(id);
						break;
					case GameInfo.GAME_STATE_PAUSE:
						// A resumed game waits in DOWN_WAIT until the new listener's prepare()
						// message moves it to DOWNING.
						gameInfo.setState(GameInfo.GAME_STATE_DOWN_WAIT);
						notifyDataSetChanged();
						DownloadManager.getInstance().addDownloadTask(gameInfo.getDownurl(),gameInfo.getName()+".apk", new ProgressListener(iPosition, gameInfo.getGameid()));
						break;

					}
				}

			});

			break;
		}
	}

	static class ViewHolder_1 {
		ImageView icon;
		TextView serverId;
		TextView gameName;
		TextView gameType;
		TextView serverTime;
		Button btn;
	}

	static class ViewHolder_2 {
		ImageView icon;
		TextView serverId;
		TextView gameName;
		TextView gameType;
		TextView progressText;
		TextView downloadState;
		Button btn;
		ProgressBar progressBar;
	}
	/**
	 * All four handler targets first check that the game now at the position still has the
	 * listener's game id. Callbacks for a position that now holds another game are ignored.
	 */
	protected void startProgress(int position, int gameid) {
		GameInfo gameInfo = listData.get(position);
		if(gameid == gameInfo.getGameid()){
			gameInfo.setState(GameInfo.GAME_STATE_DOWNING);
			notifyDataSetChanged();
		}
		
	}

	
	protected void pauseDownload(int position, int gameid) {
		GameInfo gameInfo = listData.get(position);
		if(gameid == gameInfo.getGameid()){
			gameInfo.setState(GameInfo.GAME_STATE_PAUSE);
			notifyDataSetChanged();
		}
		
	}

	
	/**
	 * DOWNED is not a download state, so the next bind shows the plain row with its install
	 * button.
	 */
	protected void downloadComplete(int position, int gameid) {
		GameInfo gameInfo = listData.get(position);
		if(gameid == gameInfo.getGameid()){
			gameInfo.setState(GameInfo.GAME_STATE_DOWNED);
			notifyDataSetChanged();
		}
		
	}

	
	/**
	 * Progress updates skip notifyDataSetChanged and write straight into the visible child view.
	 * The child index is the position minus the first visible position; for example, position 5
	 * with 3 first visible gives child 2.
	 */
	protected void updateProgress(int position,int gameid, int[] progress) {
		GameInfo gameInfo = listData.get(position);
		if(gameid == gameInfo.getGameid()){
			gameInfo.setCompleteSize(progress[0]);
			gameInfo.setSize(progress[1]);
			if (position >= listView.getFirstVisiblePosition()
					&& position <= listView.getLastVisiblePosition()) {

				View v = listView.getChildAt(position
						- listView.getFirstVisiblePosition());
				ViewHolder_2 holder = (ViewHolder_2) v.getTag();
				// Speed arrives in KB/s. Above 1024 it is shown in MB/s, so 2048 becomes
				// "2.00M/s"; otherwise it is shown as is, such as "512kb/s".
				String speed = progress[2] > 1024 ? (String.format("%.2f", (double) progress[2]/1024) + "M/s")
						: progress[2] + "kb/s";
				holder.progressBar.setMax(progress[1]);
				holder.progressBar.setProgress(progress[0]);
				holder.downloadState.setText(speed);
				holder.progressText.setText(String.format("%.2f",
						(double)progress[0] / (1024 * 1024))
						+ "M/"
						+ String.format("%.2f",
								(double)progress[1] / (1024 * 1024)) + "M");
			}
		}
		
	}

	//监听进度
	class ProgressListener implements DownloadManager.DownloadListener {
		/**
		 * The position and game id given at creation go out in every message. The time and
		 * progress fields hold the last reported sample so that speed can be measured between
		 * samples.
		 */
		int position;
		int gameid;
		long time0 = 0;
		long time1 = 0;
		long progress0 = 0;
		long progress1 = 0;
		ProgressListener(int position, int gameid){
			this.position = position;
			this.gameid = gameid;
		}
		@Override
		public void prepare() {
			// The prepare callback posts message 3, which moves the row to DOWNING.
			mHandler.obtainMessage(3, position,gameid).sendToTarget();
		}

		@Override
		public void downloading(long total, long current) {
			
			time1 = System.currentTimeMillis();
			// 每秒最多刷新一次进度和速度
			if ((time1 - time0) >= 1000) {
				progress1 = current;
				// Speed is bytes since the last sample per second, divided by 1024 to give KB/s.
				// For example, 2048000 bytes over 1000 ms gives 2048000*1000/1001 = 2045954, and
				// then 1997 KB/s.
				int speed = (int) (((progress1 - progress0)* 1000 / (time1 - time0 + 1)) / 1024);
				time0 = time1;
				progress0 = progress1;
				
				// Sizes are narrowed from long to int so they fit the int message array and the
				// ProgressBar.
				int[] progress = {(int)current,(int)total,speed};
				mHandler.obtainMessage(0, position,gameid,progress).sendToTarget();
			}
		}

		@Override
		public void success(final File file) {
			// The stored record is deleted by a URL built from the game id, and installation
			// starts from this callback before message 1 is posted.
			String url = StrUtils.getUrl(gameid);
			new GameInfoDao(AppContext.getInstance())
			.delete(url);
		AppContext.getInstance().installApk(file);
			mHandler.obtainMessage(1, position, gameid).sendToTarget();
		}

		@Override
		public void onError(int errorCode) {
			// Both known error codes post message 2; other codes post nothing.
			switch (errorCode) {

			case DownloadManager.ERROR_CODE_1:
				Debug.log("TAG", "errorCode_____" + errorCode);
				mHandler.obtainMessage(2, position,gameid, "文件不存在").sendToTarget();
				break;
			case DownloadManager.ERROR_CODE_2:
				mHandler.obtainMessage(2, position,gameid, "下载错误").sendToTarget();
				break;

			}
		}
		
	}

	/**
	 * 
	 * 图片显示优化
	 * 
	 * 
	 */

	private static class AnimateFirstDisplayListener extends
			SimpleImageLoadingListener {

		/**
		 * The static list is shared by every adapter instance and locked for concurrent access. It
		 * records URIs that have already faded in, so each image animates for 500 ms only on its
		 * first successful load in the process.
		 */
		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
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
