/*
 * Backs a ListView of game-server rows, each a ServerGameInfo stored in a SparseArray keyed by row
 * position, and drives each row's download and install button. getView refreshes an item's
 * installed state and picks one of two row layouts from that state. bindView then fills the row
 * and wires a button whose click changes the state and either starts, pauses or resumes a
 * DownloadManager task, or launches or installs the game. Each task reports through a
 * ProgressListener, which posts messages to mHandler. The handler either sets the item's state and
 * redraws, or writes bytes and speed straight into the visible row's progress views.
 */
package com.meltevo.shouyou.view;

import android.content.Context;
import android.content.Intent;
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
import android.widget.TextView;

import com.meltevo.shouyou.IndexFragment;
import com.meltevo.shouyou.R;
import com.meltevo.shouyou.bean.GameInfo;
import com.meltevo.shouyou.bean.ServerGameInfo;
import com.meltevo.shouyou.util.DownloadManager;
import com.meltevo.shouyou.util.InstalledPackage;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

public class GameListAdapter_d extends BaseAdapter{
	
	
	/**
	 * Used by updateProgress to find the row view on screen; it must be the ListView this adapter
	 * is set on, or the position-to-child arithmetic picks the wrong view.
	 */
	private ListView listView;
	
	private LayoutInflater inflater = null;
	
	private Context mContext;
	
	/**
	 * Type ids returned by getItemViewType; ListView requires them to lie in
	 * 0..getViewTypeCount()-1, so only 0 and 1 fit while that count is 2.
	 */
	private final int ItemType_normal = 0;
	private final int ItemType_download = 1;
	
	
	//-------application data---------------
	SparseArray<ServerGameInfo> listData = null;
	//-------application data---------------

	public GameListAdapter_d(Context context,ListView listView,SparseArray<ServerGameInfo> listData) {  
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		// Held by reference, so states set here are seen by anything else holding the array; every
		// lookup uses the row position as key, so rows are only found when keys run 0 to size-1.
		this.listData = listData; 
		this.mContext = context;
		this.listView = listView;
	}
	
	/**
	 * Built with the no-argument constructor, so it runs on the looper of the thread that creates
	 * the adapter; download callbacks post here so row state and views change on that thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			 // what 3, 0, 1 and 2 come from ProgressListener's prepare, downloading, success and
			 // onError.
			 switch(msg.what){
			 	case 0:
			 		// For what 0, arg2 holds the position and obj holds {bytes done, total bytes,
			 		// bytes per second}. Cases 1 to 3 read the position from arg1 instead.
			 		updateProgress(msg.arg2,(int[])msg.obj);
			 		break;
			 	case 1:
			 		downloadComplete(msg.arg1);
			 		break;
			 	case 2:
			 		pauseDownload(msg.arg1);
			 		break;
			 	case 3:
			 		startProgress(msg.arg1);
			 		break;
				default:
					break;
			}
		};
	};
	
	
	/**
	 * Each of these three handlers sets a state and calls notifyDataSetChanged, which rebinds rows
	 * and can switch a row's layout; for example, DOWNED after completion moves the row back to
	 * the normal layout with an install button.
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

	protected void updateProgress(int position,int[] counts) {

		String speed="0.00M/s";
		speed = String.format("%.2f", counts[2]/(1024.0*1024.0))+"M/s";
		
		// Rows off screen have no child view, so their progress report is dropped; a later rebind
		// draws them without progress figures.
		if(
			position < listView.getFirstVisiblePosition()||
			position > listView.getLastVisiblePosition()) 
			return;
		// Children are indexed from the first visible row: with first visible 5, position 7 is
		// child 2.
		View v = listView.getChildAt(position - listView.getFirstVisiblePosition());
		ViewHolder_2 holder = (ViewHolder_2) v.getTag();

		// Max is set first because setProgress clamps to the current max; counts {1572864,
		// 3145728} show a half-full bar with text 1.50M/3.00M.
		holder.progressBar.setMax(counts[1]);
		holder.progressBar.setProgress(counts[0]);
		holder.downloadState.setText(speed);
		holder.progressText.setText(String.format("%.2f",counts[0]/(1024.0*1024.0))+"M/"+String.format("%.2f",counts[1]/(1024.0*1024.0))+"M");
		
		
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
		// Waiting, downloading, paused and failed items use the progress layout; every other state
		// uses the normal layout with one action button.
		ServerGameInfo info = listData.get(position);
		int state = info.getState();
		if(state == GameInfo.GAME_STATE_DOWNING ||
		   state == GameInfo.GAME_STATE_PAUSE ||
		   state == GameInfo.GAME_STATE_DOWN_WAIT ||
		   state == GameInfo.GAME_STATE_DOWN_ERROR){
			return ItemType_download;
		}else{
			return ItemType_normal;
		}
	}
	
	@Override
	public int getViewTypeCount() {
		// Two layouts, so ListView keeps separate recycle pools and only hands getView a
		// convertView of the matching type.
		return 2;
	}
	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Log.v("GameListAdapter", "getView");
	
		//判断应用是否安装
		final ServerGameInfo gameInfo = listData.get(position);
		// Downloaded and installed states are rechecked against the device on each bind, since the
		// app may be installed or removed outside this list; this must run before getItemViewType,
		// which reads the state.
		if(gameInfo.getState() == GameInfo.GAME_STATE_DOWNED ||
		   gameInfo.getState() == GameInfo.GAME_STATE_INSTALLED){
			gameInfo.setState(InstalledPackage.getGameState(mContext,gameInfo.getPkgName(),
					gameInfo.getEdition(), gameInfo.getName(), gameInfo.getDownurl()));
			if(gameInfo.getState() == GameInfo.GAME_STATE_INSTALLED){
				// Appended under a key equal to the map's current size, once each time such a row
				// is bound.
				IndexFragment.listInstalled.put(IndexFragment.listInstalled.size(), gameInfo);
			}
		}
		
		int viewType = getItemViewType(position);
		
			// A recycled view already carries a holder of the same type, so only new views are
			// inflated and tagged.
			if (convertView == null) {
				switch (viewType){
				case ItemType_normal:
					final ViewHolder_1 holder_1 = new ViewHolder_1();
					convertView = inflater.inflate(R.layout.sy_a_item_list_server_0, null);
					holder_1.icon = (ImageView) convertView.findViewById(R.id.GameIcon);
					holder_1.gameName = (TextView)convertView.findViewById(R.id.GameNameTextView);
					holder_1.gameType = (TextView)convertView.findViewById(R.id.GameTypeTextView);
					holder_1.serverTime = (TextView)convertView.findViewById(R.id.ServerTime);
					holder_1.serverId = (TextView)convertView.findViewById(R.id.ServerIdTextView);
					holder_1.btn = (Button)convertView.findViewById(R.id.operateButton);
					convertView.setTag(holder_1);
					break;
				case ItemType_download:
					final ViewHolder_2 holder_2 = new ViewHolder_2();
					convertView = inflater.inflate(R.layout.sy_a_item_list_server_1, null);
					holder_2.icon = (ImageView) convertView.findViewById(R.id.GameIcon);
					holder_2.gameType = (TextView)convertView.findViewById(R.id.GameTypeTextView);
					holder_2.gameName = (TextView)convertView.findViewById(R.id.GameNameTextView);
					holder_2.serverId = (TextView)convertView.findViewById(R.id.ServerIdTextView);						
					holder_2.progressBar = (ProgressBar)convertView.findViewById(R.id.downloadProgressBar);
					holder_2.progressText = (TextView)convertView.findViewById(R.id.progressTextView);
					holder_2.downloadState = (TextView)convertView.findViewById(R.id.progressStateTextView);
					holder_2.btn = (Button)convertView.findViewById(R.id.operateButton);
					convertView.setTag(holder_2);
					break;
				}
			}
			
			
			//绑定数据
			bindView(position,convertView);
			
			return convertView;
	}
	
	
	/**
	 * Recomputes the type from the state refreshed in getView, so it matches the holder stored on
	 * convertView.
	 */
	private void bindView(final int position,View convertView){
		int type = getItemViewType(position);
		final ServerGameInfo gameInfo = listData.get(position);
		
		switch (type) {
		case ItemType_normal:
			ViewHolder_1 holder_1 = (ViewHolder_1) convertView.getTag();
			ImageLoader.getInstance().displayImage(gameInfo.getIconurl(),holder_1.icon);
			holder_1.gameName.setText(gameInfo.getName());
			holder_1.gameType.setText(gameInfo.getType());
			holder_1.serverTime.setText(gameInfo.getServerTime());
			holder_1.serverId.setText("/"+gameInfo.getServerId()+"服");
			
			switch (gameInfo.getState()) {
			 case GameInfo.GAME_STATE_NODOWN:
				 holder_1.btn.setText("下载");
				 holder_1.btn.setBackgroundResource(R.drawable.sy_a_selector_btn_download);
				 break;			
  			 case GameInfo.GAME_STATE_REFRESH:
				 holder_1.btn.setText("更新");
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
			}
			
			// The listener reads the state at click time, not bind time, and captures position so
			// the new ProgressListener reports to this row.
			holder_1.btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					switch (gameInfo.getState()) {
					case GameInfo.GAME_STATE_NODOWN:
		        		//下载游戏
		        		gameInfo.setState(GameInfo.GAME_STATE_DOWN_WAIT);
		        		// The redraw swaps the row to the progress layout while the task is
		        		// queued; an update instead goes straight to DOWNING.
		        		notifyDataSetChanged();
		        		DownloadManager.getInstance().addDownloadTask(gameInfo.getDownurl(), 
		        				gameInfo.getName()+".apk",new ProgressListener(position));
		            	break;
					case GameInfo.GAME_STATE_INSTALLED:
						//启动游戏
		                Intent startIntent = InstalledPackage.getStartIntent(mContext, gameInfo.getPkgName());
		                // Action and category are set on the returned intent so it opens the
		                // package's launcher activity.
		                startIntent.setAction(android.content.Intent.ACTION_MAIN);    
		                startIntent.addCategory(android.content.Intent.CATEGORY_LAUNCHER); 
		                mContext.startActivity(startIntent);
		                break;
					case GameInfo.GAME_STATE_DOWNED:
						Intent installIntent = new Intent();
			    		// NEW_TASK lets the install screen start from a Context that is not an
			    		// activity.
			    		installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    		installIntent.setAction("android.intent.action.VIEW");  
			    		installIntent.setDataAndType(Uri.fromFile(new File(gameInfo.getLocalpath())),  
			    		"application/vnd.android.package-archive"); 
			    		mContext.startActivity(installIntent);
						break;
					case GameInfo.GAME_STATE_REFRESH:
						//开始更新游戏
						gameInfo.setState(GameInfo.GAME_STATE_DOWNING);
		        		notifyDataSetChanged();
		        		DownloadManager.getInstance().addDownloadTask(gameInfo.getDownurl(),
		        				gameInfo.getName()+".apk", new ProgressListener(position));
						break;
					default:
						break;
					}
					
				}
			});
			
			break;
		case ItemType_download:
			
			ViewHolder_2 holder_2 = (ViewHolder_2) convertView.getTag();
			ImageLoader.getInstance().displayImage(gameInfo.getIconurl(),holder_2.icon);
			holder_2.gameName.setText(gameInfo.getName());
			holder_2.gameType.setText(gameInfo.getType());
			holder_2.serverId.setText("/"+gameInfo.getServerId()+"服");
			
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
				 holder_2.downloadState.setText("等待下载");
				 holder_2.btn.setBackgroundResource(R.drawable.sy_a_selector_btn_play);
				 break;
			}
			
			holder_2.btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					switch (gameInfo.getState()) {
					 case GameInfo.GAME_STATE_DOWNING:
						 //暂停下载
						 gameInfo.setState(GameInfo.GAME_STATE_PAUSE);
						 notifyDataSetChanged();
						 // The task is found by the id DownloadManager derives from the download
						 // URL, the same URL the task was added with.
						 DownloadManager.getInstance().pause(DownloadManager.taskId(gameInfo.getDownurl()));
						 break;
					 case GameInfo.GAME_STATE_PAUSE:
						//重新下载
						gameInfo.setState(GameInfo.GAME_STATE_DOWN_WAIT);
		        		notifyDataSetChanged();
		        		// Resuming registers a fresh ProgressListener, so its timing and byte
		        		// counters start again from zero.
		        		DownloadManager.getInstance().addDownloadTask(gameInfo.getDownurl(),
		        				gameInfo.getName()+".apk", new ProgressListener(position));		 
						break;
					 case GameInfo.GAME_STATE_DOWN_WAIT:
						gameInfo.setState(GameInfo.GAME_STATE_PAUSE);
						notifyDataSetChanged();
						 DownloadManager.getInstance().pause(DownloadManager.taskId(gameInfo.getDownurl()));
						break;
					default:
						break;
					}
					
				}
			});
			
			break;
		}
	}
	
	/**
	 * Posts a download's start, progress (at most once a second, with the speed since the last
	 * report), end and failure to mHandler for the row at position.
	 */
	class ProgressListener implements DownloadManager.DownloadListener {
		/**
		 * Fixed when the task is added; if items later move between keys, reports go to whatever
		 * item then sits at this position.
		 */
		int position;
		/**
		 * Starts at 0, so the first downloading call always posts.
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
				// The +1 keeps the divisor above zero; 2,097,152 new bytes over 1000 ms gives
				// 2,097,152,000/1001 = 2,095,057 bytes/s, shown as 2.00M/s.
				int speed = (int) ((current - progress0) * 1000 / (time1 - time0 + 1));
				time0 = time1;
				progress0 = current;
				// Byte counts are cast to int, so sizes above Integer.MAX_VALUE wrap around.
				mHandler.obtainMessage(0, 0, position, new int[] { (int) current, (int) total, speed }).sendToTarget();
			}
		}

		public void success(File file) {
			mHandler.obtainMessage(1, position, 0).sendToTarget();
		}

		public void onError(int code) {
			// ERROR_CODE_3 posts nothing and leaves the row's state as is; every other code marks
			// the row paused.
			if (code != DownloadManager.ERROR_CODE_3) {
				mHandler.obtainMessage(2, position, 0).sendToTarget();
			}
		}
	}
	
	/**
	 * Caches the normal row's views so binding skips findViewById.
	 */
	static class ViewHolder_1{
		public ImageView icon;  
		public TextView gameName; 
		public TextView gameType;
		public TextView serverTime;
		public TextView serverId;  
		public Button btn;
	}  
	
	/**
	 * Same for the progress layout, which adds the bar and the two text views written by
	 * updateProgress.
	 */
	static class ViewHolder_2{
		public ImageView icon;  
		public TextView gameName; 
		public TextView gameType;
		public TextView serverId;   
		public ProgressBar progressBar;
		public TextView progressText;
		public TextView downloadState;
		public Button btn;
	}  
	
}
