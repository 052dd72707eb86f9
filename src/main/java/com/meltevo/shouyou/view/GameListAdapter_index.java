/*
 * Feeds a ListView from a position-keyed SparseArray of games and draws each row with one of two
 * layouts: a plain row with an action button, or a progress row for a game being downloaded.
 * Before a row is drawn, getItemViewType swaps in the shared record from AppContext.downloadGames
 * and marks installed packages, so the game's state picks the layout. Button taps change the
 * state, call notifyDataSetChanged and hand downloads to DownloadManager with a ProgressListener
 * tied to the row position and game id. That listener posts messages to mHandler, and each message
 * is applied only if the game at that position still has the same id.
 */
package com.meltevo.shouyou.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.meltevo.shouyou.bean.GameInfo;
import com.meltevo.shouyou.util.DownloadManager;
import com.meltevo.shouyou.util.DownloadManager.DownloadListener;
import com.meltevo.shouyou.util.GameInfoDao;
import com.meltevo.shouyou.util.StrUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**适用于首页的游戏列表
 * 对于下载中的游戏显示下载进度等
 */
public class GameListAdapter_index extends BaseAdapter {

	private LayoutInflater inflater=null;
	
	/**
	 * Keyed by list position, so get(position) both reads a row and, through put in
	 * getItemViewType, replaces it; the caller's array is stored by reference and changed in
	 * place.
	 */
	SparseArray<GameInfo> listData;
	
	private Context mContext;
	
	/**
	 * Used only by updateProgress to find the on-screen child for a position without rebinding the
	 * whole list.
	 */
	private ListView listView;
	
	/**
	 * These must stay 0 and 1, since BaseAdapter expects view types in the range 0 to
	 * getViewTypeCount()-1, which is 2.
	 */
	private final int ItemType_normal=0;
	private final int ItemType_download=1;	
	
	/**
	 * One shared listener, so the fade-in runs once per image URI across all rows.
	 */
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	
	/**
	 * The no-argument Handler posts to the Looper of the thread that builds the adapter, so
	 * download callbacks from other threads reach the views on that thread; arg1 is the position
	 * and arg2 the game id for every case.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				updateProgress(msg.arg1, msg.arg2, (int[]) msg.obj);
				break;
			case 1:
				downloadComplete(msg.arg1, msg.arg2);
				break;
			// For case 2 the handler reads only arg1 and arg2, not the error text that onError
			// puts in obj.
			case 2:
				pauseDownload(msg.arg1, msg.arg2);
				break;
			case 3:
				startProgress(msg.arg1,msg.arg2);
				break;
			}
		};
	};
	
	/**开始下载，状态置为下载中
	 * arg1:position
	 * arg2:gameid
	 * @param position 列表中的位置
	 * @param gameid  
	 */
	protected void startProgress(int position, int gameid) {
		GameInfo game=listData.get(position);
		// Positions can point at a different game after the list changes, so the id check keeps a
		// late message from changing the wrong row.
		if(gameid==game.getGameid()){
			game.setState(GameInfo.GAME_STATE_DOWNING);
			notifyDataSetChanged();
		}
		
	}
	/**下载暂停，状态置为已暂停
	 * arg1:position
	 * arg2:gameid
	 * @param position 列表中的位置
	 * @param gameid  
	 */
	protected void pauseDownload(int position, int gameid) {
		GameInfo game=listData.get(position);
		if(gameid==game.getGameid()){
			game.setState(GameInfo.GAME_STATE_PAUSE);
			notifyDataSetChanged();
		}
		
	}
	/**下载完成，状态置为待安装
	 * arg1:position
	 * arg2:gameid
	 * @param position 列表中的位置
	 * @param gameid  
	 */
	protected void downloadComplete(int position, int gameid) {
		GameInfo game=listData.get(position);		
		if(gameid==game.getGameid()){
			game.setState(GameInfo.GAME_STATE_DOWNED);
			notifyDataSetChanged();
		}
		
	}
	/**更新进度
	 * arg1:position
	 * arg2:gameid
	 * @param position 列表中的位置
	 * @param gameid  
	 * @param progress 已下载大小、总大小、速度(kb/s)
	 */
	protected void updateProgress(int position, int gameid,int[] progress) {
		GameInfo game=listData.get(position);		
		// The model is updated even when the row is off screen, so bindView shows current numbers
		// once the row scrolls back in.
		if(gameid==game.getGameid()){
			game.setCompleteSize(progress[0]);
			game.setSize(progress[1]);
			// Only visible rows have a child view; getChildAt takes an index counted from the
			// first visible row, e.g. position 7 with first visible 5 gives child 2.
			if (position >= listView.getFirstVisiblePosition()
					&& position <= listView.getLastVisiblePosition()) {
				View v = listView.getChildAt(position
						- listView.getFirstVisiblePosition());
				// The cast relies on this row using the download layout, which holds while the
				// state is downloading.
				ViewHolder_2 holder = (ViewHolder_2) v.getTag();
				String speed = "";
				// progress[2] is in kb/s; 2045 shows as "2.00M/s", while 512 shows as "512kb/s".
				if (progress[2] > 1024) {
					speed = String.format("%.2f", progress[2] / 1024.0)
							+ "M/s";
				} else {
					speed = progress[2] + "kb/s";
				}

				holder.progressBar.setMax(progress[1]);
				holder.progressBar.setProgress(progress[0]);
				holder.downloadState.setText(speed);
				// Byte counts are shown in megabytes, e.g. 3145728 of 10485760 gives
				// "3.00M/10.00M".
				holder.progressText.setText(String.format("%.2f",(progress[0]/(1024*1024d)))+ "M/"
						+ String.format("%.2f",(progress[1]/(1024*1024d))) + "M");

			}
		}
		
	}
	
	public GameListAdapter_index( Context context ,ListView listView
	,SparseArray<GameInfo> listData)  {
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.listData = listData;
		this.mContext = context;
		this.listView = listView;
	}
	
	@Override
	public int getCount() {
		
		// A null array counts as an empty list.
		return listData == null ? 0 : listData.size();
	}
	@Override
	public Object getItem(int position) {
		
		return listData.get(position);
	}
	@Override
	public long getItemId(int position) {
		
		// The id is just the position, so ids do not follow a game when rows move.
		return position;
	}
	
	@Override
	public int getItemViewType(int position) {
		// Runs on every layout pass and is called again from getView and bindView, so its side
		// effects repeat for each draw.
		GameInfo gameInfo = listData.get(position);
		GameInfo updatedGameInfo = AppContext.downloadGames.get(gameInfo
				.getGameid());
		// Using the object held in AppContext.downloadGames means state changes made elsewhere for
		// that game show up in this list.
		if (updatedGameInfo != null) {
			gameInfo = AppContext.downloadGames.get(gameInfo.getGameid());
			listData.put(position, gameInfo);
		} 
		
		// An installed package wins over any download state and drops the game from the shared
		// download map.
		boolean installed = AppContext.getInstance().isAppInstalled(gameInfo.getPkgName());
		
		if (installed   ) {
			AppContext.downloadGames.delete(gameInfo.getGameid());
			gameInfo.setState(GameInfo.GAME_STATE_INSTALLED);
		}
		int state = gameInfo.getState();

		// Waiting, paused and failed downloads all keep the progress layout; every other state
		// uses the plain layout.
		if (state == GameInfo.GAME_STATE_DOWNING
				|| state == GameInfo.GAME_STATE_PAUSE || state == GameInfo.GAME_STATE_DOWN_WAIT 
				|| state == GameInfo.GAME_STATE_DOWN_ERROR ) {
			return ItemType_download;
		}
		return ItemType_normal;
	}
	@Override
	public int getViewTypeCount() {
		// Two types let the ListView recycle views per layout, so a convertView passed in always
		// matches the type of the row.
		return 2;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = this.getItemViewType(position);
		// Views are inflated and their holders built only when nothing can be recycled; reused
		// views already carry the right holder as their tag.
		if (convertView == null) {

			switch (type) {
			case ItemType_download:
				ViewHolder_2 holder_2 = new ViewHolder_2();
				convertView = inflater.inflate(R.layout.sy_a_item_list_game_2, null);
				holder_2.icon =  (ImageView) convertView.findViewById(R.id.icon_game);
						
				holder_2.gameName =  (TextView) convertView
						.findViewById(R.id.GameNameTextView);
				holder_2.ratingBar = (RatingBar) convertView
						.findViewById(R.id.GameScoreRatingBar);
				holder_2.progressBar = (ProgressBar) convertView
						.findViewById(R.id.downloadProgressBar);
				holder_2.progressText = (TextView) convertView
						.findViewById(R.id.progressTextView);
				holder_2.downloadState =  (TextView) convertView
						.findViewById(R.id.progressStateTextView);
				
				holder_2.btn =  (Button) convertView
						.findViewById(R.id.operateButton);
				convertView.setTag(holder_2);
				break;
			case ItemType_normal:
				ViewHolder_1 holder_1 = new ViewHolder_1();
				convertView = inflater.inflate(R.layout.sy_a_item_list_game_1, null);
				holder_1.icon = (ImageView) convertView.findViewById(R.id.icon_game);
				holder_1.gameName = (TextView) convertView
						.findViewById(R.id.GameNameTextView);
				holder_1.gameType = (TextView) convertView
						.findViewById(R.id.GameTypeTextView);
				holder_1.ratingBar = (RatingBar) convertView
						.findViewById(R.id.GameScoreRatingBar);
				holder_1.gameSize = (TextView) convertView
						.findViewById(R.id.GameSizeTextView);
				holder_1.btn = (Button) convertView
						.findViewById(R.id.operateButton);
				convertView.setTag(holder_1);
				break;

			}

		}
		// The view id is reset to the current position on every bind because recycled views move
		// between rows.
		convertView.setId(position);
		bindView(position, convertView);
		return convertView;
	}
	private void bindView(int position, View convertView) {
		// Kept so the ProgressListener created on a button tap reports to this row's position.
		final int iPosition=position;
		int type = this.getItemViewType(position);				
		GameInfo gameInfo=this.listData.get(position);
		
		// Tapping anywhere on the row opens GiftDetailActivity with the game id, name and a
		// request value of 1.
		convertView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
			 Intent intent =new Intent(mContext, GiftDetailActivity.class);
			 intent.putExtra("gameid", gameInfo.getGameid());
			 intent.putExtra("request", 1);
			 intent.putExtra("name", gameInfo.getName());
			 mContext.startActivity(intent);
			}
		});
		switch (type) {
		case ItemType_download:
			ViewHolder_2 holder_2 = (ViewHolder_2) convertView.getTag();
			ImageLoader.getInstance().displayImage(gameInfo.getIconurl(),holder_2.icon,options, animateFirstListener);
			holder_2.gameName.setText(gameInfo.getName());
			holder_2.ratingBar.setRating(gameInfo.getScore());
			holder_2.progressBar.setMax(gameInfo.getSize());
			holder_2.progressBar.setProgress(gameInfo.getCompleteSize());
			
			// Uses the stored completeSize and size, so a rebind shows the last numbers from
			// updateProgress.
			holder_2.progressText.setText( String.format("%.2f",(gameInfo.getCompleteSize()/(1024*1024d)))+"M/"+
			String.format("%.2f",(gameInfo.getSize()/(1024*1024d)))+"M");
			
			// The status text is set here only for a paused game; for an active download it comes
			// from the speed text in updateProgress.
			switch (gameInfo.getState()) {
			case GameInfo.GAME_STATE_PAUSE:
				
				holder_2.btn.setText("继续");
				holder_2.downloadState.setText("已暂停");
				holder_2.btn.setBackgroundResource(R.drawable.sy_a_selector_btn_download);
				
				break;
			case GameInfo.GAME_STATE_DOWNING:
			case GameInfo.GAME_STATE_DOWN_WAIT:
				holder_2.btn.setText("暂停");
				holder_2.btn.setBackgroundResource(R.drawable.sy_a_selector_btn_play);
				break;
			}
			
			// The button reads the state at tap time, not at bind time, so a state changed by a
			// message in between is honoured.
			holder_2.btn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					switch (gameInfo.getState()) {
					case GameInfo.GAME_STATE_DOWNING:
					case GameInfo.GAME_STATE_DOWN_WAIT:
						// Pausing changes the in-memory state, saves it through GameInfoDao by
						// download URL, then stops the task whose id DownloadManager derives from
						// that URL.
						gameInfo
								.setState(GameInfo.GAME_STATE_PAUSE);
						 notifyDataSetChanged();
						 GameInfoDao dao=new GameInfoDao(AppContext.getInstance());
						 dao.setState(GameInfo.GAME_STATE_PAUSE, gameInfo.getDownurl());
						 DownloadManager.getInstance().pause(DownloadManager.taskId(gameInfo.getDownurl()));
						 break;
					case GameInfo.GAME_STATE_PAUSE:
						// Resuming queues a new task with a fresh listener, so speed timing starts
						// over from zero.
						gameInfo.setState(GameInfo.GAME_STATE_DOWN_WAIT);
						notifyDataSetChanged();							
						DownloadManager.getInstance().addDownloadTask(gameInfo.getDownurl(),
								gameInfo.getName()+".apk", new ProgressListener(iPosition,gameInfo.getGameid()));
						break;
					}
				}
			});
			break;
		case ItemType_normal:
			ViewHolder_1 holder_1 = (ViewHolder_1) convertView.getTag();
			ImageLoader.getInstance().displayImage(gameInfo.getIconurl(),holder_1.icon,options, animateFirstListener);
			holder_1.gameName.setText(gameInfo.getName());
			holder_1.ratingBar.setRating(gameInfo.getScore());
			holder_1.gameType.setText(gameInfo.getType());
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
			
			holder_1.btn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					switch (gameInfo.getState()) {
					// An update goes straight to downloading and, unlike a first download, is not
					// saved to the DAO or added to AppContext.downloadGames.
					case GameInfo.GAME_STATE_REFRESH:			
						gameInfo
								.setState(GameInfo.GAME_STATE_DOWNING);
						notifyDataSetChanged();	
						DownloadManager.getInstance().addDownloadTask(gameInfo.getDownurl(),
								gameInfo.getName()+".apk", new ProgressListener(iPosition,gameInfo.getGameid()));
						break;
					case GameInfo.GAME_STATE_INSTALLED:
						AppContext.getInstance().addToPlayList(gameInfo);
							AppContext.getInstance().startApp(gameInfo.getPkgName());
							
						break;
					// The state is set before notifyDataSetChanged so the redraw moves the row to
					// the progress layout at once.
					case GameInfo.GAME_STATE_NODOWN:
						gameInfo
						.setState(GameInfo.GAME_STATE_DOWN_WAIT);
						notifyDataSetChanged();				
						new GameInfoDao(AppContext.getInstance()).saveGameInfo(gameInfo);
						DownloadManager.getInstance().addDownloadTask(gameInfo.getDownurl(),
								gameInfo.getName()+".apk", new ProgressListener(iPosition,gameInfo.getGameid()));
						// Putting the game in the shared map lets getItemViewType find this object
						// when rows are redrawn later.
						AppContext.downloadGames.put(gameInfo.getGameid(), gameInfo);
						break;
					case GameInfo.GAME_STATE_DOWNED:
						// A finished download is installed from the path stored on the game.
						AppContext.getInstance().installApk(gameInfo.getLocalpath());
						break;
					}
				}
			});
			break;
		}
	}
	/**
	 * Fades an image in over 500 ms only the first time its URI finishes loading; a null bitmap
	 * leaves the view alone.
	 */
	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		/**
		 * Static and synchronized, so the set of shown URIs lasts for the process and is shared by
		 * every adapter.
		 */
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
	/**
	 * The same placeholder image is shown while loading, for an empty URI and on failure; images
	 * are cached in memory and on disk.
	 */
	DisplayImageOptions options = new DisplayImageOptions.Builder()
	.showImageOnLoading(R.drawable.sy_a_bef_img)
	.showImageForEmptyUri(R.drawable.sy_a_bef_img)
	.showImageOnFail(R.drawable.sy_a_bef_img)
	.cacheInMemory(true).cacheOnDisk(true)
	.considerExifParams(true).build();

	/**
	 * View references for the plain row, kept in the view tag to avoid repeated findViewById
	 * calls.
	 */
	static class ViewHolder_1{
		ImageView icon;
		TextView gameName;
		TextView gameType;
		RatingBar ratingBar;
		TextView gameSize;
		Button btn;	
		
	}
	/**
	 * View references for the progress row; updateProgress writes into these directly.
	 */
	static class ViewHolder_2 {
		ImageView icon;
		TextView gameName;
		RatingBar ratingBar;
		ProgressBar progressBar;
		TextView progressText;
		TextView downloadState;
		Button btn;
	}
	/**
	 * Inner class so its callbacks can reach mHandler; it turns DownloadManager callbacks into
	 * handler messages 0 to 3 for one row.
	 */
	class  ProgressListener implements DownloadListener{
		int position,gameid;
		/**
		 * time0 and progress0 hold the last reported sample; since time0 starts at 0, the first
		 * downloading call always reports.
		 */
		long time0=0;
		long time1=0;
		long progress0=0;
		long progress1=0;
		
		ProgressListener(int position,int gameid){
			this.position=position;
			this.gameid=gameid;
		}
		@Override
		public void prepare() {
			mHandler.obtainMessage(3,position,gameid).sendToTarget(); 
			
		}
		
		@Override
		public void downloading(long total, long current) {			
			
			// Reports at most once per second to keep the message rate low.
			time1=System.currentTimeMillis();
			if(time1-time0>=1000){
				progress1=  current;
				// Speed is bytes per second divided by 1024; e.g. 2097152 bytes in 1000 ms gives
				// 1000*2097152/1001/1024 = 2045.
				int speed=(int) ((1000*(progress1-progress0)/(time1-time0+1))/1024);
				time0=time1;
				progress0=progress1;
				
				// Long values are cast to int, so sizes are kept exactly only up to 2147483647
				// bytes.
				int[] progress = new int[3];
				progress[0] = (int) (current);
				progress[1] = (int) (total);
				progress[2] = speed;
				mHandler.obtainMessage(0, position, gameid, progress).sendToTarget();
			}
				
		}

		@Override
		public void success(File file) {
			
			// The stored record of this listener's game is removed before installing, and message 1
			// then moves the row to state 3.
			String url=StrUtils.getUrl(gameid);
			GameInfoDao dao=new GameInfoDao(AppContext.getInstance());
			dao.delete(url);

			AppContext.getInstance().installApk(file);

			// Posted after installApk is called, so the row changes state once the install has
			// been started.
			mHandler.obtainMessage(1,position,gameid).sendToTarget(); 
			
		}

		@Override
		public void onError(int errorCode) {

			// Error codes 1 and 2 send message 2 and pause the row, code 3 sends message 3 and
			// shows it as downloading again, and any other code sends nothing.
			switch (errorCode) {			
			case DownloadManager.ERROR_CODE_1:
				mHandler.obtainMessage(2, position, gameid,"文件不存在").sendToTarget();  
				break;
			case DownloadManager.ERROR_CODE_2:					
				mHandler.obtainMessage(2, position, gameid,"网络异常").sendToTarget();  
				break;
			case DownloadManager.ERROR_CODE_3:
				mHandler.obtainMessage(3, position, gameid,"正在重试").sendToTarget();  
				break;
			
			}
		}
	}
}
