/*
 * Calls the app's request layer and download manager directly and checks what reaches a
 * main-looper Handler. Each handled message is copied into messages, and whats and first read that
 * record, so tests wait on a message code instead of a delay. reply moves the app onto a local
 * HttpServer for answers the regular server never gives. It points the http proxy port there and
 * drops https from the api base url, and stopOtherServer undoes both after each test. The download
 * tests cover a server that ignores Range, a failing server, and a pause followed by resume.
 */
package com.meltevo.shouyou.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.meltevo.shouyou.GameRowsTest;
import com.meltevo.shouyou.Server;
import com.meltevo.shouyou.Wait;
import com.meltevo.shouyou.app.AppContext;
import com.meltevo.shouyou.bean.GameInfo;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The request layer against the server stand-in (run.sh starts it; the proxy settings point the app's hosts at it). */
@RunWith(RobolectricTestRunner.class)
public class RequestLayerTest {

	private final List<Message> messages = new ArrayList<Message>();
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// A copy is kept because the looper recycles a message once it is handled, which
			// clears its fields.
			Message copy = new Message();
			copy.copyFrom(msg);
			messages.add(copy);
		}
	};

	private HttpServer other;
	private String proxyPort;
	/**
	 * These fields are volatile because the server's handler thread reads code and body while the
	 * test thread sets them.
	 */
	private volatile int code;
	private volatile byte[] body;

	/**
	 * From now on every request of the app gets this answer (whatever its Range), for replies the stand-in never gives;
	 * this plain server takes the api calls over http.
	 */
	private void reply(int status, byte[] content) throws Exception {
		code = status;
		body = content;
		if (other == null) {
			// Port 0 lets the system choose a free port. The server is made once per test, and
			// later calls only change code and body.
			other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			other.createContext("/", ex -> {
				ex.sendResponseHeaders(code, body.length);
				ex.getResponseBody().write(body);
				ex.close();
			});
			other.start();
			// The previous proxy port is kept for stopOtherServer to restore.
			proxyPort = System.getProperty("http.proxyPort");
			System.setProperty("http.proxyPort", String.valueOf(other.getAddress().getPort()));
			// Dropping https sends the api calls over the http proxy to this server.
			Constant.httpUrl = Constant.httpUrl.replace("https:", "http:");
		}
	}

	@After
	public void stopOtherServer() {
		if (other != null) {
			other.stop(0);
			System.setProperty("http.proxyPort", proxyPort);
			Constant.httpUrl = Constant.httpUrl.replace("http:", "https:");
		}
	}

	private List<Integer> whats() {
		List<Integer> whats = new ArrayList<Integer>();
		for (Message m : messages) {
			whats.add(m.what);
		}
		return whats;
	}

	/**
	 * Returns the earliest handled message with that code, or null while none has arrived.
	 */
	private Message first(int what) {
		for (Message m : messages) {
			if (m.what == what) {
				return m;
			}
		}
		return null;
	}

	@Test
	public void loginWithRegisteredUserAndRefusesWrongPassword() throws Exception {
		Server.login("tester", "123456");
		assertEquals("tester", AppContext.getInstance().getInfo().getName());
		assertTrue(AppContext.getInstance().isLogined());

		// A wrong password is answered with state 0 and a non-empty message.
		JSONObject reply = Server.call("api", "login", "username", "tester", "password", Common.MD5("wrong"));
		assertEquals(0, reply.getInt("state"));
		assertFalse(reply.getString("msg").isEmpty());
	}

	@SuppressWarnings("unchecked")
	@Test
	public void homePageDataComesAsBannersThenGames() {
		HttpUtils.getInstance().getIndexPageData(handler);
		Wait.until("home page data", () -> first(5) != null);
		// Home data arrives as codes 1, 2, 4 and 5 in that order, where 2 carries the banner array
		// and 4 the games.
		assertEquals(List.of(1, 2, 4, 5), whats());
		String[] banners = (String[]) first(2).obj;
		assertNotNull(banners[0]);
		assertNotNull(banners[5]);
		List<GameInfo> games = (List<GameInfo>) first(4).obj;
		assertFalse(games.isEmpty());
		GameInfo game = games.get(0);
		// Each game's download url is rebuilt from its id, and the same object is kept in
		// AppContext.allGames under that id.
		assertEquals(StrUtils.getUrl(game.getGameid()), game.getDownurl());
		assertTrue(AppContext.allGames.get(game.getGameid()) == game);
	}

	@SuppressWarnings("unchecked")
	@Test
	public void genreListSortsByHotness() {
		HttpUtils.getInstance().getGameDetailData(handler, 1, 1, 1);
		// Code 3 is awaited, while code 2 carries the list with both arg1 and arg2 set to 1.
		Wait.until("genre games", () -> first(3) != null);
		Message list = first(2);
		assertEquals(1, list.arg1);
		assertEquals(1, list.arg2);
		List<GameInfo> games = (List<GameInfo>) list.obj;
		assertTrue(games.size() > 1);
		for (int i = 1; i < games.size(); i++) {
			// Each game has at least as many downloads as the next, so the list is descending by
			// downno.
			assertTrue(games.get(i - 1).getDownno() >= games.get(i).getDownno());
		}
	}

	@Test
	public void repliesOfOtherShapesStillReachTheHandler() throws Exception {
		String banner = "{\"pic\":\"p\",\"title\":\"t\",\"url\":\"3\"}";
		// Only three banners come back, yet the last slot of the banner array still holds a banner
		// url, "3".
		reply(200, ("{\"state\":1,\"msg\":\"\",\"data\":{\"indexRecommend\":[" + banner + "," + banner + "," + banner
				+ "],\"indexgamelist\":[]}}").getBytes());
		HttpUtils.getInstance().getIndexPageData(handler);
		Wait.until("home page data of three banners", () -> first(5) != null);
		assertEquals("3", ((String[]) first(2).obj)[5]);

		reply(200, "[]".getBytes());
		HttpUtils.getInstance().getFindGamePage(handler);
		// A top-level array where an object is expected yields code -2.
		Wait.until("-2 for genres that are no object", () -> first(-2) != null);

		reply(200, "{\"state\":0,\"msg\":\"busy\",\"data\":null}".getBytes());
		HttpUtils.getInstance().getGameDetailData(handler, 1, 1, 1);
		// A reply with state 0 yields code -1, carrying the server's msg as obj.
		Wait.until("the error of a genre list", () -> first(-1) != null);
		assertEquals("busy", first(-1).obj);
	}

	/** A server that ignores Range restarts the file instead of adding to it; a download that always fails says so. */
	@Test
	public void downloadEndsInSuccessOrError() throws Exception {
		new File(DownloadManager.downloadDir).mkdirs();
		File file = new File(DownloadManager.downloadDir + "whole.apk");
		// 100 bytes are already on disk. The reply ignores Range and sends 10000 bytes, so the
		// file ends at 10000, not 10100.
		try (FileOutputStream partial = new FileOutputStream(file)) {
			partial.write(new byte[100]);
		}
		reply(200, new byte[10000]);
		final File[] done = new File[1];
		DownloadManager.getInstance().addDownloadTask("http://dl.example/whole.apk", "whole.apk", new Listener() {
			@Override
			public void success(File saved) {
				done[0] = saved;
			}
		});
		Wait.until("the download", () -> done[0] != null);
		assertEquals(10000, file.length());

		reply(500, "busy".getBytes());
		final int[] error = { -99 };
		DownloadManager.getInstance().addDownloadTask("http://dl.example/busy.apk", "busy.apk", new Listener() {
			@Override
			public void onError(int code) {
				error[0] = code;
			}
		});
		// A 500 answer ends in ERROR_CODE_2.
		Wait.until("the error", () -> error[0] == DownloadManager.ERROR_CODE_2);
	}

	@Test
	public void downloadResumesAfterPause() throws Exception {
		new File(DownloadManager.downloadDir).mkdirs();
		final String url = StrUtils.getUrl(11);
		final File file = new File(DownloadManager.downloadDir + "resume.apk");
		final int[] state = new int[1]; // 1 paused, 2 done
		final DownloadManager manager = DownloadManager.getInstance();
		DownloadManager.DownloadListener pauseAfterFirstPart = new Listener() {
			@Override
			public void downloading(long count, long current) {
				// The id given to pause is the first six hex digits of the url's MD5, read as an
				// int.
				manager.pause(Integer.valueOf(Common.MD5(url).substring(0, 6), 16));
				state[0] = 1;
			}
		};
		manager.addDownloadTask(url, "resume.apk", pauseAfterFirstPart);
		Wait.until("the pause", () -> state[0] == 1);
		GameRowsTest.settle(file);
		long partial = file.length();
		// The paused file lies between 0 and 2 MiB (2 << 20).
		assertTrue(partial > 0 && partial < 2 << 20);

		final long[] total = new long[1];
		// Adding the same url again resumes the download, and the count reported is the full 2
		// MiB, not the remainder.
		manager.addDownloadTask(url, "resume.apk", new Listener() {
			@Override
			public void downloading(long count, long current) {
				total[0] = count;
			}

			@Override
			public void success(File done) {
				state[0] = 2;
			}
		});
		Wait.until("the rest of the download", () -> state[0] == 2);
		assertEquals(2 << 20, file.length());
		assertEquals(2 << 20, total[0]);
	}

	/**
	 * Every callback is a no-op, so each test overrides only the ones it needs.
	 */
	private static class Listener implements DownloadManager.DownloadListener {
		public void prepare() {
		}

		public void success(File file) {
		}

		public void downloading(long count, long current) {
		}

		public void onError(int code) {
		}
	}
}
