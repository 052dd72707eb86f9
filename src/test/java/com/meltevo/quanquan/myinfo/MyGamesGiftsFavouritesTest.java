/*
 * Tests the games, gift and favourites screens, each opened by clicking its entry on the
 * MyInfoActivity hub. Data is seeded before a screen opens: played games through AppContext's play
 * list, gift codes and collected games through Server api calls, and forum bookmarks by pressing
 * the mark button in BBSActivity. Where a screen needs a user, the test logs out first, captures
 * the login intent the screen starts for a result, logs in with Server.login, and delivers result
 * 100 with receiveResult so the screen loads as if login had returned.
 */
package com.meltevo.quanquan.myinfo;

import static com.meltevo.quanquan.myinfo.Accounts.*;
import static com.meltevo.shouyou.Server.login;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.meltevo.shouyou.Server;
import com.meltevo.shouyou.BBSActivity;
import com.meltevo.shouyou.R;
import com.meltevo.shouyou.Wait;
import com.meltevo.shouyou.app.AppContext;
import com.meltevo.shouyou.bean.GameInfo;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** My games, my gifts and favourites, each reached from the account hub. */
@RunWith(RobolectricTestRunner.class)
public class MyGamesGiftsFavouritesTest {

	private static <T extends Activity> T openFromHub(int entry, Class<T> screen) {
		return follow(open(MyInfoActivity.class), entry, screen);
	}

	/**
	 * Adds a game whose package name and icon path carry its id; the 5 ms sleep keeps consecutive
	 * additions from landing in the same millisecond.
	 */
	private static void played(int id, String name) throws Exception {
		GameInfo game = new GameInfo();
		game.setData(id, name, "com.example.game" + id, 1, "http://img.game-portal.example/icon/" + id + ".png", 1, "", "1",
				5f, "http://x/" + id, "", 5);
		AppContext.getInstance().addToPlayList(game);
		Thread.sleep(5);
	}

	/** The games started from the app, last played first with their time; the button opens one, or says it cannot. */
	@Test
	public void myGamesLastPlayedFirstAndOpens() throws Exception {
		loginFresh();
		// The first six characters of the default-locale format of the current time, which the
		// last-played text must begin with after its label.
		String day = new SimpleDateFormat().format(new Date()).substring(0, 6);
		played(1, "Star Legend");
		played(2, "Star Racer");
		// Only game2's package gets a launcher activity, so its row starts that activity while
		// game1's row has nothing to resolve and shows the toast instead.
		ResolveInfo launcher = new ResolveInfo();
		launcher.activityInfo = new ActivityInfo();
		launcher.activityInfo.packageName = "com.example.game2";
		launcher.activityInfo.name = "com.example.game2.Main";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.game2"), launcher);

		MyGameActivity games = openFromHub(R.id.myinfo_main_mygame_ll, MyGameActivity.class);
		ListView list = (ListView) games.findViewById(R.id.myinfo_mygame_listview);
		// The game played last, id 2, is row 0.
		assertEquals(2, list.getChildCount());
		View racer = list.getChildAt(0), legend = list.getChildAt(1);
		assertEquals("Star Racer", ((TextView) racer.findViewById(R.id.myinfo_mygame_gamename)).getText().toString());
		assertEquals("Star Legend", ((TextView) legend.findViewById(R.id.myinfo_mygame_gamename)).getText().toString());
		String time = ((TextView) legend.findViewById(R.id.myinfo_mygame_type)).getText().toString();
		assertTrue(time, time.startsWith("最近游戏时间:" + day));

		racer.findViewById(R.id.myinfo_mygame_btn).performClick();
		assertEquals("com.example.game2.Main", shadowOf(games).getNextStartedActivity().getComponent().getClassName());
		legend.findViewById(R.id.myinfo_mygame_btn).performClick();
		assertEquals("无法打开该游戏", ShadowToast.getTextOfLatestToast());
	}

	/** Logged out, the gift bag asks for login first; then the codes (mycard) show, copy, and page on at the end. */
	@Test
	public void myGiftsAfterLoginCopyAndNextPage() throws Exception {
		String name = loginFresh();
		String sid = AppContext.getInstance().getInfo().getSessionid();
		// Card ids 7 to 18 and then 7 again, since card 19 maps back to 7: thirteen claims, enough
		// for a first page of twelve and one more for the next page.
		for (int card = 7; card <= 19; card++) {
			Server.call("api", "getcard", "username", name, "sessionid", sid, "cardid", "" + (card == 19 ? 7 : card));
		}
		// The first element of mycard's data is the entry the list must show in its top row.
		JSONObject newest = Server.call("api", "mycard", "username", name, "sessionid", sid).getJSONArray("data").getJSONObject(0);
		AppContext.getInstance().Logout();

		MyGiftBagActivity gifts = openFromHub(R.id.myinfo_main_mygiftbag_ll, MyGiftBagActivity.class);
		Intent toLogin = shadowOf(gifts).getNextStartedActivityForResult().intent;
		assertEquals(Login_MainActivity.class.getName(), toLogin.getComponent().getClassName());
		// Delivering the result with no data while still logged out makes the screen toast instead
		// of loading; the second delivery, after a real login and with an Intent, loads the codes.
		shadowOf(gifts).receiveResult(toLogin, 100, null);
		assertEquals("未登录", ShadowToast.getTextOfLatestToast());
		login(name, "123456");
		shadowOf(gifts).receiveResult(toLogin, 100, new Intent());

		ListView list = (ListView) gifts.findViewById(R.id.myinfo_mygiftbag_listview);
		Wait.until("the first page", () -> list.getAdapter().getCount() >= 12);
		View first = list.getChildAt(0);
		assertEquals(newest.getString("cardname"), text(gifts, R.id.myinfo_mygift_cardname));
		first.findViewById(R.id.myinfo_mygift_btn).performClick();
		ClipboardManager clip = (ClipboardManager) gifts.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(newest.getString("card"), clip.getText().toString());
		assertEquals("已复制到剪贴板", ShadowToast.getTextOfLatestToast());
		// Selecting row 11, the last of the first twelve, reaches the end and fetches the next
		// page; the wait ends once the thirteenth entry is in and the footer is gone.
		list.setSelection(11);
		Wait.until("the next page", () -> list.getAdapter().getCount() == 13 && list.getFooterViewsCount() == 0);
	}

	/** Logged out, favourites ask for login first; then the collected games (mycollect) show as game rows; saved forum pages open on a tap and go on a long press. */
	@Test
	public void favouriteGamesAfterLoginAndBookmarks() throws Exception {
		String name = loginFresh();
		// Collects games 3 and 5, with type 1, on the server for the new user before the screen
		// opens.
		for (String game : new String[] { "3", "5" }) {
			Server.call("api", "collect", "username", name, "sessionid", AppContext.getInstance().getInfo().getSessionid(),
					"type", "1", "rid", game);
		}
		String page = "http://bbs.app.example/forum.php?mod=viewthread&tid=";
		// Each BBSActivity opened on a thread url and marked adds that url as a bookmark, so
		// thread 2 is saved second.
		for (int tid = 1; tid <= 2; tid++) {
			Robolectric.buildActivity(BBSActivity.class, new Intent().putExtra("url", page + tid)).setup().get()
					.findViewById(R.id.mark).performClick();
		}

		AppContext.getInstance().Logout();
		MyFavoriteActivity favourites = openFromHub(R.id.myinfo_main_myfavorite_ll, MyFavoriteActivity.class);
		Intent toLogin = shadowOf(favourites).getNextStartedActivityForResult().intent;
		login(name, "123456");
		shadowOf(favourites).receiveResult(toLogin, 100, new Intent());
		ListView games = (ListView) favourites.findViewById(R.id.myFaverateGameList);
		Wait.until("the collected games", () -> games.getAdapter().getCount() == 2);
		// Idling the main looper lets the two rows bind before their text is read.
		ShadowLooper.idleMainLooper();
		assertEquals("Dragon Quest Lite", ((TextView) games.getChildAt(0).findViewById(R.id.GameNameTextView)).getText().toString());
		assertEquals("2MB", ((TextView) games.getChildAt(0).findViewById(R.id.GameSizeTextView)).getText().toString());

		ListView marks = (ListView) favourites.findViewById(R.id.myinfo_myfavorite_goods);
		assertEquals(2, marks.getAdapter().getCount());
		assertEquals(page + 2, ((TextView) marks.getChildAt(1).findViewById(R.id.markTitle)).getText().toString());
		marks.getChildAt(1).performClick();
		Intent open = shadowOf(favourites).getNextStartedActivity();
		assertEquals(BBSActivity.class.getName() + " " + page + 2, open.getComponent().getClassName() + " " + open.getStringExtra("url"));
		// A long press on row 0 removes that bookmark, leaving thread 2 as the only row once the
		// looper has run.
		marks.getChildAt(0).performLongClick();
		ShadowLooper.idleMainLooper();
		assertEquals(1, marks.getAdapter().getCount());
		assertEquals(page + 2, ((TextView) marks.getChildAt(0).findViewById(R.id.markTitle)).getText().toString());
	}

	/** A recreated favourites screen keeps one page of its own. */
	@Test
	public void recreatedFavouritesKeepOnePage() throws Exception {
		loginFresh();
		// setup then recreate rebuilds the activity; the content container must hold one child,
		// not a second page added on restore.
		ActivityController<MyFavoriteActivity> c = Robolectric.buildActivity(MyFavoriteActivity.class).setup().recreate();
		assertEquals(1, ((ViewGroup) c.get().findViewById(R.id.myfavorite_content)).getChildCount());
	}
}
