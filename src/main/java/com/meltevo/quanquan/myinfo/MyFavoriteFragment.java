/*
 * Shows the signed-in user's favourites in a two-page pager: favourite games fetched from the
 * server and bookmarks kept in local storage. onCreate builds both page controllers, whose
 * constructors fill the fragment's list and adapter fields. It then either requests the game list
 * with mHandler as the reply target or opens the login screen first. onCreateView must come after
 * onCreate, since it hands those controllers to the pager. MyHandler copies each game reply into
 * data and refreshes the game adapter, while MyAdapter reads and reloads the shared bookmark list.
 */
package com.meltevo.quanquan.myinfo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.meltevo.shouyou.BBSActivity;
import com.meltevo.shouyou.R;
import com.meltevo.shouyou.app.AppContext;
import com.meltevo.shouyou.bean.BBSMark;
import com.meltevo.shouyou.bean.GameInfo;
import com.meltevo.shouyou.bean.User;
import com.meltevo.shouyou.util.BBSMarkDao;
import com.meltevo.shouyou.util.HttpUtils;
import com.meltevo.shouyou.view.GameListAdapter_faverate;
import com.wangjie.fragmenttabhost.SYBViewPager;
import com.wangjie.fragmenttabhost.SYBViewPagerCotroller;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MyFavoriteFragment extends Fragment implements AbsListView.OnScrollListener {

	public static final String TAG = "MyFavoriteFragment";
	public static final int REQUEST_ERR = 0;
	public static final int REQUEST_OK = 1;
	public static final int REQUEST_SERVER_GAMELIST = 2;
	public static final int REQUEST_OVER = 3;
	public static final int MSG_REFRESH_LIST = 4;
	public static final int REFRESH_GOODS = 5;
	public static int index = 1;
	private int shoppage = 1;
	private int gamepage = 1;
	private String sessionid;
	private String username;
	private ListView list_goods;
	private boolean goodsLoadFinish;
	private ListView listView;
	private AppContext mApplication;
	private List<Map<String, String>> goodsList = new ArrayList<Map<String, String>>();
	/**
	 * Game rows shown by GameListAdapter_faverate, keyed by their position in the latest server
	 * reply.
	 */
	private SparseArray<GameInfo> data = new SparseArray<GameInfo>();
	public MyAdapter goodsAdapter;
	private GameListAdapter_faverate adapter;
	private GameFavorite gameFavorite;
	private GoodsFavorite goodsFavorite;
	/**
	 * Bookmarks read once when the fragment object is created; MyAdapter reads this list directly
	 * and the long-press handler refills it in place.
	 */
	private List<BBSMark> list = BBSMarkDao.getMarks();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The controllers are built here rather than in onCreateView because their constructors
		// assign listView, adapter and list_goods, which MyHandler and onScroll rely on.
		gameFavorite = new GameFavorite(getActivity());
		goodsFavorite = new GoodsFavorite(getActivity());

		mApplication = AppContext.getInstance();
		mApplication.addActivity(getActivity());

		User info = mApplication.getInfo();

		if (info != null) {
			loadFavoriteGames(info);
		} else {
			Intent it = new Intent(getActivity(), Login_MainActivity.class);
			// The same constant is the request code here and the message type MyHandler handles;
			// onActivityResult checks it before loading.
			startActivityForResult(it, REQUEST_SERVER_GAMELIST);

		}

	}

	/**
	 * Back from the login screen started in onCreate: a user now logged in gets the favourites
	 * loaded.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		User info = mApplication.getInfo();
		if (requestCode == REQUEST_SERVER_GAMELIST && info != null) {
			loadFavoriteGames(info);
		}
	}

	private void loadFavoriteGames(User info) {
		username = info.getName();
		sessionid = info.getSessionid();
		// mHandler is passed along so that MyHandler, not this method, turns the reply into list
		// rows.
		HttpUtils.getInstance().getMyFaverateGame(mHandler, username,
				sessionid, gamepage);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater
				.inflate(R.layout.cy_t_shop_hotprize, container, false);
		SYBViewPager myviewpager = (SYBViewPager) v
				.findViewById(R.id.myviewpager);
		ArrayList<SYBViewPagerCotroller> views = new ArrayList<SYBViewPagerCotroller>();
		views.add(gameFavorite);
		views.add(goodsFavorite);
		myviewpager.setViews(views, 0);
		return v;
	}

	final class GameFavorite extends SYBViewPagerCotroller {

		private Activity mactivity;
		private View mview;
		private LayoutInflater inflater;

		public GameFavorite(Activity activity) {
			super(activity);
			mactivity = activity;
			inflater = LayoutInflater.from(activity);
			mview = inflater.inflate(
					R.layout.cy_t_myinfo_gamecollect_content, null);

			// Sets the fragment's listView and adapter, so MyHandler's refresh redraws this page,
			// and the adapter shares the same data SparseArray that the handler fills.
			listView = (ListView) mview.findViewById(R.id.myFaverateGameList);
			adapter = new GameListAdapter_faverate(getActivity(), listView,
					data);
			listView.setAdapter(adapter);

		}

		@Override
		public View getView() {
			return mview;
		}

		@Override
		public String getTitle() {

			return getResources().getString(R.string.game_collect);
		}

		@Override
		public void onshow() {
		}

		public void dosth() {
		}

	}

	class GoodsFavorite extends SYBViewPagerCotroller {

		private Activity mactivity;
		private View mview;

		@SuppressWarnings("deprecation")
		public GoodsFavorite(Activity activity) {
			super(activity);
			mactivity = activity;
			LayoutInflater inflater = LayoutInflater.from(mactivity);
			mview = inflater.inflate(R.layout.cy_t_myinfo_myfavorite_goods,
					null);
			list_goods = (ListView) mview
					.findViewById(R.id.myinfo_myfavorite_goods);

			goodsAdapter = new MyAdapter(activity);
			list_goods.setAdapter(goodsAdapter);

			// The fragment itself is the scroll listener, and onScroll acts only when the event
			// comes from this list.
			list_goods.setOnScrollListener(MyFavoriteFragment.this);

		}

		@Override
		public View getView() {
			return mview;
		}

		@Override
		public String getTitle() {

			return getResources().getString(R.string.shop_collect);
		}

		@Override
		public void onshow() {
		}

		public void dosth() {
		}

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Fires when the last visible row is the last item, e.g. 12 rows with last visible
		// position 11 gives 11 + 1 == 12; goodsLoadFinish gates it so one reach of the bottom
		// advances shoppage once.
		int lastItemId = list_goods.getLastVisiblePosition();
		if (view == list_goods) {
			if (lastItemId + 1 == totalItemCount && totalItemCount > 0
					&& goodsLoadFinish) {
				goodsLoadFinish = false;
				shoppage++;
			}
		}
	}

	static class MyHandler extends Handler {
		MyFavoriteFragment fragment;
		Activity context = null;
		WeakReference<Fragment> reference;

		MyHandler(Fragment fragment) {
			reference = new WeakReference<Fragment>(fragment);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			fragment = (MyFavoriteFragment) reference.get();
			// A reply that arrives after the fragment was collected or detached is dropped.
			if (fragment == null || fragment.getActivity() == null) {
				return;
			}
			context = fragment.getActivity();
			switch (msg.what) {
			// Message type -1 carries an error description in obj, shown as a short toast.
			case -1:
				Toast.makeText(context, "error:" + msg.obj, Toast.LENGTH_SHORT)
						.show();
				break;
			case REQUEST_SERVER_GAMELIST:
				List<GameInfo> gameInfos = (ArrayList<GameInfo>) msg.obj;

				for (int i = 0; i < gameInfos.size(); i++) {
					GameInfo gameInfo = gameInfos.get(i);
					// Keys restart at 0 for every reply; SparseArray.append acts like put when the
					// key is not above the largest one, so a later reply overwrites positions
					// 0..n-1 and older entries past n remain.
					fragment.data.append(i, gameInfo);
				}

				fragment.adapter.notifyDataSetChanged();

				break;
			}
		}
	}

	protected List<GameInfo> gameInfos = new ArrayList<GameInfo>();
	protected boolean isUpdating = false;

	// 每行的信息
	class ViewHolder {
		TextView markTitle;
		TextView markContent;
	}

	// 数据适配器
	private class MyAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private Activity activity;

		public MyAdapter(Activity activity) {
			this.activity = activity;
			inflater = LayoutInflater.from(activity);
		}

		@Override
		public int getCount() {
			// Reads the shared list field on every call, so the long-press reload shows up once
			// notifyDataSetChanged runs.
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {

			return position;

		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			ViewHolder holder;
			// Rows are recycled: a new row caches its two TextViews in a ViewHolder stored as the
			// tag, and a reused row takes them back from the tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.sy_a_item_list_bbs_mark, null);
				holder = new ViewHolder();
				holder.markTitle = (TextView) convertView
						.findViewById(R.id.markTitle);
				holder.markContent = (TextView) convertView
						.findViewById(R.id.markContent);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The title shows the bookmark's URL and the body its content.
			holder.markTitle.setText(list.get(position).getUrl());
			holder.markContent.setText(list.get(position).getContent());
			
			final int pos = position;

			// Listeners are set on every bind, replacing those left from the row's previous
			// position, so pos always matches the bookmark the row shows.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent it = new Intent();
					// BBSActivity receives the bookmark's URL under the "url" extra.
					it.putExtra("url", list.get(pos).getUrl());
					it.setClass(activity, BBSActivity.class);
					startActivity(it);
				}
			});
			
			convertView.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					// The mark is removed from storage first; the refresh is posted to run after
					// this callback and refills list in place, because the adapter reads that same
					// object.
					BBSMarkDao.deleteMark(list.get(pos).getUrl());
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							list.clear();
							list.addAll(BBSMarkDao.getMarks());
							notifyDataSetChanged();				
						}
					});
					// Returning true consumes the long press, so releasing it does not also deliver
					// the row's click.
					return true;
				}
			});

			return convertView;

		}

	}

	/**
	 * Field initializers run before onCreate, so mHandler exists when loadFavoriteGames passes it
	 * on; MyHandler holds the fragment only weakly.
	 */
	private Handler mHandler = new MyHandler(this);

}
