package com.meltevo.quanquan.shop;

import com.meltevo.shouyou.Server;
import com.meltevo.shouyou.Wait;
import com.meltevo.shouyou.app.AppContext;
import com.meltevo.shouyou.bean.User;

/** Test users for the shop tests: the preset tester, or a fresh account (no gold, no addresses). */
final class ShopUsers {
	private ShopUsers() {
	}

	static User tester() {
		AppContext.getInstance().Logout();
		AppContext.getInstance().loginToService("tester", "123456");
		Wait.until("login", () -> AppContext.getInstance().getInfo() != null);
		return AppContext.getInstance().getInfo();
	}

	static User fresh() throws Exception {
		return Server.freshUser("shop");
	}

	/** Saves an address for the user (plain ASCII fields) and returns its id. */
	static String address(User u, String consignee, boolean isDefault) throws Exception {
		return Server.call("api", "editaddress", "username", u.getName(), "sessionid", u.getSessionid(), "consignee", consignee,
				"mobile", "139", "province", "P", "city", "C", "region", "R", "street", consignee + "St",
				"isdefault", isDefault ? "1" : "0").getJSONObject("data").getString("id");
	}

	/** Earns gold the way a user can: shares at 20 gold each. */
	static void earn(User u, int shares) throws Exception {
		for (int i = 0; i < shares; i++) {
			Server.call("api", "shareForGold", "username", u.getName(), "sessionid", u.getSessionid());
		}
	}

	static int gold(User u) throws Exception {
		return Server.call("api", "getmygold", "username", u.getName(), "sessionid", u.getSessionid())
				.getJSONObject("data").getInt("gold");
	}
}
