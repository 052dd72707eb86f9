package com.meltevo.shouyou.view;

import android.content.Context;
import android.os.Handler;
import android.view.View;

public class ProgressItem {
	private Handler mHandler;
	private ProgerssThread progerssThread;
	private static final int MSG_PROGRESS_CHANGE = 10;
	
	public ProgressItem(Context context,View v,Handler mHandler) {
		this.mHandler = mHandler;
	}
	int x;
	public void setProgress(int i){
		
			if(progerssThread==null){
				progerssThread = new ProgerssThread(i);
				progerssThread.start();

			}else{
				progerssThread.setProgerss(i);
			}
			
			
	}
	
	public void stopProgress(){
		if(progerssThread!=null){
			progerssThread.stopProgress();
			progerssThread = null;
		}
	}
	
	class ProgerssThread extends Thread{
		int i=0;
		volatile boolean isDownloading = true;
		
		public ProgerssThread(int i){
			this.i = i;
		}
		public void setProgerss(int i){
			this.i = i;
		}
		
		public void stopProgress(){
			isDownloading = false;
		}
		@Override
		public void run() {
			super.run();
			while(isDownloading){
				
				mHandler.obtainMessage(MSG_PROGRESS_CHANGE,i++,-1).sendToTarget();
				try {
					sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			
		}
	}
}
