/*
 * Builds a string from the sy_a_url resource formatted with a game id.
 */
package com.meltevo.shouyou.util;

import com.meltevo.shouyou.R;
import com.meltevo.shouyou.app.AppContext;

public class StrUtils {
	public static String getUrl(int gameid) {
		return AppContext.getInstance().getResources().getString(R.string.sy_a_url,gameid);

	}
}
