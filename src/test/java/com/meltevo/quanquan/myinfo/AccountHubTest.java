/*
 * Drives MainActivity, the MyInfoActivity hub, Login_MainActivity and SettingActivity under
 * Robolectric. Each click is checked through the intent it starts, read from shadowOf. Results of
 * screens started for a result are passed back by hand with receiveResult. Login state lives in
 * the AppContext singleton and is shared between tests, and Wait.until polls for values that
 * arrive from the server.
 */
package com.meltevo.quanquan.myinfo;

import static com.meltevo.quanquan.myinfo.Accounts.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.meltevo.shouyou.Server;
import com.meltevo.quanquan.shop.PointUsingRecord;
import com.meltevo.quanquan.shop.ShopActivity;
import com.meltevo.quanquan.sign.Sign_MainActivity;
import com.meltevo.shouyou.BBSActivity;
import com.meltevo.shouyou.MainActivity;
import com.meltevo.shouyou.R;
import com.meltevo.shouyou.Wait;
import com.meltevo.shouyou.app.AppContext;
import com.meltevo.shouyou.task.TaskActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The account hub and the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class AccountHubTest {

	/** Action bar and fifth tab open the hub; logged out it asks for login, and backing out of that closes it. */
	@Test
	public void hubAsksForLoginWhenLoggedOut() {
		// Logs out first, because AppContext keeps login state across tests and the hub asks for
		// login only when nobody is logged in.
		AppContext.getInstance().Logout();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// This click only starts the hub. The test checks that intent and builds the hub from the
		// tab's intent instead.
		main.getSupportActionBar().getCustomView().findViewById(R.id.myinfo).performClick();
		assertEquals(MyInfoActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		((TabHost) main.findViewById(android.R.id.tabhost)).getTabWidget().getChildAt(4).performClick();
		// Setting up the hub while logged out makes it start the login screen for a result, read
		// back with getNextStartedActivityForResult.
		MyInfoActivity hub = Robolectric.buildActivity(MyInfoActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		Intent toLogin = shadowOf(hub).getNextStartedActivityForResult().intent;
		Login_MainActivity login = Robolectric.buildActivity(Login_MainActivity.class, toLogin).setup().get();
		login.findViewById(R.id.myinfo_login_goback).performClick();
		// Robolectric does not deliver results between built activities, so the login's result
		// code and intent are handed to the hub here. After a back-out the hub must finish.
		shadowOf(hub).receiveResult(toLogin, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		assertTrue(hub.isFinishing());
	}

	/** Logged in: the name and the gold (getmygold) show, and each entry opens its screen. */
	@Test
	public void hubShowsUserAndGoldAndOpensEachEntry() throws Exception {
		String name = loginFresh();
		String sid = AppContext.getInstance().getInfo().getSessionid();
		// Calls the signed API for this session before the hub opens. The hub's gold is then
		// awaited as 10.
		Server.call("api", "signed", "username", name, "sessionid", sid);
		MyInfoActivity hub = open(MyInfoActivity.class);
		assertEquals(name, text(hub, R.id.myinfo_main_account_num));
		// The gold is filled in asynchronously, so it is polled rather than asserted once.
		Wait.until("the gold", () -> "10".equals(text(hub, R.id.myinfo_main_point)));

		// ids and screens are parallel arrays, so entry i must open screens[i]. Both qqd and
		// mygiftbag_bbs lead to BBSActivity.
		int[] ids = { R.id.myinfo_main_setting, R.id.qqd, R.id.myinfo_main_view_record, R.id.myinfo_main_signforpoint_ll,
				R.id.myinfo_main_downforpoint_ll, R.id.myinfo_main_mygame_ll, R.id.myinfo_main_mygiftbag_ll,
				R.id.myinfo_main_myshop_ll, R.id.myinfo_main_myfavorite_ll, R.id.myinfo_main_mygiftbag_bbs };
		Class<?>[] screens = { SettingActivity.class, BBSActivity.class, PointUsingRecord.class, Sign_MainActivity.class,
				TaskActivity.class, MyGameActivity.class, MyGiftBagActivity.class, ShopActivity.class,
				MyFavoriteActivity.class, BBSActivity.class };
		// Each started intent is kept so its extras can be checked after the loop. Index 1 is qqd
		// and index 2 is the point record.
		Intent[] started = new Intent[ids.length];
		for (int i = 0; i < ids.length; i++) {
			hub.findViewById(ids[i]).performClick();
			started[i] = shadowOf(hub).getNextStartedActivity();
			assertEquals(screens[i].getName(), started[i].getComponent().getClassName());
		}
		// The qqd entry passes a fixed forum thread address as its url extra.
		assertEquals("http://bbs.app.example/forum.php?mod=viewthread&tid=618", started[1].getStringExtra("url"));
		// Joining both extras checks the username and session in a single assertion.
		assertEquals(name + sid, started[2].getStringExtra("username") + started[2].getStringExtra("sessionid"));
	}

	/** Settings: change account logs in and reopens the hub; the other entries open; log out ends the session. */
	@Test
	public void settingsEntriesAndLogout() throws Exception {
		loginFresh();
		SettingActivity settings = open(SettingActivity.class);
		settings.findViewById(R.id.myinfo_setting_change_account).performClick();
		Intent toLogin = shadowOf(settings).getNextStartedActivityForResult().intent;
		Login_MainActivity login = Robolectric.buildActivity(Login_MainActivity.class, toLogin).setup().get();
		set(login, R.id.editUser, "tester");
		set(login, R.id.editPassword, "123456");
		login.findViewById(R.id.button1).performClick();
		// Login goes through the server, so the test waits for the screen to finish before reading
		// AppContext.
		Wait.until("the login", login::isFinishing);
		assertEquals("tester", AppContext.getInstance().getInfo().getName());
		// Passing the login result back makes settings start the hub again and finish itself.
		shadowOf(settings).receiveResult(toLogin, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		assertEquals(MyInfoActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		assertTrue(settings.isFinishing());

		// A fresh settings screen replaces the finished one for the remaining entries.
		settings = open(SettingActivity.class);
		assertEquals("完善资料", ((TextView) ((ViewGroup) settings.findViewById(R.id.myinfo_setting_modify_password)).getChildAt(0)).getText().toString());
		// Exit comes last. After it the session is gone, which the asserts below check.
		int[] ids = { R.id.myinfo_setting_apk, R.id.myinfo_setting_contact, R.id.myinfo_setting_modify_password,
				R.id.myinfo_setting_exit };
		Class<?>[] screens = { ApkManagerActivity.class, SuggestionsActivity.class, CompleteInfoActivity.class, MainActivity.class };
		for (int i = 0; i < ids.length; i++) {
			settings.findViewById(ids[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		}
		// The stored info and the logged-in flag are each checked.
		assertNull(AppContext.getInstance().getInfo());
		assertFalse(AppContext.getInstance().isLogined());
	}
}
