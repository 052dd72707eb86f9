/*
 * Shows a paged, pull-to-refresh list of upcoming games loaded through HttpUtils. Each request
 * passes mHandler. Depending on the message code, it appends a delivered page to data and
 * refreshes the adapter, shows the error page, or ends the refresh and hides the loading and error
 * pages. page and data are the shared state: pull-down resets both and asks for page 1, pull-up
 * asks for the next page, and retry repeats the current one.
 */
package com.meltevo.shouyou;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;

import com.meltevo.shouyou.util.HttpUtils;
import com.meltevo.shouyou.view.SimpleImgTextAdapter;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NewGameFragment extends Fragment {
	private View loadingPage;
	private ViewGroup network_error_page;
	private Handler  mHandler=new MyHandler(this);
	private Button   retryBtn;
	private PullToRefreshListView  newGamelist;
	
	/**
	 * Holds the fragment only weakly, so a pending message does not keep a destroyed fragment
	 * alive. Messages that arrive after it is collected are ignored.
	 */
	static class MyHandler extends Handler{
		
	    WeakReference<Fragment> reference;
		public MyHandler(Fragment fragment){
			reference=new WeakReference<Fragment>(fragment);
		}
		NewGameFragment   fragment;
		public void handleMessage(Message msg) {
			fragment = (NewGameFragment)reference.get();
			if (fragment == null) {
				return;
			}
			// Code 2 carries a page of row maps and appends it, so rows build up across pages
			// until data is cleared. Code 0 reveals the error page. Code 1 finishes the pull
			// animation and hides the loading and error pages.
			switch (msg.what) {
			case 2:
				List<Map<String,Object>> data= (List<Map<String,Object>>)msg.obj;
				fragment.data.addAll(data);
				fragment.adapter.notifyDataSetChanged();
			    break;
			case 0:
				if(fragment.network_error_page.getVisibility()==View.GONE){
					fragment.network_error_page.setVisibility(View.VISIBLE);
				}
				break;
			case 1:
				fragment.newGamelist.onRefreshComplete();
			    if(fragment.loadingPage.getVisibility()==View.VISIBLE){
			    fragment.loadingPage.setVisibility(View.GONE);
			    }
			    if (fragment.network_error_page.getVisibility()==View.VISIBLE) {
					fragment.network_error_page.setVisibility(View.GONE);
				}
				break;
		  default:
			break;
		}
	  }
	}
	
	/**
	 * Row map keys and the view ids they fill, matched by position; for example, name fills the
	 * game name text.
	 */
	private static String[] from= new String[] { "name","time", "icon","detail" };
	private  static int[] to= new int[]{ R.id.GameNameTextView, R.id.GameTimeTextView, R.id.GameIcon, R.id.GameTypeTextView};
			
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.sy_a_fragment_newgame, null);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		newGamelist = (PullToRefreshListView)view.findViewById(R.id.NewGameListView);
		// Enables both pull directions. The labels set below apply only to the bottom, pull-up
		// layout.
		newGamelist.setMode(Mode.BOTH);
		//设置上拉加载、正在加载、松开加载的标签内容
		newGamelist.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载");
		newGamelist.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载");
		newGamelist.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载");
		newGamelist.setOnRefreshListener(new OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Resets state before the request so the reply lands in an empty list at page 1.
				// Notifying the adapter now clears the rows on screen while the request is
				// pending.
				page = 1;
				data.clear();
				adapter.notifyDataSetChanged();
				HttpUtils.getInstance().getGameTrailerPage(mHandler, page);
			}
			
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Advances the page before asking, so starting from page 1, two pull-ups request
				// pages 2 and 3. Retry then asks for whatever page this counter holds.
				page++;
				HttpUtils.getInstance().getGameTrailerPage(mHandler, page);	
			}
		});
		
		loadingPage = view.findViewById(R.id.loadingPage);
		network_error_page = (ViewGroup) view.findViewById(R.id.network_error_page);
		retryBtn = (Button) network_error_page.findViewById(R.id.retryBtn);
		retryBtn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				HttpUtils.getInstance().getGameTrailerPage(mHandler, page);	
			}
		});
		// The tab host makes the view again on each return to this tab, and the handler appends.
		page = 1;
		data.clear();
		// The adapter wraps data itself, so the handler's addAll and the pull-down's clear appear
		// after notifyDataSetChanged, without a new adapter.
		adapter = new SimpleImgTextAdapter(getActivity(), data, R.layout.sy_a_item_list_newgame, from, to);
		newGamelist.setAdapter(adapter);
		newGamelist.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,long arg3) {
				Intent intent = new Intent(getActivity(),NewGameWebViewActivity.class);
				//这里做了-1操作，因为第一条item为头部
				int id = (Integer) data.get(position-1).get("gameid");
				intent.putExtra("id", id);
				startActivity(intent);
			}
		});
		HttpUtils.getInstance().getGameTrailerPage(mHandler ,page);
	}
	
	/**
	 * page is the last page requested. data is created with the fragment, so it outlives each
	 * recreated view, and the handler and the adapter share this one list.
	 */
	private int page =1;
	private SimpleImgTextAdapter adapter;
	List<Map<String,Object>> data=new ArrayList<Map<String,Object>>();
}
