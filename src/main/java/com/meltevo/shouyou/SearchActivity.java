/*
 * Searches games by name and lists the results in an expandable list. onCreate sets up a progress
 * dialog, the action bar and a list backed by groupData, then sends a first search. The search
 * button sends further searches through HttpUtils with mHandler. mHandler closes the dialog on
 * every reply, then replaces, empties or keeps the results according to the message code.
 */
package com.meltevo.shouyou;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.meltevo.shouyou.adapter.GameSearchAdapter;
import com.meltevo.shouyou.app.AppContext;
import com.meltevo.shouyou.bean.GameInfo;
import com.meltevo.shouyou.util.HttpUtils;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends ActionBarActivity implements OnClickListener{
	private EditText keyWord;
	private Button searchBtn;
	private TextView clearText;
	private List<GameInfo> groupData;
	private GameSearchAdapter adapter;
	private ExpandableListView expandableListView;
	private ProgressDialog progressDialog;

	/**
	 * Code 2 replaces groupData with the delivered GameInfo list and code 4 empties it. Code -1
	 * shows its string as a toast and leaves the current results in place; other codes only close
	 * the dialog.
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			switch (msg.what) {
			case 2:
				groupData.clear();
				groupData.addAll((List<GameInfo>) msg.obj);
				adapter.notifyDataSetChanged();
				break;
			case -1:
				AppContext.toastMsg((String) msg.obj, Toast.LENGTH_SHORT).show();
				break;
			case 4:
				groupData.clear();
				adapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sy_a_activity_search);

		progressDialog = new ProgressDialog(this,ProgressDialog.THEME_HOLO_LIGHT); 
		progressDialog.setMessage("正在搜索，请稍后");
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		// setCancelable(false) alone would ignore back, but this listener still lets back close
		// the dialog. Dismissing only closes the dialog; nothing here cancels the request, and its
		// reply is still handled.
		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event) {
				if(keyCode == KeyEvent.KEYCODE_BACK){
					dialog.dismiss();
				}
				return false;
			}
		});

		getSupportActionBar();
		ActionBar actionBar = getSupportActionBar();
		actionBar.setBackgroundDrawable(getResources()
				.getDrawable(R.drawable.sy_a_line_bottom_orange));
		actionBar.setCustomView(R.layout.sy_a_actionbar_webview);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);

		final TextView actionBarTitle = (TextView) actionBar.getCustomView().findViewById(R.id.actionBarTitle);
		actionBarTitle.setText("游戏搜索");
		ImageView backBtn = (ImageView) actionBar.getCustomView().findViewById(R.id.actionBarBtn);
		backBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				SearchActivity.this.finish();
			}
		});

		keyWord = (EditText) findViewById(R.id.keyWord);
		searchBtn = (Button) findViewById(R.id.searchBtn);
		clearText = (TextView) findViewById(R.id.clearText);
		searchBtn.setOnClickListener(this);
		clearText.setOnClickListener(this);
		
		groupData = new ArrayList<GameInfo>();
		adapter = new GameSearchAdapter(this, groupData);
		expandableListView = (ExpandableListView) findViewById(R.id.expandableListView1);
		expandableListView.setAdapter(adapter);
		// The first search uses whatever the field holds at creation, before any typing, and shows
		// no progress dialog.
		HttpUtils.getInstance().searchGameByName(mHandler,
				keyWord.getText().toString());

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.searchBtn:
			HttpUtils.getInstance().searchGameByName(mHandler,
					keyWord.getText().toString());
			progressDialog.show();
			break;
		// Empties only the text field; the listed results stay until the next search.
		case R.id.clearText:
			keyWord.setText("");
			break;
		default:
			break;
		}
	}
}
