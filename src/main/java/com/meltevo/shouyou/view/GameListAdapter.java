/*
 * Turns a SparseArray of GameInfo, keyed by list position, into ListView rows of two layouts: a
 * plain row with an action button and a download row with a progress bar. getView asks
 * getItemViewType for the row type, and that call also swaps in the shared
 * AppContext.downloadGames entry and marks installed packages, before bindView fills the row and
 * wires clicks that start, pause, resume, install or launch a game. Each download gets a
 * ProgressListener that posts messages to mHandler, so the update methods run on the handler's
 * thread. Each message carries a position and a game id, and an update is applied only while the
 * entry at that position still has that id.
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
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class GameListAdapter extends BaseAdapter {

	/**
	 * View type values must stay 0 and 1 because getViewTypeCount returns 2.
	 */
	private final int ItemType_normal = 0;
	private final int ItemType_download = 1;

	/**
	 * Keys are list positions, and getCount returns size(), so entries are looked up with keys 0
	 * to size()-1.
	 */
	SparseArray<GameInfo> listData;
	private LayoutInflater inflater = null;
	private Context mContext;
	
	/**
	 * Used by updateProgress to find the row on screen and redraw it without a full refresh.
	 */
	private ListView listView;
	
	/**
	 * The same placeholder is shown while loading, for an empty URI and on failure, and images are
	 * cached in memory and on disk.
	 */
	DisplayImageOptions options;

	/**
	 * Holder for the plain row: name, type, score, package size and one action button.
	 */
	static class ViewHolder_1 {
		ImageView icon;
		TextView gameName;
		TextView gameType;
		RatingBar ratingBar;
		TextView gameSize;
		Button btn;
	}
	
	/**
	 * Holder for the download row, which shows byte progress and a speed or state text instead of
	 * type and size.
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
	
	public GameListAdapter(Context context, ListView listView , SparseArray<GameInfo> list) {
		
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.sy_a_bef_img).showImageForEmptyUri(R.drawable.sy_a_bef_img)
				.showImageOnFail(R.drawable.sy_a_bef_img).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.build();
		
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		listData = list;
		mContext = context;
		this.listView = listView;
	}

	@Override
	public int getCount() {
		return listData == null ? 0 : listData.size();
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
	 * This has side effects: it can replace the stored entry and change its state, and both
	 * getView and bindView call it.
	 */
	@Override
	public int getItemViewType(int position) {
		GameInfo info = listData.get(position);
		// A game with a live download record is swapped for that shared object, so the row shows
		// the download's current state.
		if(AppContext.downloadGames.get(info.getGameid())!=null){
			info = AppContext.downloadGames.get(info.getGameid());
			listData.put(position, info);
		}
		//判断应用是否已经安装
		if(AppContext.getInstance().isAppInstalled(info.getPkgName())){
			AppContext.downloadGames.delete(info.getGameid());
			info.setState(GameInfo.GAME_STATE_INSTALLED);
		}
		// Downloading, paused, waiting and error states use the download layout, and all other
		// states use the plain layout.
		int state = info.getState();
		if(state==GameInfo.GAME_STATE_DOWNING||state==GameInfo.GAME_STATE_PAUSE||state==GameInfo.GAME_STATE_DOWN_WAIT||state==GameInfo.GAME_STATE_DOWN_ERROR){
			return ItemType_download;
		}else{
			return ItemType_normal;
		}
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The type is worked out first because ListView only recycles a convertView of the same
		// type, so the tag always holds the matching holder class.
		int type = getItemViewType(position);
		if (convertView == null) {
			
			switch (type) {
			case ItemType_normal:
				ViewHolder_1 holder_1 = new ViewHolder_1();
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
				ViewHolder_2 holder_2 = new ViewHolder_2();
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
		// The row's id is set to its list position.
		convertView.setId(position);
		bindView(position, convertView);
		return convertView;
	}

	private void bindView(int position,View convertView){
		final int iPosition = position;
		int type = getItemViewType(position);

		
		final GameInfo gameInfo = listData.get(position);
		
		// Tapping anywhere on the row opens GiftDetailActivity with the game id, request 1 and the
		// game name.
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(mContext,GiftDetailActivity.class);
				intent.putExtra("gameid",gameInfo.getGameid());
				intent.putExtra("request",1);
				intent.putExtra("name",gameInfo.getName());
				mContext.startActivity(intent);
			}
		});
		
		switch (type) {
		case ItemType_normal:
			ViewHolder_1 holder_1 = (ViewHolder_1) convertView.getTag();
			ImageLoader.getInstance().displayImage(gameInfo.getIconurl(),holder_1.icon, options, animateFirstListener);
			holder_1.gameName.setText(gameInfo.getName());
			holder_1.ratingBar.setRating(gameInfo.getScore());
			holder_1.gameType.setText(gameInfo.getType());
			// The package size value is shown with "MB" appended as is.
			holder_1.gameSize.setText(gameInfo.getPkgSize()+"MB");
			
			switch (gameInfo.getState()) {
			case GameInfo.GAME_STATE_NODOWN:
				holder_1.btn.setText("下载");
				holder_1.btn.setBackgroundResource(R.drawable.sy_a_selector_btn_download);
				break;
			case GameInfo.GAME_STATE_DOWNED:
				holder_1.btn.setText("安装");
				holder_1.btn.setBackgroundResource(R.drawable.sy_a_selector_btn_play);
				break;
			case GameInfo.GAME_STATE_INSTALLED:
				holder_1.btn.setText("开始玩");
				holder_1.btn.setBackgroundResource(R.drawable.sy_a_selector_btn_play);
				break;
			case GameInfo.GAME_STATE_REFRESH:
				holder_1.btn.setText("更新");
				holder_1.btn.setBackgroundResource(R.drawable.sy_a_selector_btn_download);
				break;

			default:
				break;
			}
			
			
			holder_1.btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Debug.log("TAG", "position----->"+iPosition);
					// The state is read at click time, so the action follows any change made since
					// the row was bound.
					switch (gameInfo.getState()) {
					case GameInfo.GAME_STATE_NODOWN:
						//加入下载队列	
						gameInfo.setState(GameInfo.GAME_STATE_DOWN_WAIT);//等待下载
						notifyDataSetChanged();
						GameInfoDao dao = new GameInfoDao(AppContext.getInstance());
						dao.saveGameInfo(gameInfo);
						DownloadManager.getInstance().addDownloadTask(gameInfo.getDownurl(), gameInfo.getName()+".apk", new ProgressListener(iPosition,gameInfo.getGameid()));
						// Recording the object here lets later getItemViewType calls swap it back
						// in at this position.
						AppContext.downloadGames.put(gameInfo.getGameid(), gameInfo);
						break;
						
					case GameInfo.GAME_STATE_DOWNED://安装
						AppContext.getInstance().installApk(gameInfo.getLocalpath());
						break;
					case GameInfo.GAME_STATE_REFRESH:
						// An update goes straight to downloading without saving a record or adding
						// the game to downloadGames.
						gameInfo.setState(GameInfo.GAME_STATE_DOWNING);//下载中
						notifyDataSetChanged();
						DownloadManager.getInstance().addDownloadTask(gameInfo.getDownurl(), gameInfo.getName()+".apk", new ProgressListener(iPosition,gameInfo.getGameid()));
						break;
					case GameInfo.GAME_STATE_INSTALLED:
						AppContext.getInstance().addToPlayList(gameInfo);
						AppContext.getInstance().startApp(gameInfo.getPkgName());
						break;
					}
				}
			});
			break;
			
		case ItemType_download:
			ViewHolder_2 holder_2 = (ViewHolder_2) convertView.getTag();
			ImageLoader.getInstance().displayImage(gameInfo.getIconurl(),holder_2.icon, options,animateFirstListener);
			holder_2.gameName.setText(gameInfo.getName());
			holder_2.ratingBar.setRating(gameInfo.getScore());
			holder_2.progressBar.setMax(gameInfo.getSize());
			holder_2.progressBar.setProgress(gameInfo.getCompleteSize());
			// Sizes are divided by 1024*1024 and shown to two decimals, for example 5242880 and
			// 10485760 give "5.00M/10.00M".
			holder_2.progressText.setText((String.format("%.2f",gameInfo.getCompleteSize()/(1024.0 * 1024.0)))+"M/"+(String.format("%.2f",gameInfo.getSize()/(1024.0 * 1024.0)))+"M");
			//根据下载状态确定文本
			switch (gameInfo.getState()) {
			case GameInfo.GAME_STATE_DOWNING://下载中
				holder_2.btn.setText("暂停");
				holder_2.btn.setBackgroundResource(R.drawable.sy_a_selector_btn_play);
				break;
			case GameInfo.GAME_STATE_DOWN_WAIT://等待下载
				holder_2.btn.setText("暂停");
				holder_2.btn.setBackgroundResource(R.drawable.sy_a_selector_btn_play);
				break;
			case GameInfo.GAME_STATE_PAUSE://下载暂停
				holder_2.btn.setText("继续");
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
						//暂停
						gameInfo.setState(GameInfo.GAME_STATE_PAUSE);//暂停状态
						notifyDataSetChanged();
						GameInfoDao dao = new GameInfoDao(AppContext.getInstance());
						// The saved pause state is keyed by download URL, and the task id is also
						// derived from that URL.
						dao.setState(GameInfo.GAME_STATE_PAUSE, gameInfo.getDownurl());
						DownloadManager.getInstance().pause(DownloadManager.taskId(gameInfo.getDownurl()));
						break;
						
					case GameInfo.GAME_STATE_PAUSE:
						gameInfo.setState(GameInfo.GAME_STATE_DOWN_WAIT);//等待下载
						notifyDataSetChanged();
						// Resuming queues the task again with a new listener, whose speed timing
						// starts from zero.
						DownloadManager.getInstance().addDownloadTask(gameInfo.getDownurl(), gameInfo.getName()+".apk", new ProgressListener(iPosition,gameInfo.getGameid()));
						break;
					}
				}
			});
			break;
		}
		
	}
	
	/**
	 * Receives DownloadManager callbacks and posts them to mHandler: what 0 is progress, 1
	 * success, 2 error and 3 start or retry. The position and game id are fixed when the listener
	 * is created.
	 */
	class ProgressListener implements DownloadManager.DownloadListener{
		
		int position;
		int gameid;
		
		ProgressListener(int position,int gameid){
			this.position = position;
			this.gameid= gameid;
		}
		
		/**
		 * time0 starts at 0, so the first progress callback always passes the one-second check.
		 */
		long time0 = 0,time1 = 0;
		long progress0 = 0,progress1 = 0;

		@Override
		public void prepare() {
			mHandler.obtainMessage(3,position,gameid).sendToTarget();
		}
		
		@Override
		public void downloading(long total, long current) {
			
			time1 = System.currentTimeMillis();
			// Progress is posted at most about once per second, which limits the work done on the
			// handler's thread.
			if(time1 - time0>=1000){
				//计算下载速度
				progress1 = current;
				// Bytes per second over the last interval, in KB, with +1 so the divisor is never
				// zero. For example, 2097152 bytes in 1000 ms gives 2097152000/1001 = 2095056, and
				// 2095056/1024 = 2045 KB/s.
				int KBSpeed = (int) (((progress1-progress0)*1000/(time1-time0+1))/1024);
				time0 = time1;
				progress0 = progress1;
				int[] progress = {(int)current,(int)total,KBSpeed};
				mHandler.obtainMessage(0,position,gameid,progress).sendToTarget();
				
			}
		}

		@Override
		public void success(File apk) {
			// The saved record is found by rebuilding its URL from the game id, and install starts
			// before the row is marked downloaded.
			String url = StrUtils.getUrl(gameid);
			GameInfoDao dao = new GameInfoDao(AppContext.getInstance());
			dao.delete(url);
			AppContext.getInstance().installApk(apk);
			mHandler.obtainMessage(1,position,gameid).sendToTarget();
		}

		@Override
		public void onError(int errorCode) {
			// Codes 1 and 2 post what 2, which shows the row as paused, and code 3 posts what 3,
			// which keeps it downloading. Other codes post nothing, and mHandler does not read the
			// text.
			switch (errorCode) {
			case DownloadManager.ERROR_CODE_1:
				mHandler.obtainMessage(2,position,gameid,"文件不存在").sendToTarget();
				break;
			case DownloadManager.ERROR_CODE_2:
				mHandler.obtainMessage(2,position,gameid,"网络异常").sendToTarget();
				break;
			case DownloadManager.ERROR_CODE_3:
				mHandler.obtainMessage(3,position,gameid,"正在重试").sendToTarget();
				break;
			}
		}
	}
	
	/**
	 * Fades an icon in over 500 ms only the first time its URI loads. The static list is shared by
	 * every adapter and only grows.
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
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	
	/**
	 * Updates the model, and if the row is on screen edits its views directly instead of calling
	 * notifyDataSetChanged, which keeps per-second updates cheap.
	 */
	protected void updateProgress(int position,int gameid, int[] progress) {
		GameInfo gameInfo = listData.get(position);
		if(gameid == gameInfo.getGameid()){
			gameInfo.setCompleteSize(progress[0]);
			gameInfo.setSize(progress[1]);
			if(position>=listView.getFirstVisiblePosition()&&position<=listView.getLastVisiblePosition()){
				// The child index is counted from the first visible row, for example position 5
				// with first visible 3 gives child 2.
				View v = listView.getChildAt(position-listView.getFirstVisiblePosition());
				ViewHolder_2 holder = (ViewHolder_2) v.getTag();
				String speed;
				// Speeds above 1024 KB/s are shown in M/s, for example 2045 becomes "2.00M/s", and
				// lower speeds are shown as "kb/s".
				if(progress[2]>1024){
					speed= String.format("%.2f",progress[2]/1024.0)+"M/s";
				}else{
					speed= progress[2]+"kb/s";
				}
				holder.progressBar.setMax(progress[1]);
				holder.progressBar.setProgress(progress[0]);
				
				
				holder.downloadState.setText(speed);
				holder.progressText.setText((String.format("%.2f",progress[0]/(1024.0 * 1024.0)))+"M/"+(String.format("%.2f",progress[1]/(1024.0 * 1024.0)))+"M");
			}
		}
	}
	
	/**
	 * Marks the game downloaded, and the refresh rebinds it to the plain layout with an install
	 * button.
	 */
	protected void downloadComplete(int position,int gameid) {
		GameInfo gameInfo = listData.get(position);
		if(gameid == gameInfo.getGameid()){
			gameInfo.setState(GameInfo.GAME_STATE_DOWNED);
			notifyDataSetChanged();
		}
	}
	
	
	/**
	 * Called for download errors, so a failed download appears as paused and can be resumed.
	 */
	protected void pauseDownload(int position,int gameid) {
		GameInfo gameInfo = listData.get(position);
		if(gameid == gameInfo.getGameid()){
			gameInfo.setState(GameInfo.GAME_STATE_PAUSE);
			notifyDataSetChanged();
		}
	}
	
	
	/**
	 * Called from prepare and on retry, and sets the row to downloading.
	 */
	protected void startProgress(int position,int gameid) {
		GameInfo gameInfo = listData.get(position);
		if(gameid == gameInfo.getGameid()){
			gameInfo.setState(GameInfo.GAME_STATE_DOWNING);
			notifyDataSetChanged();
		}
	}
	
	/**
	 * A handler built with no Looper uses the Looper of the thread that creates the adapter, and
	 * every listener callback reaches the adapter through it.
	 */
	private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			// The what codes must match those posted by ProgressListener, and arg1 and arg2 carry
			// the position and game id.
			switch(msg.what){
			
			case 0:
				updateProgress(msg.arg1,msg.arg2,(int[]) msg.obj);
				break;
			case 1:
				downloadComplete(msg.arg1,msg.arg2);
				break;
			case 2:
				pauseDownload(msg.arg1,msg.arg2);
				break;
			case 3:
				startProgress(msg.arg1,msg.arg2);
				break;
			}
		}
		
	};

}
