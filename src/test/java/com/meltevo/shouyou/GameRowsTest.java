/*
 * Robolectric tests of the game row download buttons in the home, hot, server, genre, favorite and
 * detail lists, and in the download list item. fresh clears a game's saved row, map entry and apk.
 * row and button scroll to a row and wait for a label. at finds a game's position, and settle
 * waits until a file stops growing. installed registers a launchable package in the shadow package
 * manager and in the installed-apps map. Downloads run off the test thread, so state changes are
 * awaited rather than asserted at once. Tests remove the rows, files and packages they create.
 */
package com.meltevo.shouyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.meltevo.shouyou.app.AppContext;
import com.meltevo.shouyou.bean.GameInfo;
import com.meltevo.shouyou.service.InstalledAppInfoService;
import com.meltevo.shouyou.util.DownloadManager;
import com.meltevo.shouyou.util.GameInfoDao;
import com.meltevo.shouyou.util.StrUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Game rows of the home lists: download, pause, continue, install, open; the saved state across starts. */
@RunWith(RobolectricTestRunner.class)
public class GameRowsTest {

	/**
	 * The current test's application. Its shadow records the activities started from rows, such as
	 * the installer and game launches.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * No download of this game left by earlier tests: no saved row, no file; and the download
	 * folder of this test's storage (the static one was fixed by the first test of the JVM).
	 */
	static File fresh(int gameid, String name) {
		// The saved row is keyed by the game's download url from StrUtils.getUrl.
		new GameInfoDao(AppContext.getInstance()).delete(StrUtils.getUrl(gameid));
		AppContext.downloadGames.remove(gameid);
		DownloadManager.downloadDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/QuanQuanGame/";
		new File(DownloadManager.downloadDir).mkdirs();
		// The apk is named after the game name passed in, inside the reset download folder.
		File apk = new File(DownloadManager.downloadDir + name + ".apk");
		apk.delete();
		return apk;
	}

	static View row(ListView list, int position) {
		// setSelection scrolls the row into view. A ListView keeps children only for shown rows,
		// so the child index is position minus the first visible position. For example, position 3
		// with first visible 1 is child 2.
		list.setSelection(position);
		Wait.until("row " + position, () -> list.getChildAt(position - list.getFirstVisiblePosition()) != null);
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private static Button button(ListView list, int position, String text) {
		// The row is looked up again on each poll and once more for the return, since list
		// children are recycled between calls.
		Wait.until("button " + text, () -> text.equals(((Button) row(list, position).findViewById(R.id.operateButton)).getText().toString()));
		return (Button) row(list, position).findViewById(R.id.operateButton);
	}

	static int at(ListView list, String name) {
		int position = 0;
		// Walks the adapter's items until the name matches, so the name must be in the list.
		while (!name.equals(((GameInfo) list.getAdapter().getItem(position)).getName())) {
			position++;
		}
		return position;
	}

	/**
	 * The file counts as settled when its length stays the same across a 300 ms sleep. This lets a
	 * paused download's last writes land before its size is read.
	 */
	public static void settle(File file) throws InterruptedException {
		long size;
		do {
			size = file.length();
			Thread.sleep(300);
		} while (file.length() != size);
	}

	@Test
	public void rowDownloadsPausesContinuesInstallsAndOpens() throws Exception {
		File apk = fresh(1, "Star Legend");
		MainActivity main = HomeJobsTest.startApp();
		ListView list = HomeJobsTest.homeList(main);
		// The size column shows 1 << 20 bytes as 1MB.
		assertEquals("1MB", ((TextView) row(list, 0).findViewById(R.id.GameSizeTextView)).getText().toString());
		row(list, 0).performClick();
		Intent detail = HomeJobsTest.next(main);
		assertEquals(GiftDetailActivity.class.getName(), detail.getComponent().getClassName());
		// Tapping a home row passes the game id and a request extra of 1 to the detail screen.
		assertEquals(1, detail.getIntExtra("gameid", 0));
		assertEquals(1, detail.getIntExtra("request", 0));

		button(list, 0, "下载").performClick();
		Button pause = button(list, 0, "暂停");
		Wait.until("progress", () -> ((ProgressBar) row(list, 0).findViewById(R.id.downloadProgressBar)).getProgress() > 0);
		pause.performClick();
		button(list, 0, "继续");
		settle(apk);
		long partial = apk.length();
		// A length strictly between 0 and 1,048,576 shows the pause stopped the download partway.
		assertTrue(partial > 0 && partial < 1 << 20);
		assertEquals("已暂停", ((TextView) row(list, 0).findViewById(R.id.progressStateTextView)).getText().toString());

		button(list, 0, "继续").performClick();
		button(list, 0, "安装");
		assertEquals(1 << 20, apk.length());
		GameInfo game = (GameInfo) list.getAdapter().getItem(0);
		assertTrue("continued from " + partial, game.getCompleteSize() > partial);
		// Finishing starts the package installer: ACTION_VIEW on the file's uri with the apk MIME
		// type.
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(apk), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// Tapping 安装 again opens the installer for the same file once more.
		button(list, 0, "安装").performClick();
		assertEquals(Uri.fromFile(apk), shadowOf(app).getNextStartedActivity().getData());

		// Both packages are registered as installed. The adapter is then told to redraw, so the
		// rows re-read that state and show 开始玩.
		ComponentName launcher = installed("com.example.starlegend");
		installed("com.example.starracer");
		try {
			((android.widget.BaseAdapter) list.getAdapter()).notifyDataSetChanged();
			button(list, 0, "开始玩").performClick();
			assertEquals(launcher, shadowOf(app).getNextStartedActivity().getComponent());
			// Each new start rebuilds the recently played row, newest first. Playing Star Legend
			// and then Star Racer lists Star Racer, Star Legend.
			MainActivity again = HomeJobsTest.startApp();
			assertEquals(List.of("Star Legend"), played(again));
			ListView list2 = HomeJobsTest.homeList(again);
			button(list2, at(list2, "Star Racer"), "开始玩").performClick();
			MainActivity third = HomeJobsTest.startApp();
			assertEquals(List.of("Star Racer", "Star Legend"), played(third));
			((ViewGroup) third.findViewById(R.id.likeGameRooter)).getChildAt(0).performClick();
			// The first recently played entry, Star Racer, opens the detail of game 2.
			assertEquals(2, HomeJobsTest.next(third).getIntExtra("gameid", 0));
		} finally {
			// installInfos is static, so both packages are removed whatever the outcome.
			InstalledAppInfoService.installInfos.remove("com.example.starlegend");
			InstalledAppInfoService.installInfos.remove("com.example.starracer");
		}
	}

	/** The names under the home header's recently played. */
	private static List<String> played(MainActivity main) {
		ViewGroup row = (ViewGroup) main.findViewById(R.id.likeGameRooter);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < row.getChildCount(); i++) {
			names.add(((TextView) row.getChildAt(i).findViewById(R.id.GameNameTextView)).getText().toString());
		}
		return names;
	}

	/** Installs a package with a launcher activity, as the installed-apps service then reports it. */
	public static ComponentName installed(String pkg) {
		ComponentName launcher = new ComponentName(pkg, pkg + ".Main");
		org.robolectric.shadows.ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.addActivityIfNotPresent(launcher);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(launcher, filter);
		InstalledAppInfoService.installInfos.put(pkg, "1.0");
		return launcher;
	}

	@Test
	public void pausedDownloadsAreSavedOnExitAndContinueAtTheNextStart() throws Exception {
		// Two downloads run at once, and only Dragon Quest Lite's file is measured.
		File apk = fresh(3, "Dragon Quest Lite");
		fresh(5, "City Builder");
		MainActivity main = HomeJobsTest.startApp();
		ListView list = HomeJobsTest.homeList(main);
		int d = at(list, "Dragon Quest Lite"), c = at(list, "City Builder");
		button(list, d, "下载").performClick();
		button(list, c, "下载").performClick();
		GameInfo dragon = (GameInfo) list.getAdapter().getItem(d), city = (GameInfo) list.getAdapter().getItem(c);
		// Both total sizes must be known before pausing, so the reload below can check them.
		Wait.until("progress " + dragon.getState() + city.getState(), () -> dragon.getSize() > 0 && city.getSize() > 0);
		button(list, d, "暂停").performClick();
		button(list, c, "暂停").performClick();
		settle(apk);
		long partial = apk.length();
		// The first back press does not exit. The second ends the app through System.exit, which
		// Exit.expect turns into an exception. Per the test name, exiting saves the paused
		// downloads.
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		Exit.expect(() -> main.onKeyDown(KeyEvent.KEYCODE_BACK, back));

		// Clearing the map and running the application's onCreate again reloads the downloads from
		// the saved store, as a new start would.
		AppContext.downloadGames.clear();
		((AppContext) app).onCreate();
		GameInfo saved = AppContext.downloadGames.get(3);
		assertEquals(GameInfo.GAME_STATE_PAUSE, saved.getState());
		// Saved sizes are the full sizes: 2 << 20 = 2,097,152 bytes for game 3 and 1 << 20 =
		// 1,048,576 for game 5.
		assertEquals(2 << 20, saved.getSize());
		assertEquals(1 << 20, AppContext.downloadGames.get(5).getSize());
		MainActivity again = HomeJobsTest.startApp();
		ListView list2 = HomeJobsTest.homeList(again);
		d = at(list2, "Dragon Quest Lite");
		// The reloaded row shows the paused state and continues to a complete 2,097,152-byte file.
		assertEquals("已暂停", ((TextView) row(list2, d).findViewById(R.id.progressStateTextView)).getText().toString());
		button(list2, d, "继续").performClick();
		button(list2, d, "安装");
		assertEquals(2 << 20, apk.length());
		assertTrue("continued from " + partial, ((GameInfo) list2.getAdapter().getItem(d)).getCompleteSize() > partial);
	}

	/** Download, pause and row tap in a list, then no trace of that download. */
	private static void startPauseAndOpen(android.app.Activity screen, ListView list, String name, int gameid) {
		// Lists fill asynchronously, so at must not run on an empty adapter.
		Wait.until(name + " in the list", () -> list.getCount() > 0);
		int at = at(list, name);
		row(list, at).performClick();
		Intent detail = HomeJobsTest.next(screen);
		assertEquals(GiftDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(gameid, detail.getIntExtra("gameid", 0));
		button(list, at, "下载").performClick();
		button(list, at, "暂停").performClick();
		button(list, at, "继续");
		// The pause must already be in the saved store, not only in memory.
		assertEquals(GameInfo.GAME_STATE_PAUSE, new GameInfoDao(AppContext.getInstance()).getdownloadGames().get(gameid).getState());
		// Clears the paused row and file, so the same game starts at 下载 in the next list.
		fresh(gameid, name);
	}

	@Test
	public void rowsOfHotGenreServerAndFavoriteListsWorkTheSame() throws Exception {
		fresh(3, "Dragon Quest Lite");
		fresh(1, "Star Legend");
		fresh(14, "Empire War");
		MainActivity main = HomeJobsTest.startApp();
		HomeJobsTest.homeList(main);
		// textView2 brings up the hot game list that is used next.
		main.findViewById(R.id.textView2).performClick();
		startPauseAndOpen(main, (ListView) main.findViewById(R.id.hotgameListView), "Dragon Quest Lite", 3);

		android.widget.TabHost tabs = (android.widget.TabHost) main.findViewById(android.R.id.tabhost);
		// Tab 3 holds the server list and tab 2 the genre grid. The waits cover the tab content
		// appearing.
		tabs.getTabWidget().getChildAt(3).performClick();
		Wait.until("the server tab", () -> main.findViewById(R.id.serverListView) != null);
		startPauseAndOpen(main, (ListView) main.findViewById(R.id.serverListView), "Star Legend", 1);

		tabs.getTabWidget().getChildAt(2).performClick();
		Wait.until("the genres", () -> main.findViewById(R.id.GameCategoryGridView) != null
				&& ((android.widget.GridView) main.findViewById(R.id.GameCategoryGridView)).getCount() > 0);
		// The first genre starts a genre list screen, which is built from that intent.
		shadowOf((android.widget.GridView) main.findViewById(R.id.GameCategoryGridView)).performItemClick(0);
		GameDetailListActivity genre = org.robolectric.Robolectric.buildActivity(GameDetailListActivity.class,
				HomeJobsTest.next(main)).setup().get();
		startPauseAndOpen(genre, (ListView) genre.findViewById(R.id.gameListView), "Star Legend", 1);

		String session = Server.login("tester", "123456").getSessionid();
		// Collects game 14 through the server directly, as type 1, so it shows in the favorite
		// list.
		Server.call("api", "collect", "username", "tester", "sessionid", session, "rid", "14", "type", "1");
		main.getSupportActionBar().getCustomView().findViewById(R.id.myinfo).performClick();
		android.app.Activity hub = org.robolectric.Robolectric.buildActivity(
				com.meltevo.quanquan.myinfo.MyInfoActivity.class, HomeJobsTest.next(main)).setup().get();
		hub.findViewById(R.id.myinfo_main_myfavorite_ll).performClick();
		android.app.Activity favorites = org.robolectric.Robolectric.buildActivity(
				com.meltevo.quanquan.myinfo.MyFavoriteActivity.class, HomeJobsTest.next(hub)).setup().get();
		startPauseAndOpen(favorites, (ListView) favorites.findViewById(R.id.myFaverateGameList), "Empire War", 14);
		AppContext.getInstance().Logout();
	}

	/** A Casual genre download that ends after the genre changed away and back forgets its own saved row only. */
	@Test
	public void aGenreDownloadEndingAfterTheGenreChangedDropsItsOwnSavedRow() throws Exception {
		File apk = fresh(9, "Fruit Match");
		fresh(10, "Ninja Run");
		// The genre screen gets parallel name and id lists plus the current genre, Casual with id
		// 5.
		GameDetailListActivity genre = org.robolectric.Robolectric.buildActivity(GameDetailListActivity.class, new Intent()
				.putStringArrayListExtra("types", new ArrayList<String>(List.of("RPG", "Puzzle", "Racing", "Strategy", "Casual")))
				.putIntegerArrayListExtra("ids", new ArrayList<Integer>(List.of(1, 2, 3, 4, 5)))
				.putExtra("currentType", "Casual").putExtra("currentId", 5)).setup().get();
		ListView list = (ListView) genre.findViewById(R.id.gameListView);
		ViewGroup strip = (ViewGroup) genre.findViewById(R.id.gameCategoryRoot);
		// Casual holds three games, and the strip shows one entry per genre, five in all.
		Wait.until("Casual games", () -> list.getCount() == 3 && strip.getChildCount() == 5);
		assertEquals("Ninja Run", first(list));
		button(list, 0, "下载").performClick();
		button(list, 0, "暂停").performClick();
		button(list, 0, "继续");
		// Child 1 of the strip is Puzzle. Switching genres swaps the list's data while Ninja Run
		// stays paused.
		strip.getChildAt(1).findViewById(R.id.gameType).performClick();
		Wait.until("Puzzle games", () -> "Fruit Match".equals(first(list)));
		// Fruit Match is started in Puzzle and left running.
		button(list, 0, "下载").performClick();
		button(list, 0, "暂停");
		// Child 4 returns to Casual while Fruit Match finishes, which starts its installer.
		strip.getChildAt(4).findViewById(R.id.gameType).performClick();
		Wait.until("Casual games again", () -> "Ninja Run".equals(first(list)));
		Wait.until("the installer", () -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals(Uri.fromFile(apk), shadowOf(app).getNextStartedActivity().getData());
		android.util.SparseArray<GameInfo> saved = new GameInfoDao(AppContext.getInstance()).getdownloadGames();
		// Finishing removes only Fruit Match's saved row (id 9). Ninja Run's paused row (id 10)
		// stays, even though the list now shows other games at those positions.
		assertEquals(null, saved.get(9));
		assertEquals(GameInfo.GAME_STATE_PAUSE, saved.get(10).getState());
		fresh(9, "Fruit Match");
		fresh(10, "Ninja Run");
	}

	/** The first game of the list's data (the list itself learns of a change only when told). */
	private static String first(ListView list) {
		GameInfo game = (GameInfo) list.getAdapter().getItem(0);
		// A null item gives null, so the waits can poll before the data arrives.
		return game == null ? null : game.getName();
	}

	static GameInfo game(int gameid, String name, int state) {
		GameInfo game = new GameInfo();
		// The package is com.example plus the lower-cased name without spaces, so Star Racer gives
		// com.example.starracer, the package installed registers. The url matches the key fresh
		// deletes.
		game.setData(gameid, name, "com.example." + name.toLowerCase().replace(" ", ""), 1, "", 0, "", "1.0", 4f,
				StrUtils.getUrl(gameid), "", state);
		return game;
	}

	/** A list alone on a screen, over these games, with the adapter the function makes. */
	private static ListView onScreen(boolean header,
			java.util.function.BiFunction<ListView, android.util.SparseArray<GameInfo>, android.widget.ListAdapter> adapter,
			GameInfo... games) {
		android.app.Activity screen = org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get();
		ListView list = new ListView(screen);
		if (header) {
			// With a header, the first game sits at list position 1 and the second at position 2.
			list.addHeaderView(new View(screen));
		}
		android.util.SparseArray<GameInfo> data = new android.util.SparseArray<GameInfo>();
		for (GameInfo game : games) {
			// Keys run 0, 1, … in argument order.
			data.append(data.size(), game);
		}
		list.setAdapter(adapter.apply(list, data));
		screen.setContentView(list);
		return list;
	}

	/** Rows of GameDetailListAdapter (one row per game) and of GameListAdapter_a_0 (under a header). */
	@Test
	public void detailAndHeaderedRowsFollowTheirOwnDownload() throws Exception {
		// GameDetailListAdapter rows must go through the whole cycle of download, pause, continue
		// and install, ending with a complete file.
		File apk = fresh(1, "Star Legend");
		ListView detail = onScreen(false, (l, data) -> new com.meltevo.shouyou.view.GameDetailListAdapter(l.getContext(), l, data),
				game(1, "Star Legend", 0));
		button(detail, 0, "下载").performClick();
		Button pause = button(detail, 0, "暂停");
		Wait.until("progress", () -> ((ProgressBar) row(detail, 0).findViewById(R.id.downloadProgressBar)).getProgress() > 0);
		pause.performClick();
		button(detail, 0, "继续");
		settle(apk);
		assertTrue(apk.length() < 1 << 20);
		button(detail, 0, "继续").performClick();
		button(detail, 0, "安装");
		assertEquals(1 << 20, apk.length());

		apk = fresh(5, "City Builder");
		GameInfo city = game(5, "City Builder", 0);
		// Row 2 is City Builder, because the header takes position 0 and Star Legend position 1.
		ListView headered = onScreen(true, (l, data) -> new com.meltevo.shouyou.view.GameListAdapter_a_0(l.getContext(), l, data),
				game(1, "Star Legend", 0), city);
		button(headered, 2, "下载").performClick();
		// Waits on city's own state, so the pause hits a running download.
		Wait.until("downloading", () -> city.getState() == GameInfo.GAME_STATE_DOWNING);
		button(headered, 2, "暂停").performClick();
		button(headered, 2, "继续");
		settle(apk);
		button(headered, 2, "继续").performClick();
		button(headered, 2, "安装");
		assertEquals(1 << 20, apk.length());
		// Drops game 5 from the shared static map of downloads.
		AppContext.downloadGames.remove(5);
	}

	/** The download list item pauses a running download and starts an installed game. */
	@Test
	public void downloadListItemPausesAndStartsTheInstalledGame() {
		android.app.Activity screen = org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get();
		com.meltevo.shouyou.view.CYScrollItem item = new com.meltevo.shouyou.view.CYScrollItem(screen);
		// These are the ids the item looks its parts up by, and plain views carrying them are
		// added in the same order.
		int[] ids = { R.id.DownView, R.id.PREDownView, R.id.operateButton, R.id.downloadProgressBar, R.id.progressTextView,
				R.id.progressStateTextView };
		View[] views = { new android.widget.LinearLayout(screen), new android.widget.LinearLayout(screen), new Button(screen),
				new ProgressBar(screen), new TextView(screen), new TextView(screen) };
		for (int i = 0; i < ids.length; i++) {
			views[i].setId(ids[i]);
			item.addView(views[i]);
		}
		GameInfo racer = game(2, "Star Racer", GameInfo.GAME_STATE_DOWNING);
		item.setData(racer);
		// Tapping the button of a downloading game pauses it. Idling the main looper runs the
		// queued label updates.
		views[2].performClick();
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		assertEquals("继续", ((Button) views[2]).getText().toString());
		assertEquals("已暂停", ((TextView) views[5]).getText().toString());

		ComponentName launcher = installed("com.example.starracer");
		try {
			// Once the game is installed, the same button launches it through the registered
			// launcher.
			racer.setState(GameInfo.GAME_STATE_INSTALLED);
			item.setData(racer);
			views[2].performClick();
			assertEquals(launcher, shadowOf(app).getNextStartedActivity().getComponent());
		} finally {
			InstalledAppInfoService.installInfos.remove("com.example.starracer");
			// The finally block also removes the game's saved play entry along with its
			// installed-package record.
			new GameInfoDao(AppContext.getInstance()).deleteplayList("com.example.starracer");
		}
	}
}
