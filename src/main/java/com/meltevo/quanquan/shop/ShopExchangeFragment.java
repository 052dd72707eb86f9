/*
 * Builds a shop screen with two swipeable grid pages, hot goods and all goods, and fills them from
 * the server. onCreate creates both pages and starts a background request for the recommended
 * items and hot goods, whose results reach the main thread through sendMessage and MyHandler. The
 * all-goods page pages through DataLoader instead, adding pages as the user scrolls to the bottom
 * or taps the footer. onCreateView then puts the two pages into an SYBViewPager. Product ids are
 * kept in lists parallel to each grid's data, so a tapped position maps to the gid passed to
 * ShoppingDetailActivity.
 */
package com.meltevo.quanquan.shop;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.ParseException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.meltevo.quanquan.adapter.ShopGridAdapter;
import com.meltevo.quanquan.loadformore.DataLoader;
import com.meltevo.quanquan.loadformore.FooterView;
import com.meltevo.shouyou.R;
import com.wangjie.fragmenttabhost.SYBViewPager;
import com.wangjie.fragmenttabhost.SYBViewPagerCotroller;

import com.meltevo.shouyou.util.GetData;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 积分换货，显示“热门商品”和“所有商品”两个ViewPager页面
 */
@SuppressLint("ValidFragment")
public class ShopExchangeFragment extends Fragment {
	
	public ShopGridAdapter adapter;			//商品信息适配器
	private ShopGridAdapter prizeAdapter;
	
	private Shop_hot_exchange exchange;		//热门商品页面
	private Shop_all_prize prize;			//所有商品页面
	
	private View parentview;			//父View contentview
	private View contentView;			//保存要返回的view
	private View header1;
	private View header2;
	
	private boolean upSlided;			//是否向上滑动
	private boolean downSlided;			//是否向下滑动了
	
	/**
	 * Number of the last all-goods page requested; it starts at 1 for the first load in the
	 * Shop_all_prize constructor, and loadMoreData and onCompletedFailed move it up and back.
	 */
	private int page=1;
	public static final int LOADED=10;
	public static final int PRIZE_LOADED=11;
	public static final int RECOMMEND_LOADED=12;
	
	/**
	 * Holds hot goods ids in the order of the grid's items, so position n in the grid reads
	 * goodsid.get(n).
	 */
	private List<String> goodsid=new ArrayList<String>();		//热门商品编号
	/**
	 * Static, so it outlives a single fragment; onCreate clears it so that ids left from an
	 * earlier instance don't shift the positions of the new grid. It holds only real items, never
	 * the footer placeholder, so its indexes match the item positions in allPrizeInfo.
	 */
	private static List<String> allPrizeId=new ArrayList<String>();
	public GridView shop_gv_exchange,shop_gv_allprize;			//gridview布局
	
	
	private List<ShopHotgoodsInfoActivity> hotgoodsInfo;		//商品信息
	private List<ShopHotgoodsInfoActivity> recInfo;
	private List<ShopHotgoodsInfoActivity> allPrizeInfo;		//所有商品信息
	
	/**
	 * Created with the fragment, so it runs on the looper of the thread that constructs the
	 * fragment; the worker thread in onCreate reaches the views only through it.
	 */
	private MyHandler handler=new MyHandler(this);

	
	/**
	 * 构造方法
	 * @param header1	flipper
	 * @param header2	topbar
	 */
	public ShopExchangeFragment(View header1,View header2){
		this.header1=header1;
		this.header2=header2;
	}

	/**
	 * Used when the system recreates the fragment from saved state. The header views are then
	 * not known.
	 */
	public ShopExchangeFragment(){
	}
	
	public void onDestroy() {
		super.onDestroy();
		// Once this is null, sendMessage drops further results from the worker thread, so nothing
		// reaches the views of a destroyed fragment.
		handler=null;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		hotgoodsInfo=new ArrayList<ShopHotgoodsInfoActivity>();		//初始化变量
		recInfo=new ArrayList<ShopHotgoodsInfoActivity>();
		allPrizeInfo=new ArrayList<ShopHotgoodsInfoActivity>();
		// The lists must exist before these two pages are built. Their adapters wrap these same
		// list objects, which the handler and onCompletedSucceed later fill in place on the main
		// thread.
		exchange=new Shop_hot_exchange(getActivity());
		prize=new Shop_all_prize(getActivity());
		allPrizeId.clear();
		System.out.println("allprizeid in oncreate:"+allPrizeId.size());
		//向数据接口请求数据
		new Thread(new Runnable() {
			public void run() {
				Map<String, String> params = new TreeMap<String, String>();
				params.put("api", "shopindexdata");
				String result = GetData
						.post(params);
				System.out.println("result:" + result);
				List<ShopHotgoodsInfoActivity> hotgoods = new ArrayList<ShopHotgoodsInfoActivity>();
				try {
					JSONObject jsonObject = new JSONObject(result);
					int state=jsonObject.getInt("state");
					// Any state other than 1 leaves both lists empty, so neither RECOMMEND_LOADED
					// nor LOADED is sent and the hot grid stays empty.
					if (state == 1) {
						JSONObject data=jsonObject.getJSONObject("data");
						//顶部flipper推荐的商品页面
						JSONArray recommend=data.getJSONArray("shopRecommend");
						//热门商品
						JSONArray jsonArr = data.getJSONArray("hotgoods");
						// Recommended entries keep only the link and picture; name, id and price
						// are null.
						for (int j = 0; j < recommend.length(); j++) {
							JSONObject obj=(JSONObject) recommend.opt(j);
							String imguri=obj.getString("pic");
							String url=obj.getString("url");
							ShopHotgoodsInfoActivity infos = new ShopHotgoodsInfoActivity(
									null, null, null, url, imguri);
							recInfo.add(infos);
						}
						// The RECOMMEND_LOADED handler reads entries 0 to 3 of this list, as many
						// as there are.
						sendMessage(RECOMMEND_LOADED, recInfo);
						for (int i = 0; i < jsonArr.length(); i++) {
							JSONObject obj = (JSONObject) jsonArr.opt(i);
							String name = obj.getString("goodsname");
							String price = obj.getString("price");
							String id = obj.getString("gid");
							// Ids are stored in the same order as hotgoods, which keeps goodsid
							// aligned with grid positions.
							goodsid.add(id);
							String imgAddr = obj.getString("listimage");
							ShopHotgoodsInfoActivity infos = new ShopHotgoodsInfoActivity(
									name, id, price, null, imgAddr);
							hotgoods.add(infos);
						}
					}
				} catch (ParseException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				} finally {
					// Sent once, also when an entry fails, so the items read before it are added
					// to the grid's list and shown on the main thread.
					if (!hotgoods.isEmpty()) {
						sendMessage(LOADED, hotgoods);
					}
				}
			}
		}).start();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		
		contentView=inflater.inflate(R.layout.cy_t_shop_hotprize, container, false);
		parentview=contentView.findViewById(R.id.shop_parent_of_contentview);
		SYBViewPager myviewpager= (SYBViewPager)contentView.findViewById(R.id.myviewpager);
		myviewpager.setCurrcolor(Color.parseColor("#ff7200"));
		myviewpager.setnoCurrcolor(Color.BLACK);
		myviewpager.setCurrimage(R.drawable.cy_t_scrollbar);
		ArrayList<SYBViewPagerCotroller> views=new ArrayList<SYBViewPagerCotroller>();
		views.add(exchange);
	    views.add(prize);
		myviewpager.setViews(views, 0);
		myviewpager.setOnPageChangeListener(new SYBViewPager.OnPageChange() {
			
			@Override
			public void onPageSelected(int currindex) {
				Log.i("myViewPager", "onPageSelected:" + currindex);
			}

		});

		return contentView;
	}

	
	
	/**
	 * 热门商品页面
	 *
	 */
	class Shop_hot_exchange extends SYBViewPagerCotroller implements Animation.AnimationListener{

		private LayoutInflater inflater;
		private View mview;
		private Activity mactivity;
        
		public Shop_hot_exchange(final Activity activity) {
			super(activity);
			this.mactivity=activity;
			inflater=LayoutInflater.from(activity);
			mview = inflater.inflate(R.layout.cy_t_gv_shop_exchange, null);
		    shop_gv_exchange=(GridView)mview.findViewById(R.id.shop_gv_exchange);
			// The adapter wraps hotgoodsInfo itself, so the LOADED case only has to add to that
			// list and notify.
			adapter=new ShopGridAdapter(activity, hotgoodsInfo);
			shop_gv_exchange.setAdapter(adapter);
			shop_gv_exchange.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
										int position, long id) {
					Intent intent=new Intent(mactivity, ShoppingDetailActivity.class);
					// The position indexes goodsid, which is filled in the same order as the
					// grid's items.
					intent.putExtra("gid", goodsid.get(position));
					startActivity(intent);
					
				}
			});
		}

		@Override
		public View getView() {
			return mview;
		}

		@Override
		public String getTitle() {
			return getResources().getString(R.string.hot_goods);
		}

		@Override
		public void onshow() {
			
		}

		@Override
		public void onAnimationStart(Animation animation) {
            
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			
		}

		@Override
		public void onAnimationEnd(Animation animation) {
		    header1.setVisibility(View.GONE);
			header2.setVisibility(View.GONE);
		}

		public void dosth() {
			
		}
	}
	

	
	
	
	/**
	 * 所有商品列表
	 */
	class Shop_all_prize extends SYBViewPagerCotroller implements Animation.AnimationListener, DataLoader.OnCompletedListener,View.OnClickListener{

		private LayoutInflater inflater;
		private View mview;
		private Activity mactivity;
		private HashMap<String, String> loaderMap = new HashMap<String, String>();
		private boolean isLoadFinished;
		private DataLoader loader;
        
		public Shop_all_prize(final Activity activity) {
			super(activity);
			this.mactivity=activity;
			inflater=LayoutInflater.from(activity);
			mview = inflater.inflate(R.layout.cy_t_gv_shop_allprize, null);		 
		    // Builds the all-goods grid and fires the first page request right away, before the
		    // view is attached; the result arrives in onCompletedSucceed or onCompletedFailed.
		    prizeAdapter=new ShopGridAdapter(activity, allPrizeInfo);
		    prizeAdapter.setOnFooterViewClickListener(this);
		    shop_gv_allprize=(GridView)mview.findViewById(R.id.shop_gv_allprize);
		    shop_gv_allprize.setAdapter(prizeAdapter);
		loaderMap.put("page", page + "");
		loader = new DataLoader(getActivity());
		loader.setOnCompletedListener(this);
		loader.startLoading(loaderMap);
		
		shop_gv_allprize.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
					Intent intent=new Intent(mactivity, ShoppingDetailActivity.class);
					intent.putExtra("gid", allPrizeId.get(position));
					startActivity(intent);
			}
		});
		
		shop_gv_allprize.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Loads the next page only when scrolling stops with the last grid cell visible
				// and the final page hasn't arrived yet; the footer-status check keeps a second
				// request from starting while one is in flight.
				if (scrollState == SCROLL_STATE_IDLE
						&& view.getLastVisiblePosition() == view.getCount() - 1
						&& !isLoadFinished) {

					// 2: 底部视图正在加载
					if (prizeAdapter.getFooterView().getStatus() != FooterView.STATUS_LOADING) {
						loadMoreData();
						System.out.println("in scroll idle..."+view.getCount());
					}
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		
		}

		@Override
		public View getView() {
			return mview;            
		}

		@Override
		public String getTitle() {
			return getResources().getString(R.string.all_prize);
		}

		@Override
		public void onshow() {
			
		}

		@Override
		public void onAnimationStart(Animation animation) {
			
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			
		}

		@Override
		public void onAnimationEnd(Animation animation) {
		    header1.setVisibility(View.GONE);
			header2.setVisibility(View.GONE);
		}

		public void dosth() {
			
		}
		
		
		/**
		 * 加载更多
		 */
		private void loadMoreData() {
			if (loader != null) {
				// page is advanced before the request; onCompletedFailed rolls it back.
				page++;
				loaderMap.put("page", page + "");

				if (prizeAdapter != null) {
					// Marks the footer as loading, which the scroll listener and the footer-area
					// click check to avoid a duplicate request.
					prizeAdapter.setFooterViewStatus(FooterView.STATUS_LOADING);
				}
				loader.startLoading(loaderMap);
			}
		}

		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.foot_view_layout:
				// A tap on the footer area starts a load only from the idle state, while the
				// footer's button starts one whatever the status.
				if (prizeAdapter != null
						&& prizeAdapter.getFooterView().getStatus() == FooterView.STATUS_IDLE) {
					loadMoreData();
				}
				break;
			case R.id.footview_button:
				loadMoreData();
				break;
			}
		}
		
		
		@Override
		public void onCompletedSucceed(List<ShopHotgoodsInfoActivity> list) {
			if (list.size()>0) {
				// Inserting at len+i appends to the end; ids go in the order of list, so they line
				// up with the items appended below.
				int len=allPrizeId.size();
				for (int i = 0; i < list.size(); i++) {
					allPrizeId.add(len+i, list.get(i).getId());
				}
				
			}
			System.out.println(
					"isfootviewenable:"
					+ prizeAdapter.isFooterViewEnable()
					+ "");
			// With the footer enabled, the last element is the null placeholder from the previous
			// full page; it is taken out before new items go in so they follow the old ones
			// directly.
			if (prizeAdapter.isFooterViewEnable()) {
				allPrizeInfo
						.remove(allPrizeInfo.get(allPrizeInfo.size() - 1));
			}
			System.out.println("allprizeinfo.size after:" + allPrizeInfo.size());
			// A page with fewer than 12 items is treated as the last: loading stops and the footer
			// is turned off. Example: 12 items remain after removing the placeholder, 5 arrive,
			// the list grows to 17, and setSelection(17 - 5) scrolls to position 12, the first new
			// item.
			if (list.size() < 12) {
				isLoadFinished = true;
				
				if (list.size() > 0) {
					allPrizeInfo.addAll(list);
				}
				System.out.println("allprizeinfo.size:" + allPrizeInfo.size());
				prizeAdapter.setFooterViewEnable(false);
				
				prizeAdapter.notifyDataSetChanged();
				shop_gv_allprize.setAdapter(prizeAdapter);
				shop_gv_allprize.setSelection(allPrizeInfo.size() - list.size());
			} else {
				// A full page means more may follow, so a null is appended as the footer cell and
				// the footer is enabled; the next success removes that null again.
				allPrizeInfo.addAll(list);
				allPrizeInfo.add(null);
				prizeAdapter.setFooterViewEnable(true);
				prizeAdapter.notifyDataSetChanged();
				shop_gv_allprize.setAdapter(prizeAdapter);
				shop_gv_allprize.setSelection(allPrizeInfo.size() - list.size());
			}
		}
		
		
		@Override
		public void onCompletedFailed(String message) {
			// The next load asks for the failed page again, and the footer is ready for it.
			page--;
			prizeAdapter.setFooterViewStatus(FooterView.STATUS_IDLE);
			Toast.makeText(mactivity, getResources().getString(R.string.wrong),
					Toast.LENGTH_LONG).show();
		}

		@Override
		public void getCount(int count) {
			
		}
	}
	
	
	
	
	static class MyHandler extends Handler {
		/**
		 * Holds the fragment weakly so a queued message does not keep a destroyed fragment alive;
		 * handleMessage drops messages once it has been collected.
		 */
		WeakReference<Fragment> reference;

		ShopExchangeFragment fragment;

		MyHandler(Fragment fragment) {
			reference = new WeakReference<Fragment>(fragment);
		}

		public void handleMessage(Message msg) {
			fragment = (ShopExchangeFragment) reference.get();
			if (fragment == null) {
				return;
			}
			switch (msg.what) {
			case LOADED:
				// Adds to the same list the hot grid's adapter wraps, then refreshes the grid.
				fragment.hotgoodsInfo.addAll((List<ShopHotgoodsInfoActivity>) msg.obj);
				fragment.adapter.notifyDataSetChanged();					//更新布局
				fragment.shop_gv_exchange.setAdapter(fragment.adapter);
				break;
			case PRIZE_LOADED:
				fragment.prizeAdapter.notifyDataSetChanged();
				fragment.shop_gv_allprize.setAdapter(fragment.prizeAdapter);
				break;
			case RECOMMEND_LOADED:
				// msg.obj is recInfo. Items 0 to 3 fill the four static images and links on
				// ShopActivity; a slot the server sent no item for stays empty.
				List<ShopHotgoodsInfoActivity> recommended = (List<ShopHotgoodsInfoActivity>) msg.obj;
				int count = recommended.size();
				if (count > 0) ShopActivity.img1.setImageUrl(recommended.get(0).getImgAddr());
			    if (count > 1) ShopActivity.img2.setImageUrl(recommended.get(1).getImgAddr());
			    if (count > 2) ShopActivity.img3.setImageUrl(recommended.get(2).getImgAddr());
			    if (count > 3) ShopActivity.img4.setImageUrl(recommended.get(3).getImgAddr());
			    
			    if (count > 0) ShopActivity.uri1=recommended.get(0).getUri();
			    if (count > 1) ShopActivity.uri2=recommended.get(1).getUri();
			    if (count > 2) ShopActivity.uri3=recommended.get(2).getUri();
			    if (count > 3) ShopActivity.uri4=recommended.get(3).getUri();

			}
		}
	}
	public void sendMessage(int what, Object obj) {
		// Copied to a local first so that onDestroy nulling the field between the check and
		// obtainMessage cannot cause a NullPointerException.
		MyHandler currentHandler = handler;
		// 页面已销毁时不再发送
		if (currentHandler == null) {
			return;
		}

		Message msg = currentHandler.obtainMessage();

		msg.what = what;

		msg.obj = obj;

		// Delivers the message to MyHandler.handleMessage on the handler's thread.
		msg.sendToTarget();

	}
	
	
}
