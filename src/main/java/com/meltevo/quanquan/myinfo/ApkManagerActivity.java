/*
 * Lists the .apk files in the QuanQuanGame folder on external storage and lets the user select and
 * delete them. Files are read once in onCreate into a list shared with the adapter. A selection
 * callback from the adapter reveals the operation bar. Its buttons select everything or delete the
 * checked files. Back while the bar is visible clears the selection rather than leaving.
 */
package com.meltevo.quanquan.myinfo;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.meltevo.shouyou.ApkInfo;
import com.meltevo.shouyou.R;
import com.meltevo.shouyou.adapter.ApkListAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ApkManagerActivity extends ActionBarActivity implements
		View.OnClickListener {

	/**
	 * Only files directly in this folder are scanned; subfolders are not searched.
	 */
	private File rootDirectory = new File(
			Environment.getExternalStorageDirectory() + "/QuanQuanGame/");
	/**
	 * Backs the adapter, so each change here must be followed by notifyDataSetChanged.
	 */
	private List<ApkInfo> files = new ArrayList<ApkInfo>();

	private ApkListAdapter adapter;

	private LinearLayout operateBar;
	private TextView chooseAll;
	private TextView deleteAll;

	private ListView listView;

	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sy_a_activity_apk_manager);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.sy_a_line_bottom_orange));
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);

		listView = (ListView) findViewById(R.id.apkListView);
		operateBar = (LinearLayout) findViewById(R.id.operate);
		chooseAll = (TextView) findViewById(R.id.allChoose);
		deleteAll = (TextView) findViewById(R.id.deleteAll);
		chooseAll.setOnClickListener(this);
		deleteAll.setOnClickListener(this);
		File[] loadFiles = rootDirectory.listFiles();
		// listFiles() returns null when the download folder does not exist yet
		if (loadFiles != null) {
			for (int i = 0; i < loadFiles.length; i++) {
				if (loadFiles[i].getName().endsWith(".apk")) {
					files.add(new ApkInfo(this, loadFiles[i]));
				}
			}
		}
		adapter = new ApkListAdapter(files, new ApkListAdapter.OnChooseListener() {
			
			@Override
			public void onChoose() {
				// Posted to the main thread handler so the bar is changed from the UI thread
				// whatever thread calls onChoose.
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						if(operateBar.getVisibility() == View.GONE){
							operateBar.setVisibility(View.VISIBLE);
						}
					}
				});
			}
		});
		listView.setAdapter(adapter);
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.allChoose:
				// Marks every entry, then redraws the list so the checks show.
				for(ApkInfo info : files){
					info.setChecked(true);
				}
				adapter.notifyDataSetChanged();
			break;
		case R.id.deleteAll:
			final ProgressDialog dialog = new ProgressDialog(this); 
			dialog.setMessage("正在删除");
			dialog.show();
			// Posted so the dialog can appear before the deletion runs on the same main thread.
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					for(ApkInfo info : files){
						if(info.isChecked()){
							// A file that fails to delete is unchecked, so the next pass keeps it
							// in the list.
							if(!info.getFile().delete()){
								info.setChecked(false);
							}
						}
					}
					// Removes what is still checked; i-- keeps the index on the item that shifted
					// down. With [a,b,c], a and c checked and c's delete failing, c is unchecked
					// and the list ends as [b,c].
					for(int i = 0 ; i < files.size();i++){
						ApkInfo info = files.get(i);
						if(info.isChecked()){
							files.remove(i);
							i--;
						}
					}
					dialog.dismiss();
					// The bar hides only once no files remain.
					if(files.size() == 0){
						operateBar.setVisibility(View.GONE);
					}
					adapter.notifyDataSetChanged();
				}
			});
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
		// With the bar open, back clears all checks, turns off checking in the adapter and hides
		// the bar, without calling super.
		if (operateBar.getVisibility() == View.VISIBLE && keyCode == KeyEvent.KEYCODE_BACK) { 
			operateBar.setVisibility(View.GONE);
			for(ApkInfo info : files){
				info.setChecked(false);
			}
			adapter.checkAble = false;;
			adapter.notifyDataSetChanged();
			return false; 
		} else { 
			return super.onKeyDown(keyCode, event); 
		} 
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any menu item, including the up arrow, closes the screen.
		finish();
		return super.onOptionsItemSelected(item);
	}
}
