/*
 * Tests the home tab as the launcher reaches it. startApp runs StartActivity with a launcher
 * intent, waits for the activity it starts and builds MainActivity from that very intent. homeList
 * waits until the home list has rows. next returns an empty Intent when nothing was started.
 * offline runs one step while the connectivity shadow reports no network. Launch, ServerTabTest
 * and StartTest reuse these helpers.
 */
package com.meltevo.shouyou;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;

import com.meltevo.quanquan.myinfo.Login_MainActivity;
import com.meltevo.quanquan.shop.ShopActivity;
import com.meltevo.quanquan.sign.Sign_MainActivity;
import com.meltevo.shouyou.app.AppContext;
import com.meltevo.shouyou.bean.GameInfo;
import com.meltevo.shouyou.service.InstalledAppInfoService;
import com.meltevo.shouyou.task.TaskAllActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The home tab as the launcher reaches it: StartActivity, then MainActivity with its first tab. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

	/** Starts the program as the launcher does and opens the screen StartActivity starts. */
	static MainActivity startApp() {
		// Action MAIN with the launcher category is what a home screen sends, so StartActivity
		// gets the same start it gets on a device.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Activity splash = Robolectric.buildActivity(StartActivity.class, launcher).setup().get();
		// peek leaves the intent queued; the get below takes it, and MainActivity is built from
		// that started intent.
		Wait.until("the main screen", () -> shadowOf(splash).peekNextStartedActivity() != null);
		return Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
	}

	static ListView homeList(MainActivity main) {
		ListView list = (ListView) main.findViewById(R.id.gameListView);
		// A count above 0 marks the first load as done, so callers can read items directly.
		Wait.until("the home list", () -> list.getCount() > 0);
		return list;
	}

	static Intent next(Activity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return intent == null ? new Intent() : intent;
	}

	/** Takes a step with no network, lets the app answer it, then gives the network back. */
	static void offline(Runnable step) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		try {
			step.run();
			// Advances the main looper by one second, so the app handles the missing network, such
			// as a failed page load, while still offline. The finally restores the saved network
			// even if the step throws.
			shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		} finally {
			shadowOf(cm).setActiveNetworkInfo(online);
		}
	}

	@Test
	public void homeTabLoadsBannersAndRecommendedGamesInstalledFirst() {
		// Marks the Ocean Kingdom package as installed in the service's static map so the
		// recommended list puts it first. The finally removes the entry so other tests see the map
		// unchanged.
		InstalledAppInfoService.installInfos.put("com.example.oceankingdom", "1.0");
		try {
			MainActivity main = startApp();
			ListView list = homeList(main);
			assertEquals(View.GONE, main.findViewById(R.id.loadingPage).getVisibility());
			assertEquals(View.GONE, main.findViewById(R.id.network_error_page).getVisibility());
			assertEquals(5, list.getCount());
			// Five games, with the installed Ocean Kingdom ahead of Star Legend.
			assertEquals("Ocean Kingdom", ((GameInfo) list.getAdapter().getItem(0)).getName());
			assertEquals("Star Legend", ((GameInfo) list.getAdapter().getItem(1)).getName());
		} finally {
			InstalledAppInfoService.installInfos.remove("com.example.oceankingdom");
		}
	}

	@Test
	public void offlineShowsTheErrorPageWhoseRetryLoads() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo online = cm.getActiveNetworkInfo();
		// Offline before the start: the loading page hides and the error page shows in its place.
		// The network is restored before the retry click, which then loads the list.
		shadowOf(cm).setActiveNetworkInfo(null);
		MainActivity main = startApp();
		View error = main.findViewById(R.id.network_error_page);
		Wait.until("the error page", () -> main.findViewById(R.id.loadingPage).getVisibility() == View.GONE);
		assertEquals(View.VISIBLE, error.getVisibility());
		shadowOf(cm).setActiveNetworkInfo(online);
		main.findViewById(R.id.retryBtn).performClick();
		homeList(main);
		assertEquals(View.GONE, error.getVisibility());
	}

	@Test
	public void failedReplyToastsAndRetryLoads() throws Exception {
		// Server.unreachable sets the https proxy port to 1 only while the start runs, so the
		// request fails with a network present. The app answers with a toast and the error page.
		MainActivity main = Server.unreachable(() -> {
			MainActivity started = startApp();
			Wait.until("the toast", () -> "您的网络状况似乎不佳".equals(toastText()));
			return started;
		});
		View error = main.findViewById(R.id.network_error_page);
		assertEquals(View.VISIBLE, error.getVisibility());
		main.findViewById(R.id.retryBtn).performClick();
		homeList(main);
		assertEquals(View.GONE, error.getVisibility());
	}

	/**
	 * Reads the text from the toast's own view via R.id.message. It returns null while no toast or
	 * view exists, so the wait can poll without throwing.
	 */
	private static String toastText() {
		android.widget.Toast toast = ShadowToast.getLatestToast();
		if (toast == null || toast.getView() == null) {
			return null;
		}
		return String.valueOf(((android.widget.TextView) toast.getView().findViewById(R.id.message)).getText());
	}

	@Test
	public void hotPageLoadsFirstPageThenNextAtTheEnd() {
		MainActivity main = startApp();
		homeList(main);
		// textView2 opens the hot page, which has its own list.
		main.findViewById(R.id.textView2).performClick();
		ListView hot = (ListView) main.findViewById(R.id.hotgameListView);
		Wait.until("hot page 1", () -> hot.getCount() == 12);
		assertEquals("Dragon Quest Lite", ((GameInfo) hot.getAdapter().getItem(0)).getName());
		offline(() -> hot.setSelection(11)); // page 2 fails
		// Selecting row 11, the last row of page 1, asks for page 2. After the failed offline try,
		// a second selection must still load it: 12 + 2 = 14 rows.
		hot.setSelection(11);
		Wait.until("hot page 2", () -> hot.getCount() == 14);
		assertEquals("Word Master", ((GameInfo) hot.getAdapter().getItem(13)).getName());
	}

	@Test
	public void bannersOpenTheForumOrTheGame() {
		MainActivity main = startApp();
		homeList(main);
		// img1 opens the page of game 3 and img2 the forum at a fixed thread address.
		main.findViewById(R.id.img1).performClick();
		Intent game = next(main);
		assertEquals(GiftDetailActivity.class.getName(), game.getComponent().getClassName());
		assertEquals(3, game.getIntExtra("gameid", 0));
		assertEquals("Dragon Quest Lite", game.getStringExtra("name"));
		main.findViewById(R.id.img2).performClick();
		Intent forum = next(main);
		assertEquals(BBSActivity.class.getName(), forum.getComponent().getClassName());
		assertEquals("http://bbs.forum.example/forum.php?mod=viewthread&tid=100", forum.getStringExtra("url"));
	}

	@Test
	public void headerButtonsAskForLoginThenOpenTheirScreens() {
		AppContext.getInstance().Logout();
		MainActivity main = startApp();
		// The four buttons are checked in pairs by index. While logged out, all but the task
		// button start the login screen; after Server.login each opens its own screen.
		int[] ids = { R.id.signbtn, R.id.taskBtn, R.id.jifenBtn, R.id.marktBtn };
		Class<?>[] loggedOut = { Login_MainActivity.class, TaskAllActivity.class, Login_MainActivity.class,
				Login_MainActivity.class };
		Class<?>[] loggedIn = { Sign_MainActivity.class, TaskAllActivity.class, NewGameWebViewActivity.class,
				ShopActivity.class };
		for (int i = 0; i < ids.length; i++) {
			main.findViewById(ids[i]).performClick();
			assertEquals(loggedOut[i].getName(), next(main).getComponent().getClassName());
		}
		Server.login("tester", "123456");
		for (int i = 0; i < ids.length; i++) {
			main.findViewById(ids[i]).performClick();
			assertEquals(loggedIn[i].getName(), next(main).getComponent().getClassName());
		}
		// Logs out so the tester account does not carry into later tests.
		AppContext.getInstance().Logout();
	}
}
