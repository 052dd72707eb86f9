/*
 * Exercises the task detail screen for task 1 against the server. One test checks the loaded
 * fields and reward steps. It then drives the action button through download, pause, continue and
 * the install intent, holding the download thread through the log stream so the pause lands
 * mid-body. Another test checks that a logged-out user is sent away at once. A third marks the
 * game as installed and starts play, then runs TaskService with the game as the top task for a
 * while. It waits for the server to record at least two seconds, reloads the screen and collects
 * the first step's gold.
 */
package com.meltevo.shouyou.task;

import com.meltevo.shouyou.Server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.meltevo.shouyou.GameRowsTest;
import com.meltevo.shouyou.R;
import com.meltevo.shouyou.Wait;
import com.meltevo.shouyou.bean.User;
import com.meltevo.shouyou.service.InstalledAppInfoService;
import com.meltevo.shouyou.service.TaskService;
import com.meltevo.shouyou.util.DownloadManager;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Task detail: the task, its download and install, play through TaskService, and collecting a step's gold. */
@RunWith(RobolectricTestRunner.class)
public class TaskDetailTest {
	/**
	 * This is the package name of task 1's game. The apk is saved under this name, and the play
	 * test registers it as installed.
	 */
	private static final String GAME = "com.example.starlegend";
	private final Application app = RuntimeEnvironment.getApplication();

	/** The detail of task 1, opened with the intent a task row's button builds, once loaded. */
	private ActivityController<TaskDetailActivity> open() {
		// The intent carries tid 1, as a task row's button sets it, and the test waits for a
		// non-empty task name because the detail arrives after setup returns.
		ActivityController<TaskDetailActivity> c = Robolectric.buildActivity(TaskDetailActivity.class,
				new Intent(app, TaskDetailActivity.class).putExtra("tid", 1)).setup();
		Wait.until("the task", () -> text(c.get(), R.id.taskName).length() > 0);
		return c;
	}

	private static String text(TaskDetailActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The status text of reward step i (rows alternate with separators). */
	private static String step(TaskDetailActivity a, int i) {
		ListView rules = (ListView) a.findViewById(R.id.taskRule);
		// Reward rows sit at even positions with separators between them, so step i is at 2*i, and
		// five adapter items are three steps and two separators.
		return ((TextView) rules.getAdapter().getView(2 * i, null, rules).findViewById(R.id.taskStatus)).getText().toString();
	}

	@Test
	public void detailShowsTaskThenDownloadsPausesContinuesAndInstalls() throws Exception {
		TaskListsTest.fresh();
		TaskDetailActivity a = open().get();
		assertEquals("Play Star Legend", text(a, R.id.taskName));
		assertEquals("1M", text(a, R.id.taskSize));
		assertEquals("已试玩:0秒", text(a, R.id.duration));
		assertTrue(shadowOf((WebView) a.findViewById(R.id.taskDetail)).getLastLoadData().data
				.contains("earn gold for your play time"));
		assertEquals(5, ((ListView) a.findViewById(R.id.taskRule)).getAdapter().getCount());
		assertEquals("点击领取", step(a, 0));
		assertEquals("未完成", step(a, 1));

		new File(DownloadManager.downloadDir).mkdirs();
		File apk = new File(DownloadManager.downloadDir + GAME + ".apk");
		// The file is deleted first so that a file left by an earlier run is not resumed.
		apk.delete();
		// Holds the download thread where it logs the ETag, just before it reads the body.
		CountDownLatch reached = new CountDownLatch(1), release = new CountDownLatch(1);
		// Every log line is swallowed, but the first line containing ETAG blocks the logging
		// thread until release is counted down.
		ShadowLog.stream = new PrintStream(OutputStream.nullOutputStream()) {
			@Override
			public void println(String line) {
				if (line.contains("ETAG") && reached.getCount() > 0) {
					reached.countDown();
					try {
						release.await();
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}
			}
		};
		Button btn = (Button) a.findViewById(R.id.btn);
		try {
			btn.performClick();
			Wait.until("the download", () -> reached.getCount() == 0);
			// The second click, made while the download thread is held, pauses the download.
			btn.performClick();
		} finally {
			// Release happens in finally so the held thread cannot stay stuck if a click throws,
			// and the log stream is reset.
			release.countDown();
			ShadowLog.stream = null;
		}
		// A paused download shows 下载 and a percentage on the button.
		Wait.until("the paused download", () -> btn.getText().toString().matches("下载\\d+%"));
		long part = apk.length();
		// The file does not grow over 300 ms, so the pause stopped the writing, and the part lies
		// between 0 and 1 MiB.
		Thread.sleep(300);
		assertEquals(part, apk.length());
		assertTrue(part > 0 && part < 1 << 20);

		// A third click continues the download, and completion starts a view intent on the apk
		// from the application.
		btn.performClick();
		Wait.until("the install", () -> shadowOf(app).peekNextStartedActivity() != null);
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(apk.getAbsolutePath(), install.getData().getPath());
		// The finished file is 1 MiB (1 << 20), matching the "1M" size the screen shows.
		assertEquals(1 << 20, apk.length());
		apk.delete();
	}

	@Test
	public void detailWithoutLoginCloses() {
		// Once logged out, the screen finishes during setup.
		com.meltevo.shouyou.app.AppContext.getInstance().Logout();
		TaskDetailActivity a = Robolectric.buildActivity(TaskDetailActivity.class,
				new Intent(app, TaskDetailActivity.class).putExtra("tid", 1)).setup().get();
		assertTrue(a.isFinishing());
	}

	@Test
	public void installedGamePlaysAndTaskServiceTracksTimeThenStepIsCollected() throws Exception {
		User user = TaskListsTest.fresh();
		ComponentName game = GameRowsTest.installed(GAME);
		try {
			ActivityController<TaskDetailActivity> c = open();
			Button btn = (Button) c.get().findViewById(R.id.btn);
			// With the game installed, the button offers play, and a click launches the game's
			// package and starts TaskService.
			assertEquals("开始玩", btn.getText().toString());
			btn.performClick();
			assertEquals(GAME, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
			Intent start = shadowOf(app).getNextStartedService();
			assertEquals(TaskService.class.getName(), start.getComponent().getClassName());

			// The activity manager reports the game as the top task while TaskService runs. After
			// 2.5 s the top switches back to the detail screen, which ends the play.
			ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
			top.topActivity = game;
			shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(top));
			Robolectric.buildService(TaskService.class, start).create().startCommand(0, 1);
			Thread.sleep(2500);
			top.topActivity = new ComponentName(app, TaskDetailActivity.class);
			// The server must report at least 2 seconds of play for task 1 before the screen is
			// checked.
			Wait.until("the end of play", () -> {
				try {
					return Server.call("api", "taskInfo", "tid", "1", "username", user.getName(),
							"sessionid", user.getSessionid()).getJSONObject("data").getLong("duration") >= 2;
				} catch (Exception e) {
					throw new AssertionError(e);
				}
			});

			// The screen is paused and resumed, then expected to show a nonzero played time.
			c.pause().resume();
			Wait.until("the played time", () -> !"已试玩:0秒".equals(text(c.get(), R.id.duration)));
			ListView rules = (ListView) c.get().findViewById(R.id.taskRule);
			// Clicking the first step row collects its gold, after which the account holds 5.
			rules.getAdapter().getView(0, null, rules).performClick();
			Wait.until("the collected step", () -> "已领取".equals(step(c.get(), 0)));
			assertEquals(5, Server.gold(user));
		} finally {
			// The installed entry is removed so that later tests do not see the game as installed.
			InstalledAppInfoService.installInfos.remove(GAME);
		}
	}
}
