/*
 * Shows two swipeable tabs of gift lists: a public list loaded page by page, and the user's own
 * gifts, which need a login. onViewCreated builds both pages. Each tab's pull-to-refresh list asks
 * HttpUtils for a page. Replies come back as Messages to one of two static handlers, which fill
 * data or mydata in place and notify the matching adapter. The page counters allPage and page are
 * shared by the refresh listeners and the handlers. When a counter is 1, the list is cleared
 * before the new rows are added; higher pages are appended. The user tab reads the name and
 * session from AppContext, or opens the login screen and asks again in onActivityResult.
 */
package com.meltevo.shouyou;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.meltevo.quanquan.myinfo.Login_MainActivity;
import com.meltevo.shouyou.app.AppContext;
import com.meltevo.shouyou.bean.User;
import com.meltevo.shouyou.util.HttpUtils;
import com.meltevo.shouyou.view.SimpleImgTextAdapter;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GiftFragment extends Fragment {
	private PullToRefreshListView giftListView;
	private PullToRefreshListView acountListView;
	private SimpleImgTextAdapter adapter;
	private SimpleImgTextAdapter accountAdapter;
	private ImageView imageView;
	private ViewPager viewPager;
	private View loadingPage;
	private ViewGroup network_error_page;
	private Button retryBtn;
	protected AppContext mApplication;
	/**
	 * Index of the tab title that is currently green. onPageSelected turns it black before
	 * colouring the new one, so it must stay 0 or 1 to index tabTitles.
	 */
	int oldPosition = 0;
	private List<View> pages;
	private TextView[] tabTitles = new TextView[2];
	private String username;
	private String sessionid;
	private int page = 1; // 当前的数据页
	/**
	 * Page number of the all-gifts list. The first load and pull-down set it to 1, and pull-up
	 * raises it. AllGiftHandler reads it to decide whether to clear data before appending.
	 */
	private int allPage = 1;

	/**
	 * Reaches the fragment only through a weak reference, so queued replies do not keep it
	 * reachable.
	 */
	private Handler allHandler = new AllGiftHandler(this);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.sy_a_gift_fragment, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		imageView = (ImageView) view.findViewById(R.id.imagePager);
		viewPager = (ViewPager) view.findViewById(R.id.viewpager);

		LayoutInflater mInflater = getActivity().getLayoutInflater();
		// Both pages are inflated once and kept in pages. The pager adapter adds and removes these
		// same instances instead of creating new ones.
		View gift = mInflater.inflate(R.layout.sy_a_gift_page, null);
		View box = mInflater.inflate(R.layout.sy_a_accountbox_page, null);

		// The loading and network-error views exist only on the gift page, so only AllGiftHandler
		// shows or hides them.
		loadingPage = gift.findViewById(R.id.loadingPage);

		network_error_page = (ViewGroup) gift
				.findViewById(R.id.network_error_page);
		retryBtn = (Button) network_error_page.findViewById(R.id.retryBtn);

		retryBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Retry asks again for the current allPage, not page 1, so a failed pull-up
				// retries that same later page.
				HttpUtils.getInstance()
						.getGiftPage_All(allHandler, allPage);
			}
		});

		tabTitles[0] = (TextView) view.findViewById(R.id.textView1);
		tabTitles[1] = (TextView) view.findViewById(R.id.textView2);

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
		// 放入ViewPager的View列表
		pages = new ArrayList<View>();
		pages.add(gift);
		pages.add(box);

		// 添加页面切换监听器
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			// 页卡切换后
			public void onPageSelected(int position) {
				// Example: swiping from tab 0 to tab 1 makes title 0 black, makes title 1 green,
				// and sets oldPosition to 1.
				tabTitles[oldPosition].setTextColor(Color.BLACK);
				tabTitles[position].setTextColor(getResources().getColor(
						R.color.sy_a_green));
				oldPosition = position;
				// Each selection of the user tab reloads that list from page 1. Without stored
				// login info, it starts the login screen with request code 2 instead.
				if (position == 1) {
					User info;
					mApplication = AppContext.getInstance();
					info = mApplication.getInfo();
					if (info != null) {
						username = info.getName();
						sessionid = info.getSessionid();
						page = 1;
						HttpUtils.getInstance().getGiftPage_My(myHandler, username,
								sessionid, page);
					} else {
						Intent it = new Intent(getActivity(),
								Login_MainActivity.class);
						startActivityForResult(it, 2);
					}
				}

			}

			// 页卡正在切换时
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) imageView
						.getLayoutParams();
				// The indicator's left margin is the current title's left edge plus half of
				// positionOffsetPixels times positionOffset. Example: left 0, 200 pixels and
				// offset 0.5 give 0 + (200 × 0.5) / 2 = 50. The indicator width always copies the
				// first title's width.
				int margin = (int) ((tabTitles[position].getLeft() + (positionOffsetPixels * positionOffset) / 2));
				lp.setMargins(margin, 0, 0, 0);
				lp.width = tabTitles[0].getWidth();
				imageView.setLayoutParams(lp);
			}

			// 页卡状态改变时
			public void onPageScrollStateChanged(int arg0) {
			}
		});

		viewPager.setAdapter(new PagerAdapter() {

			@Override
			public boolean isViewFromObject(View arg0, Object arg1) {
				// The page views themselves serve as the keys returned by instantiateItem, so an
				// identity check is enough.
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

		giftListView = (PullToRefreshListView) gift
				.findViewById(R.id.GiftListView);
		// BOTH enables pull-down, which reloads page 1, and pull-up, which fetches the next page.
		// Only the footer proxy (false, true) gets the custom pull-up labels.
		giftListView.setMode(PullToRefreshBase.Mode.BOTH);
		giftListView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载");
		giftListView.getLoadingLayoutProxy(false, true).setRefreshingLabel(
				"正在加载");
		giftListView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载");
		giftListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						allPage = 1;
						HttpUtils.getInstance().getGiftPage_All(allHandler,
								allPage);
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// The counter is raised before the request and is not lowered if the
						// request fails.
						allPage++;
						HttpUtils.getInstance().getGiftPage_All(allHandler,
								allPage);
					}
				});

		acountListView = (PullToRefreshListView) box
				.findViewById(R.id.countBoxList);

		// Each adapter binds map keys to view ids by matching index. The handlers change these
		// same list objects in place and then call notifyDataSetChanged.
		adapter = new SimpleImgTextAdapter(getActivity(), data,
				R.layout.sy_a_item_list_gift, from, to);
		accountAdapter = new SimpleImgTextAdapter(getActivity(), mydata,
				R.layout.sy_a_item_list_acountbox, fromMy, toMy);
		giftListView.setAdapter(adapter);
		acountListView.setAdapter(accountAdapter);

		giftListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
					long arg3) {
				Intent intent = new Intent(getActivity(),
						GiftDetailActivity.class);
				// List positions are one ahead of data indexes, so tapping the first gift gives
				// pos 1 and reads data index 0. The "id" value must be an Integer for this cast.
				int gameid = (Integer) data.get(pos - 1).get("id");
				String name = (String) data.get(pos - 1).get("gamename");
				intent.putExtra("gameid", gameid);
				intent.putExtra("request", 2);
				intent.putExtra("name", name);
				startActivity(intent);
			}
		});

		acountListView.setMode(PullToRefreshBase.Mode.BOTH);
		acountListView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载");
		acountListView.getLoadingLayoutProxy(false, true).setRefreshingLabel(
				"正在加载");
		acountListView.getLoadingLayoutProxy(false, true)
				.setReleaseLabel("松开加载");
		acountListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Uses the username and sessionid saved at the last user-tab selection or
						// login result.
						page = 1;
						HttpUtils.getInstance().getGiftPage_My(myHandler, username, sessionid, page);
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						page++;
						HttpUtils.getInstance().getGiftPage_My(myHandler, username, sessionid, page);
					}
				});

		// First load of the all-gifts list, page 1 (also when the tab host makes the view again).
		allPage = 1;
		HttpUtils.getInstance().getGiftPage_All(allHandler, allPage);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Depends on mApplication having been set when the user tab started the login screen. It
		// requests the current page without resetting it to 1.
		User info = mApplication.getInfo();
		if (info != null) {
			username = info.getName();
			sessionid = info.getSessionid();
			HttpUtils.getInstance().getGiftPage_My(myHandler, username, sessionid, page);
			
		} else {
			Toast.makeText(getActivity(), "未登录", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Message codes: 0 shows the error page; 1 ends the refresh and hides the loading and error
	 * views; 2 carries a list of gift maps; -1 carries text shown as a toast.
	 */
	static class AllGiftHandler extends Handler{
        WeakReference<Fragment> reference;
        GiftFragment fragment;
        
        AllGiftHandler(Fragment fragment){
        	this.reference = new WeakReference<Fragment>(fragment);
        }
        
        @Override
        public void handleMessage(Message msg) {
            fragment = (GiftFragment) reference.get();
            // Drops the reply if the fragment has been collected or is no longer attached to an
            // activity.
            if (fragment == null || fragment.getActivity() == null) {
                return;
            }
            switch (msg.what) {
            case 0: // failure
                if (fragment.network_error_page.getVisibility() == View.GONE) {
                	fragment.network_error_page.setVisibility(View.VISIBLE);
                }
                break;
            case 1: // success
            	fragment.giftListView.onRefreshComplete();
                if (fragment.loadingPage.getVisibility() == View.VISIBLE) {
                	fragment.loadingPage.setVisibility(View.GONE);
                }
                if (fragment.network_error_page.getVisibility() == View.VISIBLE) {
                	fragment.network_error_page.setVisibility(View.GONE);
                }
                break;
			case 2:
				@SuppressWarnings("unchecked")
				List<Map<String,Object>> gifts = (List<Map<String,Object>>)msg.obj;
				
				// Example: pull-down sets allPage to 1, so old rows are cleared before the new
				// ones are added; a pull-up to page 2 only appends.
				if(fragment.allPage == 1){
					fragment.data.clear();
				}
				
				fragment.data.addAll(gifts);
				fragment.adapter.notifyDataSetChanged();
				break;
			case -1:
				Toast.makeText(fragment.getActivity(), (CharSequence)msg.obj, Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
        }
    }
	
	private Handler myHandler = new MyGiftHandler(this);
	
	/**
	 * Handles only codes 1 and 2 for the user list. It checks only whether the fragment has been
	 * collected, not whether it is attached.
	 */
	static class MyGiftHandler extends Handler{
		WeakReference<Fragment> reference;
        GiftFragment fragment;
        
        MyGiftHandler(Fragment fragment){
        	this.reference = new WeakReference<Fragment>(fragment);
        }
        
        @Override
        public void handleMessage(Message msg) {
            fragment = (GiftFragment) reference.get();
            if (fragment == null) {
                return;
            }
            switch (msg.what) {
            case 1: // success
                fragment.acountListView.onRefreshComplete();
                break;
			case 2:
				// Same rule as the all-gifts list: page 1 replaces the rows, and later pages are
				// appended.
				if(fragment.page == 1){
					fragment.mydata.clear();
				}
				@SuppressWarnings("unchecked")
				List<Map<String,Object>> gifts = (List<Map<String,Object>>)msg.obj;
				fragment.mydata.addAll(gifts);
				fragment.accountAdapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Row maps for the all-gifts list, read by the adapter keys and by the item click ("id",
	 * "gamename"). mydata holds the user's rows in the same way.
	 */
	List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
	List<Map<String, Object>> mydata = new ArrayList<Map<String, Object>>();

	/**
	 * Paired with to by index: "icon" goes to icon_gift, "gamename" to the name text, "type" to
	 * the type text, and "count" to the count text.
	 */
	private static String[] from = { "icon", "gamename", "type", "count" };

	private static int[] to = { R.id.icon_gift, R.id.GiftNameTextView,
			R.id.GiftTypeTextView, R.id.GiftCountTextView };

	/**
	 * Five keys paired by index with toMy. "card" is bound to the copy button view and "date" to
	 * the limit-date text.
	 */
	private static String[] fromMy = { "icon", "gamename", "cardname", "card",
			"date" };

	private static int[] toMy = { R.id.icon_gift, R.id.GiftNameTextView,
			R.id.GiftTypeTextView, R.id.buttonCopy, R.id.GiftLimitDateTextView };
}
