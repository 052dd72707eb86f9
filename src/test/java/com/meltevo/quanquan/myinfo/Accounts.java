package com.meltevo.quanquan.myinfo;

import com.meltevo.shouyou.Server;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.meltevo.shouyou.util.Common;

import org.robolectric.Robolectric;

/** Test support for the account screens: users on the server stand-in, and following the app's own intents. */
final class Accounts {
	private static int seq;

	private Accounts() {
	}

	/** Registers a new user with password 123456 and returns its name. */
	static String fresh() throws Exception {
		String name = "u" + System.currentTimeMillis() % 100000000 + "x" + (++seq);
		Server.call("api", "register", "ghid", "", "username", name, "password", Common.MD5("123456"));
		return name;
	}

	static String loginFresh() throws Exception {
		String name = fresh();
		Server.login(name, "123456");
		return name;
	}

	static <T extends Activity> T open(Class<T> screen) {
		return Robolectric.buildActivity(screen, new Intent()).setup().get();
	}

	/** Clicks view id of from and starts the screen it asked for with that intent. */
	static <T extends Activity> T follow(Activity from, int id, Class<T> screen) {
		from.findViewById(id).performClick();
		return Robolectric.buildActivity(screen, shadowOf(from).getNextStartedActivity()).setup().get();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void set(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}
}
