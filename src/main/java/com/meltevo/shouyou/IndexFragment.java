/*
 * Builds a home screen: a list header with two banner images, recently played games and shortcut
 * buttons, above a two-page ViewPager holding a recommended-games list and a paged hot-games list.
 * onCreateView only prepares image options and inflates the layout. onViewCreated wires views,
 * adapters and listeners, then sends the first index request. Replies come back through two static
 * Handlers: AHandler for the index page and BHandler for hot games. Each holds the fragment weakly
 * and writes into its fields (listData, hotListData, imgStr, the load flags). The hot list's
 * scroll listener and BHandler share isUpdating and page, so only one next-page request runs at a
 * time.
 */
package com.meltevo.shouyou;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.meltevo.quanquan.myinfo.Login_MainActivity;
import com.meltevo.quanquan.shop.ShopActivity;
import com.meltevo.quanquan.sign.Sign_MainActivity;
import com.meltevo.shouyou.app.AppContext;
import com.meltevo.shouyou.app.Debug;
import com.meltevo.shouyou.bean.GameInfo;
import com.meltevo.shouyou.bean.InstalledGame;
import com.meltevo.shouyou.task.TaskAllActivity;
import com.meltevo.shouyou.util.DownloadInfoDao;
import com.meltevo.shouyou.util.GameInfoDao;
import com.meltevo.shouyou.util.HttpUtils;
import com.meltevo.shouyou.view.GameListAdapter;
import com.meltevo.shouyou.view.GameListAdapter_index;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 首页
 * 
 * @ClassName IndexFragment
 */
public class IndexFragment extends Fragment {


	/**
	 * Log tag passed to Debug.log, including from the static handlers.
	 */
	public static final String TAG = "IndexFragment";
	/**
	 * Created in onViewCreated over listData, which AHandler fills in place, so
	 * notifyDataSetChanged alone redraws it.
	 */
	private GameListAdapter_index adapter;
	private ListView gameListView;
	private GameListAdapter hotAdapter;
	private ListView hotgameListView;
	private ImageView imageView;
	private List<View> pages;
	private ViewGroup likeGameRooter;
	private ViewGroup loadingPage;
	private ViewGroup loadingPage_1;
	private ViewGroup network_error_page;
	private DisplayImageOptions options;
	private Button retryBtn;
	private ViewGroup recordView;
	private ViewPager viewPager;
	/**
	 * Last hot-games page asked for. It starts at 1 because initHotGamePage loads page 1; onScroll
	 * raises it before each request, and BHandler lowers it again when that request fails.
	 */
	private int page = 1;
	/**
	 * True while a next hot-games page is in flight. Set in onScroll and cleared by BHandler.
	 */
	private boolean isUpdating = false;

	@Override
	public void onResume() {
		// Redraws both lists from their current data on every resume. Both adapters are created in
		// onViewCreated, which the fragment lifecycle runs before onResume, so neither is null
		// here.
		adapter.notifyDataSetChanged();
		hotAdapter.notifyDataSetChanged();
		super.onResume();
	}

	/**
	 * These options are shared by the banners and by the played-game icons, and are read later
	 * from AHandler; the displayer rounds corners with radius 20.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// 配置图片加载及显示选项
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.sy_a_bef_img_1) // resource
																// or
																// drawable
				.showImageForEmptyUri(R.drawable.sy_a_bef_img) // resource or
																// drawable
				.showImageOnFail(R.drawable.sy_a_bef_img) // resource or
															// drawable
				.cacheInMemory(true).cacheOnDisk(true)
				.considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(20))
				.build();
		// Inflated without a parent; the fragment manager attaches the returned view itself.
		return inflater.inflate(R.layout.sy_a_index_fragment, null);
	}

	/**
	 * Tab positions match ViewPager page positions: 0 is recommendations, 1 is hot games.
	 */
	private TextView[] tabTitles = new TextView[2];
	private String[] imgStr = new String[6];
	private ImageView[] images = new ImageView[2];

	/**
	 * 判断游戏是否已添加到下载列表
	 */
	protected boolean existInDownloadList(String gameID) {
		// Opens a new DownloadInfoDao on each call and asks it whether a record exists for gameID.
		DownloadInfoDao downloadDao = new DownloadInfoDao(getActivity());
		return downloadDao.isHasInfors(gameID);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// The header holds the banners, the played-games row, and the sign, task, points-wall and
		// shop buttons.
		final View listHeader = view.findViewById(R.id.listHeader);
		LayoutInflater inflater = getActivity().getLayoutInflater();
		imageView = (ImageView) view.findViewById(R.id.imagePager);
		viewPager = (ViewPager) view.findViewById(R.id.viewpager);
		// Both page views are inflated once here and kept in pages; the PagerAdapter below only
		// adds and removes them.
		final View recommendationsView = inflater.inflate(
				R.layout.sy_a_recommendations_page, null);
		gameListView = (ListView) recommendationsView
				.findViewById(R.id.gameListView);
		adapter = new GameListAdapter_index(getActivity(), gameListView,
				listData);
		View hotGameView = inflater.inflate(R.layout.sy_a_hotgame_page, null);
		hotgameListView = (ListView) hotGameView
				.findViewById(R.id.hotgameListView);
		gameListView.setAdapter(adapter);
		hotAdapter = new GameListAdapter(getActivity(), hotgameListView,
				hotListData);
		hotgameListView.setAdapter(hotAdapter);
		hotgameListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				Debug.log(TAG, "first--->" + firstVisibleItem + "===vis--->"
						+ visibleItemCount + "===tot--->" + totalItemCount
						+ "===is--->" + isUpdating);
				// True when the last row is on screen, e.g. 20 rows with first visible 14 and 6
				// visible gives 14 + 6 == 20.
				if (firstVisibleItem + visibleItemCount == totalItemCount) {
					Debug.log(TAG, "page++");
					// Paging only starts once more than 11 rows are loaded, so a short first page
					// never asks for more, and the onScroll call made at layout with 0 rows (0 + 0
					// == 0) is ignored. isUpdating blocks repeat requests until BHandler case 2
					// or a failure clears it.
					if (totalItemCount > 11 && !isUpdating) {
						isUpdating = true;
						page++;
						// Asks for page n; the reply arrives at bHandler, where case 2 appends the
						// rows.
						HttpUtils.getInstance().getIndexPage_Hot(bHandler, page);
					}
				}
			}
		});

		tabTitles[0] = (TextView) view.findViewById(R.id.textView1);
		tabTitles[1] = (TextView) view.findViewById(R.id.textView2);
		// Clicking a tab title switches pages, and that fires onPageSelected below.
		tabTitles[0].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				viewPager.setCurrentItem(0);
			}
		});
		tabTitles[1].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				viewPager.setCurrentItem(1);
			}
		});
		pages = new ArrayList<View>();
		pages.add(recommendationsView);
		pages.add(hotGameView);
		/**
		 * 当滑动到哪页时，改变字颜色
		 */
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// oldPosition starts at 0, the page shown first. The old tab turns black and the
				// new one orange.
				tabTitles[oldPosition].setTextColor(Color.BLACK);
				tabTitles[position].setTextColor(Color.rgb(255, 114, 0));
				oldPosition = position;
				// A page is requested only while its load flag is false, so the hot list is first
				// fetched when its page is selected.
				switch (position) {
				case 0:
					intIndexPage();
					break;
				case 1:
					initHotGamePage();
					break;
				default:
					break;
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				// 获取当前红色横条的布局参数
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) imageView
						.getLayoutParams();
				// The indicator's left margin is the current tab's left edge plus
				// positionOffsetPixels * positionOffset / 2. For example, offset 0.5 at 360 px
				// adds 360 * 0.5 / 2 = 90 px. The width always copies the first tab.
				lp.setMargins(
						(int) (tabTitles[position].getLeft()
								+ positionOffsetPixels * positionOffset / 2), 0,
						0, 0);
				lp.width = tabTitles[0].getWidth();
				// 重新设置对应的x，y值，必须按照对应布局类型的LayoutParams设置
				imageView.setLayoutParams(lp);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}

		});
		// Page views serve as their own keys, so isViewFromObject is an identity check.
		viewPager.setAdapter(new PagerAdapter() {
			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public int getCount() {
				return pages.size();
			}

			// 创建一个页卡
			@Override
			public Object instantiateItem(View container, int position) {
				((ViewPager) container).addView(pages.get(position));
				return pages.get(position);
			}

			// 销毁一个页卡
			@Override
			public void destroyItem(ViewGroup container, int position,
					Object object) {
				((ViewPager) container).removeView(pages.get(position));
			}
		});
		
		// Both pages reuse the id loadingPage, so each lookup is scoped to its own page view; the
		// error page exists only in recommendations.
		loadingPage = (ViewGroup) recommendationsView
				.findViewById(R.id.loadingPage);
		loadingPage_1 = (ViewGroup) hotGameView.findViewById(R.id.loadingPage);
		network_error_page = (ViewGroup) recommendationsView
				.findViewById(R.id.network_error_page);
		retryBtn = (Button) network_error_page.findViewById(R.id.retryBtn);
		retryBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Resends the index request; AHandler case 1 hides the error page once a reply
				// succeeds.
				HttpUtils.getInstance().getIndexPageData(aHandler);
			}
		});

		likeGameRooter = (ViewGroup) listHeader.findViewById(R.id.likeGameRooter);
		// Played games come from the local GameInfoDao. Each one is posted to aHandler as message
		// 3, so its row is built after this method returns, in list order. The map keys here are
		// the ones case 3 reads back.
		for (InstalledGame played : new GameInfoDao(getActivity()).getPlayList()) {
			Map<String, Object> likeMap = new HashMap<String, Object>();
			likeMap.put("icon", played.getIcon());
			likeMap.put("name", played.getGameName());
			likeMap.put("gameid", played.getGameId());
			aHandler.obtainMessage(3, likeMap).sendToTarget();
		}

		recordView = (ViewGroup) listHeader.findViewById(R.id.recordView);
		TextView tv = (TextView) listHeader.findViewById(R.id.closeRecord);
		// 关闭按钮
		tv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((ViewGroup) listHeader.findViewById(R.id.recordView))
						.setVisibility(View.GONE);
			}
		});
		images[0] = (ImageView) listHeader.findViewById(R.id.img1);
		images[0].setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 数据尚未加载
				if (imgStr[2] == null) {
					return;
				}
				if (imgStr[2].startsWith("http://")) {
					Debug.log("url", imgStr[2]);
					Intent intent = new Intent(getActivity(), BBSActivity.class);
					intent.putExtra("url", imgStr[2]);
					getActivity().startActivity(intent);
				} else {

					int id = 0;
					try {
						id = Integer.parseInt(imgStr[2]);
						System.out.println(id+"");
					} catch (Exception e) {
						System.out.println(e.toString());
						return;
					}
					Intent intent = new Intent(getActivity(),
							GiftDetailActivity.class);
					intent.putExtra("gameid", id);
					intent.putExtra("name", imgStr[1]);
					getActivity().startActivity(intent);
				}
			}
		});
		images[1] = (ImageView) listHeader.findViewById(R.id.img2);
		// Same rules as the first banner, using indexes 5 for the target and 4 for the name.
		images[1].setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 数据尚未加载
				if (imgStr[5] == null) {
					return;
				}
				if (imgStr[5].startsWith("http://")) {
					Intent intent = new Intent(getActivity(), BBSActivity.class);
					intent.putExtra("url", imgStr[5]);
					getActivity().startActivity(intent);
				} else {

					int id = 0;
					try {
						id = Integer.parseInt(imgStr[5]);
					} catch (Exception e) {
						return;
					}
					Intent intent = new Intent(getActivity(),
							GiftDetailActivity.class);
					intent.putExtra("gameid", id);
					intent.putExtra("name", imgStr[4]);
					getActivity().startActivity(intent);
				}
			}
		});

		// 签到按钮
		listHeader.findViewById(R.id.signbtn).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Sign-in, the points wall and the shop each send a logged-out user to
						// Login_MainActivity instead; the task button opens without this check.
						if (!AppContext.getInstance().isLogined()) {

							Intent intent = new Intent(getActivity(),
									Login_MainActivity.class);
							startActivity(intent);
						} else {
							Intent intent = new Intent(getActivity(),
									Sign_MainActivity.class);
							startActivity(intent);
						}

					}

				});

		// 任务按钮
		listHeader.findViewById(R.id.taskBtn);
		listHeader.findViewById(R.id.taskBtn).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(),
								TaskAllActivity.class);
						startActivity(intent);

					}

				});

		// 积分墙按钮
		listHeader.findViewById(R.id.jifenBtn).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!AppContext.getInstance().isLogined()) {
							Intent intent = new Intent(getActivity(),
									Login_MainActivity.class);
							startActivity(intent);
						} else {		
							Intent intent = new Intent(getActivity(),
									NewGameWebViewActivity.class);
							startActivity(intent);
						}

					}

				});
		// 积分商城按钮
		listHeader.findViewById(R.id.marktBtn).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!AppContext.getInstance().isLogined()) {

							Intent intent = new Intent(getActivity(),
									Login_MainActivity.class);
							startActivity(intent);
						} else {
							Intent intent = new Intent(getActivity(),
									ShopActivity.class);
							startActivity(intent);
						}

					}

				});
		// The first index request; later ones come from retryBtn and intIndexPage.
		HttpUtils.getInstance().getIndexPageData(aHandler);
		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * Page whose title is highlighted, so onPageSelected can reset it.
	 */
	int oldPosition = 0;

	/**
	 * Resends the index request only until an AHandler case 1 reply sets isIndexPageInit.
	 */
	protected void intIndexPage() {
		if (!isIndexPageInit) {
			HttpUtils.getInstance().getIndexPageData(aHandler);
		}
	}

	protected void initHotGamePage() {
		if (!isHotGamePageInit) {
			HttpUtils.getInstance().getIndexPage_Hot(bHandler, 1);
		}
	}

	/**
	 * Created in a field initializer, so it exists before onViewCreated posts to it.
	 */
	private Handler aHandler = new AHandler(this);

	/**
	 * Message codes: 0 hides the loading page; 1 marks the index loaded and hides the loading and
	 * error pages; -1 and -2 show toasts; 2 sets the banners; 3 adds one played-game row; 4 fills
	 * the recommended list.
	 */
	static class AHandler extends Handler {

		IndexFragment indexFragment = null;
		/**
		 * The weak reference lets queued replies run without holding the fragment. handleMessage
		 * drops a message once the fragment is gone or detached.
		 */
		WeakReference<Fragment> reference = null;
		Activity context = null;

		public AHandler(Fragment fragment) {
			reference = new WeakReference<Fragment>(fragment);
		}

		@Override
		public void handleMessage(android.os.Message msg) {
			// indexFragment and context are reassigned on every message; the case 3 click listener
			// reads them when clicked, not when built.
			indexFragment = (IndexFragment) reference.get();
			if (indexFragment == null || indexFragment.getActivity() == null) {
				return;
			}
			context = indexFragment.getActivity();

			switch (msg.what) {
			case 0: {
				if (indexFragment.loadingPage.getVisibility() != View.GONE) {
					indexFragment.loadingPage.setVisibility(View.GONE);
				}
				break;
			}

			case 1: {
				indexFragment.isIndexPageInit = true;
				if (indexFragment.loadingPage.getVisibility() != View.GONE) {
					indexFragment.loadingPage.setVisibility(View.GONE);
				}

				if (indexFragment.network_error_page.getVisibility() != View.GONE) {
					indexFragment.network_error_page.setVisibility(View.GONE);
				}
				break;
			}
			case -1:
				Toast.makeText(context, "error:" + msg.obj, Toast.LENGTH_SHORT).show();
				break;
			case -2:
				AppContext.toastMsg("您的网络状况似乎不佳", Toast.LENGTH_SHORT).show();
				break;
			case 2:
				// The array is kept by reference. Only indexes 0 and 3, the image URLs, are shown
				// here; the click listeners read the rest.
				indexFragment.imgStr = (String[]) msg.obj;
				ImageLoader.getInstance().displayImage(
						((String[]) msg.obj)[0], indexFragment.images[0],
						indexFragment.options, null);
				ImageLoader.getInstance().displayImage(
						((String[]) msg.obj)[3], indexFragment.images[1],
						indexFragment.options, null);
				break;
			case 3: {
				View view = context.getLayoutInflater().inflate(
						R.layout.sy_a_item_indexpage_record, null);
				ImageView iv = (ImageView) view.findViewById(R.id.GameIcon);
				// The map built in onViewCreated; "gameid" is read back as an Integer for the
				// intent.
				final Map<String, Object> likeMap = (Map<String, Object>) msg.obj;
				ImageLoader.getInstance().displayImage((String)likeMap.get("icon"),
						iv,indexFragment. options, null);
				TextView tv = (TextView) view
						.findViewById(R.id.GameNameTextView);
				tv.setText((String)likeMap.get("name"));
				
				view.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context,
								GiftDetailActivity.class);
						intent.putExtra("gameid", (Integer)likeMap.get("gameid"));
						intent.putExtra("name", (String)likeMap.get("name"));
						indexFragment.getActivity().startActivity(intent);
					}
				});
				
				indexFragment.likeGameRooter.addView(view);
			}
				break;
			case 4: {
				List<GameInfo> gameInfos = (List<GameInfo>) msg.obj;
				long time = System.currentTimeMillis();
				int i = 0;
				for (GameInfo gameInfo : gameInfos) {
					gameInfo.setState(AppContext.getGameState(gameInfo));
					int state = gameInfo.getState();
					// A game that is neither not-downloaded nor installed is replaced by the entry
					// in downloadGames for its id. The row then shows that object, not the fresh
					// one.
					if (state != GameInfo.GAME_STATE_NODOWN && state != GameInfo.GAME_STATE_INSTALLED) {
						gameInfo = AppContext.getInstance().downloadGames.get(
								gameInfo.getGameid());
					}
					// Keys restart at 0 for each message, so a later reply replaces rows by
					// position. For example, 10 games then 8 games leaves rows 8 and 9 from the
					// first reply.
					indexFragment.listData.append(i++, gameInfo);
				}
				indexFragment.adapter.notifyDataSetChanged();
				// Logs build time in seconds to two places; for example, 1234 ms prints 1.23.
				Debug.log(TAG,
						"listTime----->"
								+ String.format("%.2f",
										((double) (System
												.currentTimeMillis() - time))
												/ 1000));
				break;
			}
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Receives hot-games replies, both the first page and each page requested by onScroll.
	 */
	private Handler bHandler = new BHandler(this);

	/**
	 * Message codes: 1 marks the hot page loaded and hides its spinner. -1 and -2 show toasts. 2
	 * appends one page of hot games and ends the update that onScroll started; 0, -1 and -2 end
	 * it too and take the page back.
	 */
	static class BHandler extends Handler {

		/**
		 * As in AHandler, these fields are overwritten on each message, and a message is dropped
		 * once the fragment is gone or detached.
		 */
		IndexFragment indexFragment = null;
		WeakReference<Fragment> reference = null;
		Activity context = null;

		public BHandler(Fragment fragment) {
			reference = new WeakReference<Fragment>(fragment);
		}

		@Override
		public void handleMessage(android.os.Message msg) {
			indexFragment = (IndexFragment) reference.get();
			if (indexFragment == null || indexFragment.getActivity() == null) {
				return;
			}
			context = indexFragment.getActivity();
			// A failed next page (no network, an error or no reply) ends the update and is asked
			// for again at the next scroll to the end.
			if (msg.what <= 0 && indexFragment.isUpdating) {
				indexFragment.isUpdating = false;
				indexFragment.page--;
			}
			switch (msg.what) {
			case 1: {
				indexFragment.isHotGamePageInit = true;
				if (indexFragment.loadingPage_1.getVisibility() != View.GONE) {
					indexFragment.loadingPage_1.setVisibility(View.GONE);
				}
				break;
			}
			case -1:
				Toast.makeText(context, "error:" + msg.obj, Toast.LENGTH_SHORT).show();
				break;
			case -2:
				AppContext.toastMsg("您的网络状况似乎不佳", Toast.LENGTH_SHORT).show();
				break;
			case 2:
				List<GameInfo> gameInfos = (List<GameInfo>) msg.obj;
				for (int i = 0; i < gameInfos.size(); i++) {
					GameInfo gameInfo = gameInfos.get(i);
					gameInfo.setState(AppContext.getGameState(gameInfo));
					int state = gameInfo.getState();
					// Same download-state swap as AHandler case 4.
					if (state != GameInfo.GAME_STATE_NODOWN && state != GameInfo.GAME_STATE_INSTALLED) {
						gameInfo = AppContext.getInstance().downloadGames.get(
								gameInfo.getGameid());
					}
					// Keying at the current size appends pages: 12 rows, then 12 more, take keys
					// 12 to 23.
					indexFragment.hotListData.append(
							indexFragment.hotListData.size(), gameInfo);
				}
				indexFragment.hotAdapter.notifyDataSetChanged();
				// Clearing the flag lets the next scroll to the end request another page.
				indexFragment.isUpdating = false;
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * index, data and likeData are not read by the code in this class.
	 */
	public int index = 1;
	List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
	List<Map<String, Object>> likeData = new ArrayList<Map<String, Object>>();
	/**
	 * Keys are row positions: 0..n-1 for the recommended list, and for the hot list as BHandler
	 * appends.
	 */
	private SparseArray<GameInfo> listData = new SparseArray<GameInfo>();
	private SparseArray<GameInfo> hotListData = new SparseArray<GameInfo>();
	/**
	 * Set by the case 1 reply of AHandler and BHandler respectively. While false, selecting the
	 * page requests it again.
	 */
	private boolean isIndexPageInit = false;
	private boolean isHotGamePageInit = false;
}
