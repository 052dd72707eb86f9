/*
 * Shows a download manager screen with a custom action bar whose button finishes the activity. It
 * reads the external storage directory's total, free and usable byte counts and shows the used
 * amount as text and on a two-layer progress bar.
 */
package com.meltevo.shouyou;

import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

public class DownloadListActivity extends ActionBarActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sy_a_download_list);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.sy_a_line_bottom_orange));
		actionBar.setCustomView(R.layout.sy_a_actionbar_webview);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		((TextView)actionBar.getCustomView().findViewById(R.id.actionBarTitle)).setText("下载管理");
		ImageView backBtn = (ImageView)actionBar.getCustomView().findViewById(R.id.actionBarBtn);
		backBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		
		File file = Environment.getExternalStorageDirectory();
		long freeSpace = file.getFreeSpace();
		long totalSpace = file.getTotalSpace();
		long useableSpace = file.getUsableSpace();
		TextView textView = (TextView)findViewById(R.id.textView3);
		// The divisions are integer divisions done before the float cast, so the shown numbers are
		// whole values; for example, 3.5 GiB total shows as 3.0G.
		textView.setText("SD卡已使用："+(float)((totalSpace-freeSpace)/(1024*1024))+"M/"+(float)(totalSpace/(1024*1024*1024))+"G");
		ProgressBar progressBar = (ProgressBar)findViewById(R.id.spaceProgressBar);
		// All bar values are in MiB, so they fit an int. For example, 32 GiB total gives a max of
		// 32768.
		progressBar.setMax((int)(totalSpace/(1024*1024)));
		// The secondary layer shows total minus free; the primary layer shows total minus usable.
		progressBar.setSecondaryProgress((int)((totalSpace-freeSpace)/(1024*1024)));
		progressBar.setProgress((int)((totalSpace-useableSpace)/(1024*1024)));
		System.out.println(String.valueOf(totalSpace)+":"+String.valueOf(useableSpace)+":"+String.valueOf(freeSpace));
		
	}

}
