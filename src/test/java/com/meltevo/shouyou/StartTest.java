/*
 * Covers program start and MainActivity's exits. StartActivity must start InstalledAppInfoService,
 * open MainActivity and finish, and MainActivity must show 5 tabs named from R.array.tabNames.
 * updateDialog runs a second ApiServer process reporting version 4.1 on a free port, so
 * StartActivity offers an update. After each test, stopNewerServer ends that process and restores
 * the proxy port. Other tests cover the action bar buttons, the menu popup, the double back exit,
 * auto-login at application start and the auto-login broadcast.
 */
package com.meltevo.shouyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TabWidget;
import android.widget.TextView;

import com.meltevo.quanquan.myinfo.MyInfoActivity;
import com.meltevo.shouyou.app.AppContext;
import com.meltevo.shouyou.bean.GameInfo;
import com.meltevo.shouyou.bean.Users;
import com.meltevo.shouyou.service.InstalledAppInfoService;
import com.meltevo.shouyou.util.GameInfoDao;

import java.io.File;
import java.net.ServerSocket;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	/**
	 * Set only by updateDialog; a null value tells stopNewerServer that the test started no
	 * process.
	 */
	private Process newerServer;
	/**
	 * The proxy port from before updateDialog changed it.
	 */
	private String proxyPort;

	@After
	public void stopNewerServer() {
		if (newerServer != null) {
			newerServer.destroy();
			System.setProperty("https.proxyPort", proxyPort);
		}
	}

	@Test
	public void splashChecksVersionScansAppsAndOpensMainScreen() {
		Activity splash = Robolectric.buildActivity(StartActivity.class).setup().get();
		Wait.until("the main screen", () -> shadowOf(splash).peekNextStartedActivity() != null);
		Application app = RuntimeEnvironment.getApplication();
		assertEquals(InstalledAppInfoService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		TabWidget tabs = (TabWidget) main.findViewById(android.R.id.tabs);
		String[] names = main.getResources().getStringArray(R.array.tabNames);
		assertEquals(5, tabs.getTabCount());
		for (int i = 0; i < 5; i++) {
			assertEquals(names[i], ((TextView) tabs.getChildTabViewAt(i).findViewById(R.id.textview)).getText());
		}
		assertNotNull(main.findViewById(R.id.gameListView));
		assertNotNull(main.getSupportActionBar().getCustomView().findViewById(R.id.search));
	}

	private AlertDialog updateDialog() throws Exception {
		int port;
		// Binding port 0 lets the system pick a free port. The socket closes again so the child
		// process can take it.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		newerServer = new ProcessBuilder("java", "-Dstub.version=4.1", "-cp", System.getProperty("stub.server.classes"),
				"ApiServer", String.valueOf(port), "stubs/server/data", System.getProperty("javax.net.ssl.trustStore"))
				.redirectErrorStream(true).start();
		// Blocks until the process writes its first byte (error output merged in), so the app
		// sends nothing before the process has started.
		newerServer.getInputStream().read();
		proxyPort = System.getProperty("https.proxyPort");
		// Points https at port + 1 for the rest of the test.
		System.setProperty("https.proxyPort", String.valueOf(port + 1));
		Robolectric.buildActivity(StartActivity.class).setup();
		Wait.until("the update dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void newerVersionDownloadsAndDropsAPackageThatIsNotThisApp() throws Exception {
		AlertDialog ask = updateDialog();
		// The download target. The wait below expects the file to be gone after the package check,
		// with no activity started.
		File apk = new File(android.os.Environment.getExternalStorageDirectory(), "QuanQuanGame/quanquan.apk");
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Wait.until("the download", () -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
				&& ((ProgressDialog) ShadowDialog.getLatestDialog()).getProgress() > 0);
		assertEquals(146, ((ProgressDialog) ShadowDialog.getLatestDialog()).getMax());
		Wait.until("the check of the package", () -> !apk.exists());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void declinedUpdateEndsTheApp() throws Exception {
		AlertDialog ask = updateDialog();
		Exit.expect(() -> {
			ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			// Idling the main looper inside the step lets work posted by the click run before
			// Exit.expect checks the outcome.
			shadowOf(android.os.Looper.getMainLooper()).idle();
		});
	}

	@Test
	public void actionBarButtonsAndFifthTabOpenTheirScreens() {
		MainActivity main = HomeJobsTest.startApp();
		android.view.View bar = main.getSupportActionBar().getCustomView();
		bar.findViewById(R.id.downloadList).performClick();
		assertEquals(DownloadListActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		bar.findViewById(R.id.myinfo).performClick();
		assertEquals(MyInfoActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		bar.findViewById(R.id.search).performClick();
		assertEquals(SearchActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		((TabWidget) main.findViewById(android.R.id.tabs)).getChildTabViewAt(4).performClick();
		assertEquals(MyInfoActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void menuPopupExitsAndBackTwiceSavesDownloadsThenExits() {
		MainActivity main = HomeJobsTest.startApp();
		// Called directly to show the popup, whose myinfo_menu_btn ends the app.
		main.onMenuOpened(0, null);
		android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		Exit.expect(() -> popup.getContentView().findViewById(R.id.myinfo_menu_btn).performClick());

		main = HomeJobsTest.startApp();
		GameInfo paused = new GameInfo();
		paused.setData(7, "Saved Game", "com.example.saved", 1000, "", 1, "", "1", 4f, "http://down.game-portal.example/apk/7.apk", "", GameInfo.GAME_STATE_PAUSE);
		// A paused download of game 7 is saved with no progress, then its in-memory copy reaches
		// 400 of 1000. The second back press must write that progress before exiting, which the
		// read below checks.
		paused.setSize(1000);
		new GameInfoDao(main).saveGameInfo(paused);
		paused.setCompleteSize(400);
		AppContext.downloadGames.put(7, paused);
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The first back press only shows a toast; the second exits.
		assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
		final MainActivity shown = main;
		Exit.expect(() -> shown.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		GameInfoDao dao = new GameInfoDao(main);
		assertEquals(400, dao.getdownloadGames().get(7).getCompleteSize());
		// Removes the row and the map entry so later tests start without this download.
		dao.delete(paused.getDownurl());
		AppContext.downloadGames.remove(7);
		assertTrue(main.isFinishing());
	}

	@Test
	public void applicationStartLogsInTheLastSavedUser() {
		AppContext app = (AppContext) RuntimeEnvironment.getApplication();
		app.Logout();
		new Users(app).addUser("tester", "123456");
		// tester is stored as a saved user, and onCreate is run again so the application logs that
		// user in in the background.
		app.onCreate();
		Wait.until("the auto-login", () -> app.getInfo() != null);
		assertEquals("tester", app.getInfo().getName());
		assertTrue(app.isLogined());
	}

	@Test
	public void autoLoginRequestIsAnsweredForOtherAppsOnly() {
		AppContext app = (AppContext) RuntimeEnvironment.getApplication();
		app.Logout();
		HomeJobsTest.startApp();
		// Started while logged out, the app has sent no response broadcast.
		assertFalse(responded());

		app.setInfo(new com.meltevo.shouyou.bean.User("tester", "s1"));
		app.setToLogined();
		// A request while logged in is answered with the login flag, name and session id. The last
		// answer is the one read.
		app.sendBroadcast(new Intent("com.shuyou.lib.auto_login_request"));
		Wait.until("the answer", this::responded);
		Intent answer = answers().get(answers().size() - 1);
		assertTrue(answer.getBooleanExtra("islogined", false));
		assertEquals("tester", answer.getStringExtra("username"));
		assertEquals("s1", answer.getStringExtra("sessionid"));
	}

	private List<Intent> answers() {
		List<Intent> all = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// Keeps only broadcasts with the response action.
		all.removeIf(i -> !"com.shuyou.lib.auto_login_response".equals(i.getAction()));
		return all;
	}

	private boolean responded() {
		return !answers().isEmpty();
	}
}
