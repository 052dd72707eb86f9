/*
 * Shows the games of one category in three tabbed lists (recommend, hottest, newest) inside a
 * ViewPager, under a row of category labels taken from the launching intent. The same number 0–2
 * selects a tab's entry in tvs, lists, pages, isFirst, the adapters and the SparseArrays. Requests
 * go through HttpUtils with the current category id and tab index. MyHandler then uses msg.arg1 to
 * pick which SparseArray to fill before notifying that array's adapter. isFirst makes each tab
 * fetch only on its first selection after a category change.
 */
package com.meltevo.shouyou;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.meltevo.shouyou.bean.GameInfo;
import com.meltevo.shouyou.util.HttpUtils;
import com.meltevo.shouyou.view.GameListAdapter_cat;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 游戏分类详情
 */
public class GameDetailListActivity extends ActionBarActivity {
	/**
	 * One flag per tab, indexed like tvs and lists; true means the tab has not fetched since the
	 * last category change, so onPageSelected requests data once and then clears it.
	 */
	private boolean[] isFirst={true, true, true};
	public static int index = 1;
	/**
	 * Rows per tab keyed by position; handed to the adapters at creation, so the handler must fill
	 * these same instances rather than replace them.
	 */
	private SparseArray<GameInfo> listData_0 = new SparseArray<GameInfo>();
	private SparseArray<GameInfo> listData_1 = new SparseArray<GameInfo>();
	private SparseArray<GameInfo> listData_2 = new SparseArray<GameInfo>();

	private ListView[] lists = new ListView[3];
	private GameListAdapter_cat adapter_0;
	private GameListAdapter_cat adapter_1;
	private GameListAdapter_cat adapter_2;
	private ActionBar actionBar;
	private ViewPager viewPager;
	private ViewGroup scrollRoot;
	private List<TextView> typeViews=new ArrayList<TextView>();
	private ArrayList<String> types;
	private ArrayList<Integer> ids;

	/**
	 * Selected tab 0–2, set only by changeTextBg and sent with every request so the result can be
	 * routed back by msg.arg1.
	 */
	private int currentIndex=0;
	private int currentId;
	private String currentType;
	private TextView[] tvs=new TextView[3];

	private TextView actionBarTitletv;
	private List<View> pages=new ArrayList<View>();
	/**
	 * Created during construction on the main thread, so its messages are handled there.
	 */
	private Handler mHandler=new MyHandler(this);
	/**
	 * Resets every category label to black, then highlights the chosen one and copies its name
	 * into the action-bar title; position must index both types and typeViews, which are built in
	 * the same order.
	 */
	private void changeTypeBg(int position){
		for (TextView v : typeViews) {
			v.setTextColor(Color.BLACK);
		}
		actionBarTitletv.setText(types.get(position));
		typeViews.get(position).setTextColor(getResources().getColor(R.color.sy_a_orange));
	}
	/**
	 * Assumes exactly three tabs. Besides moving the highlight it records position as
	 * currentIndex, so requests sent afterwards target that tab.
	 */
	private void changeTextBg(int position){
		for(int i=0;i<3;i++)
			tvs[i].setBackgroundResource(R.drawable.sy_a_line_rect);
		tvs[position].setBackgroundResource(R.drawable.sy_a_line_rect_gray);
		currentIndex=position;
	}
	DisplayImageOptions options;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sy_a_gdlactivity);
		// One placeholder for loading, empty URI and failure; images are cached in memory and on
		// disk and drawn with 20-pixel rounded corners.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.sy_a_bef_img)
				.showImageForEmptyUri(R.drawable.sy_a_bef_img)
				.showImageOnFail(R.drawable.sy_a_bef_img).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(20)).build();
		scrollRoot=(ViewGroup) findViewById(R.id.gameCategoryRoot);
		actionBar = getSupportActionBar();
		
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.sy_a_line_bottom_orange));
		actionBar.setCustomView(R.layout.sy_a_actionbar_webview);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		// types and ids are parallel extras (ids.get(i) belongs to types.get(i)); types must be
		// present or the label loop throws, and currentId falls back to 0.
		types=getIntent().getStringArrayListExtra("types");
		currentType=getIntent().getStringExtra("currentType");
		ids=getIntent().getIntegerArrayListExtra("ids");
		currentId=getIntent().getIntExtra("currentId", 0);
		viewPager=(ViewPager) findViewById(R.id.viewpager);
				 // Works only after setCustomView above, which supplies the view holding the
				 // title.
				 actionBarTitletv=(TextView) actionBar.getCustomView().findViewById(R.id.actionBarTitle);
				actionBarTitletv.setText(currentType);
		tvs[0]=(TextView) findViewById(R.id.recommend);
		tvs[1]=(TextView) findViewById(R.id.hotest);
		tvs[2]=(TextView) findViewById(R.id.newest);
		// 初始化ViewPager内容
		LayoutInflater inflater = getLayoutInflater();
		View recommendPage = inflater.inflate(R.layout.sy_a_gamelist_recommend_page,
				null);
		lists[0] = (ListView) recommendPage.findViewById(R.id.gameListView);
		View hotPage = inflater
				.inflate(R.layout.sy_a_gamelist_hot_page, null);
		lists[1] = (ListView) hotPage.findViewById(R.id.gameListView);
		
		View newPage = inflater.inflate(R.layout.sy_a_gamelist_new_page,
				null);
		lists[2] = (ListView) newPage.findViewById(R.id.gameListView);
		adapter_0 = new GameListAdapter_cat(this, lists[0],listData_0);
		adapter_1 = new GameListAdapter_cat(this, lists[1],listData_1);

		adapter_2 = new GameListAdapter_cat(this, lists[2],listData_2);
		lists[0].setAdapter(adapter_0);
		lists[1].setAdapter(adapter_1);
		lists[2].setAdapter(adapter_2);
		pages.add(recommendPage);
		pages.add(hotPage);
		pages.add(newPage);
		// One clickable label per category, added to scrollRoot in types order so a label's index
		// in typeViews matches its index in types.
		for(int i=0;i<types.size();i++){
			View v=getLayoutInflater().inflate(R.layout.sy_a_text, null);
			TextView typeView=(TextView) v.findViewById(R.id.gameType);
			typeViews.add(typeView);
			typeView.setText(types.get(i));
			final int typeIndex=i;
			typeView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					changeTypeBg(typeIndex);
					currentId=ids.get(typeIndex);
					// Switching category invalidates all three tabs: lists are emptied and flags
					// reset so each tab refetches when next selected, while only the visible tab
					// (currentIndex) is requested now.
					isFirst[0]=isFirst[1]=isFirst[2]=true;
					listData_0.clear();
					listData_1.clear();
					listData_2.clear();
					adapter_0.notifyDataSetChanged();
					adapter_1.notifyDataSetChanged();
					adapter_2.notifyDataSetChanged();
					HttpUtils.getInstance().getGameDetailData(mHandler, currentId, currentIndex,1);
				}
			});
			scrollRoot.addView(v);
		}
		
		// 切换标签
		for(int i=0;i<3;i++){
			final int tab=i;
			tvs[tab].setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					changeTextBg(tab);
					viewPager.setCurrentItem(tab);
				}
			});
		}
		
		ImageView backBtn=(ImageView) actionBar.getCustomView().findViewById(R.id.actionBarBtn);
		backBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}

			@Override
			public void onPageSelected(int arg0) {
				// changeTextBg runs first so currentIndex already holds the new tab when the
				// request is sent; swiping to "newest" sends index 2.
				changeTextBg(arg0);
				if(isFirst[arg0])
					HttpUtils.getInstance().getGameDetailData(mHandler, currentId, currentIndex,1);
				isFirst[arg0]=false;
				
			}
			
		});
		// With three pages and a limit of three, every page stays attached, so the fixed views in
		// pages are reused rather than reinflated.
		viewPager.setOffscreenPageLimit(3);
		viewPager.setAdapter(new PagerAdapter() {

			@Override
			public boolean isViewFromObject(View arg0, Object arg1) {
				// instantiateItem returns the page view itself, so identity is the match.
				return arg0 == arg1;
			}
			
			@Override
			public int getCount() {
				
				return pages.size();
			}

			

			@Override
			public Object instantiateItem(View container, int position) {
				((ViewPager) container).addView(pages.get(position));
				return pages.get(position);
			}

			@Override
			public void destroyItem(ViewGroup container, int position,
					Object object) {
				((ViewPager) container).removeView(pages.get(position));
			}
		});
		// Initial load: tab 0 of the intent's category, page 1.
		HttpUtils.getInstance().getGameDetailData(mHandler, currentId, currentIndex,1);
	}

	/**
	 * Holds the activity only through a WeakReference so queued messages do not keep it alive; a
	 * message arriving after it is collected is dropped.
	 */
	static class MyHandler extends Handler {
		GameDetailListActivity activity;
		WeakReference<Activity> reference;

		MyHandler(Activity activity) {
			reference = new WeakReference<Activity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {

			activity = (GameDetailListActivity) reference.get();
			if (activity == null) {
				return;
			}
			switch (msg.what) {
			case 2:
				// Message 2 carries a List of GameInfo in obj and the tab index in arg1; an arg1
				// outside 0–2 changes nothing.
				List<GameInfo> gameInfos = (List<GameInfo>) msg.obj;
				int index = msg.arg1;
				int i;
				if(index==0){
					for (i=0;i<gameInfos.size();i++) {
						// Keys run 0..n-1: on an empty array rows are added in order, but existing
						// keys make SparseArray fall back to put and overwrite, so 5 results over
						// 10 rows replace rows 0–4 and keep 5–9.
						activity.listData_0.append(i,gameInfos.get(i));
					}
					activity.adapter_0.notifyDataSetChanged();
				}
				if (index==1) {
					for (i=0;i<gameInfos.size();i++) {
						activity.listData_1.append(i,gameInfos.get(i));
					}
					activity.adapter_1.notifyDataSetChanged();
				}
				if (index==2) {
					for (i=0;i<gameInfos.size();i++) {
						activity.listData_2.append(i,gameInfos.get(i));
					}
					activity.adapter_2.notifyDataSetChanged();
				}
				break;
			// Message 3 clears isUpdating; message -1 shows obj in an error toast.
			case 3:
				activity.isUpdating=false;
				break;
			case -1:
				Toast.makeText(activity, "error"+msg.obj,Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}

		}
	}

	public boolean isUpdating=false;
	protected int page=1;
	
}
