/*
 * Exercises the login and register screens under Robolectric against the Server helper, with
 * AppContext as the shared current-user state that each test resets by logging out first. A test
 * builds an activity, types with the Accounts helpers, clicks, and uses Wait.until for replies
 * that arrive in the background, then reads the outcome from AppContext, toasts or the saved-user
 * list. Robolectric does not pass activity results between screens by itself, so the register flow
 * keeps each started-for-result intent and hands results back with receiveResult, from register to
 * login to hub.
 */
package com.meltevo.quanquan.myinfo;

import static com.meltevo.quanquan.myinfo.Accounts.*;
import static com.meltevo.shouyou.Server.login;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.meltevo.shouyou.R;
import com.meltevo.shouyou.Wait;
import com.meltevo.shouyou.app.AppContext;
import com.meltevo.shouyou.bean.Users;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The login screen and registering from it. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	/**
	 * Logging out before the build keeps a user left current by an earlier test or step out of the
	 * screen.
	 */
	private static Login_MainActivity openLogin() {
		AppContext.getInstance().Logout();
		return open(Login_MainActivity.class);
	}

	/**
	 * The most recently saved user is read as the last element of the array; on an empty array the
	 * index becomes -1 and getJSONObject throws JSONException, failing the test.
	 */
	private static String lastSaved() throws Exception {
		JSONArray saved = new Users(RuntimeEnvironment.getApplication()).getUser();
		return saved.getJSONObject(saved.length() - 1).getString("username");
	}

	/** Saved users fill the drop-down newest first; picking one fills both fields; the eye shows the password. */
	@Test
	public void savedUsersDropDownAndEyeToggle() {
		// Of two users saved before the screen opens, the one added second is prefilled and sits
		// at position 0 of the drop-down, so position 1 picks the first one.
		Users saved = new Users(RuntimeEnvironment.getApplication());
		saved.addUser("alice", "pw-a");
		saved.addUser("bob", "pw-b");
		Login_MainActivity login = openLogin();
		assertEquals("bob pw-b", text(login, R.id.editUser) + " " + text(login, R.id.editPassword));
		ListView list = (ListView) login.findViewById(R.id.login_listview);
		login.findViewById(R.id.login_dropdown).performClick();
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals("bob", list.getAdapter().getItem(0));
		shadowOf(list).performItemClick(1);
		assertEquals("alice pw-a", text(login, R.id.editUser) + " " + text(login, R.id.editPassword));
		assertEquals(View.GONE, list.getVisibility());

		EditText pwd = (EditText) login.findViewById(R.id.editPassword);
		// The toggle flips between two input types: the first click sets the visible-password
		// variation alone, the second restores text class plus password variation.
		login.findViewById(R.id.toggleButton1).performClick();
		assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, pwd.getInputType());
		login.findViewById(R.id.toggleButton1).performClick();
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, pwd.getInputType());
	}

	/** Logging in (api login) makes the user current, returns 100, and saves it for the next start's auto-login. */
	@Test
	public void loginMakesUserCurrentAndSavesIt() throws Exception {
		String name = fresh();
		Login_MainActivity login = openLogin();
		set(login, R.id.editUser, " " + name + " ");
		set(login, R.id.editPassword, "123456");
		// The name was typed with a space on each side and the assertion below expects the bare
		// name, so the screen trims it before sending.
		login.findViewById(R.id.button1).performClick();
		Wait.until("the login", login::isFinishing);
		assertEquals(name, AppContext.getInstance().getInfo().getName());
		assertTrue(AppContext.getInstance().isLogined());
		assertEquals(100, shadowOf(login).getResultCode());
		assertEquals(name, lastSaved());

		AppContext.getInstance().Logout();
		// Calling onCreate again on the logged-out application acts as a new start: it logs the
		// saved user in in the background, hence the wait for getInfo to become non-null.
		AppContext.getInstance().onCreate();
		Wait.until("the auto-login", () -> AppContext.getInstance().getInfo() != null);
		assertEquals(name, AppContext.getInstance().getInfo().getName());
	}

	/** A wrong password shows the server's message; the links open find-password and register; a taken name is refused. */
	@Test
	public void wrongPasswordAndTakenNameShowMessages() {
		Login_MainActivity login = openLogin();
		set(login, R.id.editUser, "tester");
		set(login, R.id.editPassword, "nope");
		login.findViewById(R.id.button1).performClick();
		// The toast text comes from the server's reply, so the test polls for it instead of
		// asserting right after the click.
		Wait.until("the message", () -> "wrong username or password".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(login.isFinishing());
		assertNull(AppContext.getInstance().getInfo());
		login.findViewById(R.id.textView5).performClick();
		assertEquals(FindPasswordActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

		RegisterActivity register = follow(login, R.id.textView4, RegisterActivity.class);
		set(register, R.id.editUser, "tester");
		register.findViewById(R.id.btn_register).performClick();
		Wait.until("the refusal", () -> "username already taken".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(register.isFinishing());
	}

	/** The generated name registers (api register), becomes current, and goes back through login to the hub. */
	@Test
	public void registerLogsInAndReturnsThroughLoginToCaller() throws Exception {
		AppContext.getInstance().Logout();
		ActivityController<MyInfoActivity> hub = Robolectric.buildActivity(MyInfoActivity.class, new Intent()).setup();
		// With nobody logged in the hub starts login for a result at once; the intent is kept
		// because receiveResult must be given the same one.
		Intent toLogin = shadowOf(hub.get()).getNextStartedActivityForResult().intent;
		hub.pause().stop();
		Login_MainActivity login = Robolectric.buildActivity(Login_MainActivity.class, toLogin).setup().get();
		login.findViewById(R.id.textView4).performClick();
		Intent toRegister = shadowOf(login).getNextStartedActivityForResult().intent;
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, toRegister).setup().get();
		String name = text(register, R.id.editUser);
		// The register form prefills a generated name: cy, then twelve digits, then one to three
		// more digits.
		assertTrue(name, name.matches("cy\\d{12}\\d{1,3}"));
		set(register, R.id.editPassword, "secret1");
		register.findViewById(R.id.btn_register).performClick();
		Wait.until("the registration", register::isFinishing);
		assertEquals(name, AppContext.getInstance().getInfo().getName());
		assertEquals(name, lastSaved());

		// Results go back by hand in stack order: the register result makes login finish, and
		// login's own result then goes to the hub.
		shadowOf(login).receiveResult(toRegister, shadowOf(register).getResultCode(), shadowOf(register).getResultIntent());
		assertTrue(login.isFinishing());
		shadowOf(hub.get()).receiveResult(toLogin, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		hub.restart().start().resume();
		assertFalse(hub.get().isFinishing());
		assertEquals(name, text(hub.get(), R.id.myinfo_main_account_num));
		// Logging in through the Server helper with the password typed on the form checks that
		// registration stored it.
		login(name, "secret1");
	}
}
