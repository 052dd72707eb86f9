/*
 * Runs a counter thread that posts message 10 to the given Handler every 500 ms. Each message
 * carries the counter in arg1, which is then incremented, and -1 in arg2. The first setProgress
 * starts the thread and later calls reset the counter. stopProgress ends the loop and drops the
 * thread, so the next setProgress starts a new one.
 */
package com.meltevo.shouyou.view;

import android.content.Context;
import android.os.Handler;
import android.view.View;

public class ProgressItem {
	private Handler mHandler;
	private ProgressThread progressThread;
	private static final int MSG_PROGRESS_CHANGE = 10;
	
	public ProgressItem(Context context,View v,Handler mHandler) {
		this.mHandler = mHandler;
	}
	int x;
	public void setProgress(int progress){
		
			if(progressThread==null){
				progressThread = new ProgressThread(progress);
				progressThread.start();

			}else{
				progressThread.setProgress(progress);
			}
			
			
	}
	
	public void stopProgress(){
		if(progressThread!=null){
			progressThread.stopProgress();
			progressThread = null;
		}
	}
	
	class ProgressThread extends Thread{
		int i=0;
		/**
		 * volatile makes a stop issued from another thread visible to the loop.
		 */
		volatile boolean isDownloading = true;
		
		public ProgressThread(int i){
			this.i = i;
		}
		public void setProgress(int i){
			this.i = i;
		}
		
		public void stopProgress(){
			isDownloading = false;
		}
		@Override
		public void run() {
			super.run();
			while(isDownloading){
				
				// For example, setProgress(40) posts 40, 41, 42 and so on every half second. The
				// flag is checked only between sleeps, so one more message can follow a stop.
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
