package com.meltevo.shouyou;

import com.meltevo.shouyou.app.AppContext;
import com.meltevo.shouyou.bean.User;
import com.meltevo.shouyou.util.Common;
import com.meltevo.shouyou.util.GetData;

import java.util.Map;
import java.util.TreeMap;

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
}
