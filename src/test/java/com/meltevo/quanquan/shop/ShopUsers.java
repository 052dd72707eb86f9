package com.meltevo.quanquan.shop;

import com.meltevo.shouyou.Server;
import com.meltevo.shouyou.bean.User;

/** Test users for the shop tests: the preset tester, and addresses and gold for a user. */
final class ShopUsers {
	private ShopUsers() {
	}

	static User tester() {
		return Server.login("tester", "123456");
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
}
