package com.meltevo.quanquan.shop;

import com.meltevo.shouyou.Wait;
import com.meltevo.shouyou.app.AppContext;
import com.meltevo.shouyou.bean.User;
import com.meltevo.shouyou.util.Common;
import com.meltevo.shouyou.util.GetData;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

/** Test users for the shop tests: the preset tester, or a fresh account (no gold, no addresses). */
final class ShopUsers {
	private static int seq;

	private ShopUsers() {
	}

	static User tester() {
		AppContext.getInstance().Logout();
		AppContext.getInstance().loginToService("tester", "123456");
		Wait.until("login", () -> AppContext.getInstance().getInfo() != null);
		return AppContext.getInstance().getInfo();
	}

	static User fresh() throws Exception {
		AppContext.getInstance().Logout();
		String name = "shop" + System.nanoTime() + (++seq);
		JSONObject reply = call("api", "register", "username", name, "password", Common.MD5("pw"));
		User user = new User(name, reply.getJSONObject("data").getString("sessionid"));
		AppContext.getInstance().setInfo(user);
		AppContext.getInstance().setToLogined();
		return user;
	}

	/** One request through the app's request layer: key, value, key, value... */
	static JSONObject call(String... kv) throws Exception {
		Map<String, String> map = new TreeMap<String, String>();
		for (int i = 0; i < kv.length; i += 2) {
			map.put(kv[i], kv[i + 1]);
		}
		return new JSONObject(GetData.post(map));
	}

	/** Saves an address for the user (plain ASCII fields) and returns its id. */
	static String address(User u, String consignee, boolean isDefault) throws Exception {
		return call("api", "editaddress", "username", u.getName(), "sessionid", u.getSessionid(), "consignee", consignee,
				"mobile", "139", "province", "P", "city", "C", "region", "R", "street", consignee + "St",
				"isdefault", isDefault ? "1" : "0").getJSONObject("data").getString("id");
	}

	static int gold(User u) throws Exception {
		return call("api", "getmygold", "username", u.getName(), "sessionid", u.getSessionid())
				.getJSONObject("data").getInt("gold");
	}
}
