/*
 * Drives the gift tab of MainActivity, reached through openTab, and checks its two lists. The data
 * list holds all gifts and is paged by the touch drags in Pull. The mydata list holds the user's
 * own codes and needs a login first. In both lists a page holds 12 rows: a pull from the end
 * appends the next page, and a pull from the top reloads page 1 alone. Login state lives in
 * AppContext and the network in the connectivity shadow, so the tests log out or restore the
 * network themselves.
 */
package com.meltevo.shouyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TabHost;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.meltevo.quanquan.myinfo.Login_MainActivity;
import com.meltevo.shouyou.app.AppContext;
import com.meltevo.shouyou.bean.User;
import com.meltevo.shouyou.util.Common;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowToast;

/** The gift tab of the main screen: all gifts (page 0) and the user's own codes (page 1). */
@RunWith(RobolectricTestRunner.class)
public class GiftTabTest {

	/**
	 * Clicks the second tab (index 1) and waits until its fragment is registered under its tag.
	 */
	static GiftFragment openTab(MainActivity main) {
		((TabHost) main.findViewById(android.R.id.tabhost)).getTabWidget().getChildAt(1).performClick();
		Wait.until("gift tab", () -> main.getSupportFragmentManager().findFragmentByTag("礼包") != null);
		return (GiftFragment) main.getSupportFragmentManager().findFragmentByTag("礼包");
	}

	@Test
	public void allGiftsPageUpAndDownAndOpenTheGamesGiftPage() {
		// Logs out first, so the list loads without a user left over from another test.
		AppContext.getInstance().Logout();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		GiftFragment gift = openTab(main);
		// Page 1 has 12 rows; the first row, Star Legend, groups 2 gifts under its game.
		Wait.until("page 1", () -> gift.data.size() == 12);
		assertEquals("Star Legend", gift.data.get(0).get("gamename"));
		assertEquals(2, gift.data.get(0).get("count"));
		PullToRefreshListView ptr = (PullToRefreshListView) gift.getView().findViewById(R.id.GiftListView);
		// A pull from the end must switch the control to its end mode and append page 2, which
		// holds 4 rows: 12 + 4 = 16.
		Pull.drag(ptr, false);
		assertEquals(PullToRefreshBase.Mode.PULL_FROM_END, ptr.getCurrentMode());
		// Also waits for the refresh indicator to stop before the next drag.
		Wait.until("page 2 appended", () -> gift.data.size() == 16 && !ptr.isRefreshing());
		// A pull from the top replaces the list with page 1 instead of adding to it.
		Pull.drag(ptr, true);
		Wait.until("page 1 again", () -> gift.data.size() == 12);
		Pull.drag(ptr, false);
		Wait.until("page 2 again", () -> gift.data.size() == 16);
		TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
		tabs.getTabWidget().getChildAt(3).performClick(); // away and back: the view is made again
		tabs.getTabWidget().getChildAt(1).performClick();
		// The rebuilt view loads from page 1 again, dropping page 2.
		Wait.until("page 1 on return", () -> gift.data.size() == 12);

		// Looked up again because the earlier view was replaced on return.
		PullToRefreshListView list = (PullToRefreshListView) gift.getView().findViewById(R.id.GiftListView);
		list.getRefreshableView().performItemClick(null, 2, 0); // position 0 is the list's header
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(GiftDetailActivity.class.getName(), next.getComponent().getClassName());
		// Position 2 is the second gift row, Star Racer with game id 2, and this tab passes
		// request code 2.
		assertEquals(2, next.getIntExtra("gameid", 0));
		assertEquals("Star Racer", next.getStringExtra("name"));
		assertEquals(2, next.getIntExtra("request", 0));
	}

	@Test
	public void offlineShowsErrorPageAndRetryLoads() {
		// Clears the active network in the connectivity shadow before MainActivity starts and
		// keeps the old NetworkInfo to put back. With no network, the tab shows its error page
		// instead of loading.
		ShadowConnectivityManager net = shadowOf((ConnectivityManager) AppContext.getInstance()
				.getSystemService(Context.CONNECTIVITY_SERVICE));
		NetworkInfo online = ((ConnectivityManager) AppContext.getInstance()
				.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		net.setActiveNetworkInfo(null);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		GiftFragment gift = openTab(main);
		View error = gift.getView().findViewById(R.id.network_error_page);
		Wait.until("error page", () -> error.getVisibility() == View.VISIBLE);
		// The network is back before the retry click, so the retry loads page 1 and both the error
		// page and the loading page end hidden.
		net.setActiveNetworkInfo(online);
		error.findViewById(R.id.retryBtn).performClick();
		Wait.until("list after retry", () -> gift.data.size() == 12);
		assertEquals(View.GONE, error.getVisibility());
		assertEquals(View.GONE, gift.getView().findViewById(R.id.loadingPage).getVisibility());
	}

	@Test
	public void myGiftsAskForLoginThenListAndPageTheCodes() throws Exception {
		AppContext.getInstance().Logout();
		// A unique name gives a fresh account. It takes 14 codes: 13 of card 7 for game 2, then
		// one of card 8 for game 4. That last code is kept because the list shows it first.
		String name = "gift" + System.nanoTime();
		String sid = Server.call("api", "register", "username", name, "password", Common.MD5("pw"))
				.getJSONObject("data").getString("sessionid");
		for (int i = 0; i < 13; i++) {
			Server.call("api", "getcard", "username", name, "sessionid", sid, "cardid", "7", "gameid", "2");
		}
		String code = Server.call("api", "getcard", "username", name, "sessionid", sid, "cardid", "8", "gameid", "4")
				.getJSONObject("data").getString("card");

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		GiftFragment gift = openTab(main);
		// textView2 switches to the user's codes; while logged out it starts the login screen
		// instead.
		main.findViewById(R.id.textView2).performClick();
		Intent login = shadowOf(main).getNextStartedActivity();
		assertEquals(Login_MainActivity.class.getName(), login.getComponent().getClassName());
		// Returning with result code 100 while still logged out loads nothing and shows the toast
		// checked below.
		shadowOf(main).receiveResult(login, 100, null); // back without logging in
		assertEquals("未登录", ShadowToast.getTextOfLatestToast());

		// textView1 goes back to all gifts, so the next textView2 click starts the login again.
		main.findViewById(R.id.textView1).performClick();
		main.findViewById(R.id.textView2).performClick();
		login = shadowOf(main).getNextStartedActivity();
		// The user is set before the result arrives, so the same result code now loads the codes.
		AppContext.getInstance().setInfo(new User(name, sid));
		shadowOf(main).receiveResult(login, 100, null);
		// Page 1 takes 12 of the 14 codes.
		Wait.until("my codes", () -> gift.mydata.size() == 12);
		Map<String, Object> row = gift.mydata.get(0);
		assertEquals("Block Puzzle", row.get("gamename"));
		assertEquals("Puzzle Hints", row.get("cardname"));
		assertEquals(code, row.get("card"));
		// Row 0's date has the year, month, day, two spaces, then hour:minute. Row 1 shows a fixed
		// text instead of a date.
		assertTrue(((String) row.get("date")).matches("\\d{4}年\\d\\d月\\d\\d日  \\d\\d:\\d\\d"));
		assertEquals("永久", gift.mydata.get(1).get("date"));

		PullToRefreshListView ptr = (PullToRefreshListView) gift.getView().findViewById(R.id.countBoxList);
		// Page 2 holds the remaining 2 codes (12 + 2 = 14), and a top pull then reloads page 1
		// alone.
		Pull.drag(ptr, false);
		Wait.until("page 2 of my codes", () -> gift.mydata.size() == 14);
		Pull.drag(ptr, true);
		Wait.until("page 1 of my codes again", () -> gift.mydata.size() == 12);
		// Logs out so this account does not carry into later tests.
		AppContext.getInstance().Logout();
	}
}
