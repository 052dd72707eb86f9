/*
 * Tracks whether a task's app stays in the foreground. Each start with a package name and task id
 * spawns a thread that calls beginTask, checks every second while that package runs in the
 * foreground, and then calls pauseTask. Credentials are read once in onCreate. onDestroy also
 * sends pauseTask if a thread was started with a valid id.
 */
package com.meltevo.shouyou.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.meltevo.shouyou.app.AppContext;
import com.meltevo.shouyou.app.Debug;
import com.meltevo.shouyou.bean.User;
import com.meltevo.shouyou.util.HttpUtils;

public class TaskService extends Service implements Runnable {
	private static final String TAG = "TaskService";
	private Handler mHandler;
	private Thread thread;
	private String pkgName;
	private String username, sessionid;
	private int tid;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		mHandler = new Handler();
		User user = AppContext.getInstance().getInfo();
		username = user.getName();
		sessionid = user.getSessionid();
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			pkgName = intent.getStringExtra("pkgName");
			// A missing tid gives -1, which onDestroy treats as no task to pause.
			tid = intent.getIntExtra("tid", -1);
			thread = new Thread(this);
			thread.start();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		if (thread != null && tid != -1) {
			HttpUtils.getInstance().pauseTask(mHandler, username, sessionid, tid);
		}
		super.onDestroy();
	}

	public void run() {
		HttpUtils.getInstance().beginTask(mHandler, username, sessionid, tid);
		Debug.log(TAG, "running------>");
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		// Exits as soon as the package is not in the foreground, including on the first check.
		while (AppContext.getInstance().isRunningForeground(pkgName)) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			Debug.log("task", "---------->ing");
		}
		Debug.log(TAG, "pause------>");
		HttpUtils.getInstance().pauseTask(mHandler, username, sessionid, tid);
	}
}
