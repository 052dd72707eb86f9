package com.meltevo.shouyou;

import com.meltevo.shouyou.app.AppContext;
import com.meltevo.shouyou.bean.User;
import com.meltevo.shouyou.util.Common;
import com.meltevo.shouyou.util.GetData;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/** Sets up users and data on the server stand-in through the app's own request layer. */
public final class Server {
	private static int seq;

	private Server() {
	}

	/** One request: key, value, key, value... */
	public static JSONObject call(String... keyValues) throws Exception {
		Map<String, String> map = new TreeMap<String, String>();
		for (int i = 0; i < keyValues.length; i += 2) {
			map.put(keyValues[i], keyValues[i + 1]);
		}
		return new JSONObject(GetData.post(map));
	}

	/** Registers a new account (password "pw"; no gold, nothing saved) and makes it the current user. */
	public static User freshUser(String prefix) throws Exception {
		AppContext.getInstance().Logout();
		String name = prefix + System.nanoTime() + (++seq);
		JSONObject reply = call("api", "register", "username", name, "password", Common.MD5("pw"));
		User user = new User(name, reply.getJSONObject("data").getString("sessionid"));
		AppContext.getInstance().setInfo(user);
		AppContext.getInstance().setToLogined();
		return user;
	}

	/** Makes name the current user through AppContext.loginToService. */
	public static User login(String name, String pwd) {
		AppContext.getInstance().Logout();
		AppContext.getInstance().loginToService(name, pwd);
		Wait.until("login of " + name, () -> AppContext.getInstance().isLogined());
		return AppContext.getInstance().getInfo();
	}

	public static int gold(User u) throws Exception {
		return call("api", "getmygold", "username", u.getName(), "sessionid", u.getSessionid()).getJSONObject("data").getInt("gold");
	}

	/** Takes a step while the api calls over https reach no server (their proxy port is 1), and returns its result. */
	public static <T> T unreachable(Callable<T> step) throws Exception {
		String port = System.getProperty("https.proxyPort");
		System.setProperty("https.proxyPort", "1");
		try {
			return step.call();
		} finally {
			System.setProperty("https.proxyPort", port);
		}
	}
}
