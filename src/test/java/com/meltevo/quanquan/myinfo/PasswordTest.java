/*
 * Drives finding a lost password from the login screen and changing it in ModifyPasswordActivity,
 * checking each outcome with api login calls through the Server helper. getCode, also used by
 * ProfileSettingsTest, clicks a get-code button, reads the code the app prints to standard output,
 * and runs the button's countdown to its end so later steps start with the button enabled again.
 */
package com.meltevo.quanquan.myinfo;

import static com.meltevo.quanquan.myinfo.Accounts.*;
import static com.meltevo.shouyou.Server.login;
import static org.junit.Assert.*;

import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.meltevo.shouyou.Server;
import com.meltevo.shouyou.R;
import com.meltevo.shouyou.Wait;
import com.meltevo.shouyou.app.AppContext;
import com.meltevo.shouyou.util.Common;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Finding a password with a code and changing it. */
@RunWith(RobolectricTestRunner.class)
public class PasswordTest {

	/** Clicks "get code" (getcode), sees the 60 s countdown through, and returns the code from the reply the app prints. */
	static String getCode(Button button) throws Exception {
		// ShadowPausedAsyncTask is told to run each AsyncTask on a new thread, keeping the latest
		// in countdown[0] so the test can cut its sleeps short.
		Thread[] countdown = new Thread[1];
		ShadowPausedAsyncTask.overrideExecutor(r -> (countdown[0] = new Thread(r)).start());
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out is swapped for a stream into printed only until the code is found; the
		// finally block restores it even if the wait fails.
		System.setOut(new PrintStream(printed, true));
		// One matcher, reset on all output so far at each poll; after a successful find, group(1)
		// holds the digits returned at the end.
		Matcher code = Pattern.compile("\"code\":\"(\\d+)\"").matcher("");
		try {
			button.performClick();
			Wait.until("the code", () -> code.reset(printed.toString()).find());
		} finally {
			System.setOut(out);
		}
		// The button must be disabled and counting down by now; interrupting the thread until it
		// dies ends the 60 seconds quickly.
		Wait.until("the countdown", () -> button.getText().toString().startsWith("已发送("));
		assertFalse(button.isEnabled());
		while (countdown[0].isAlive()) { // each interrupt cuts one of the countdown's one-second sleeps short
			countdown[0].interrupt();
			Thread.sleep(1);
		}
		Wait.until("the end of the countdown", () -> button.isEnabled() && button.getText().toString().equals("获取验证码"));
		return code.group(1);
	}

	/** From login: a name that is not 4-20 word characters is refused at once; the code then sets the new password. */
	@Test
	public void findPasswordWithCode() throws Exception {
		String name = fresh();
		AppContext.getInstance().Logout();
		FindPasswordActivity find = follow(open(Login_MainActivity.class), R.id.textView5, FindPasswordActivity.class);
		EditText user = (EditText) find.findViewById(R.id.myinfo_find_account);
		Button get = (Button) find.findViewById(R.id.getCheckNum);
		// Too short at three, a hyphen outside word characters, and too long at twenty-one: each
		// sets the field error and keeps the button disabled.
		for (String bad : new String[] { "abc", "a-bcd", "abcdefghijklmnopqrstu" }) {
			user.setText(bad);
			assertEquals("4-20个字母或数字或下划线", user.getError().toString());
			assertFalse(get.isEnabled());
		}
		user.setText(name);
		assertNull(user.getError());
		String code = getCode(get);

		set(find, R.id.myinfo_find_checkno, "x" + code);
		set(find, R.id.myinfo_find_newpwd, "fresh-pw");
		// A code with a leading x is wrong; the server's refusal comes back as a toast with a
		// custom view, read through its message field.
		find.findViewById(R.id.myinfo_findnow_btn).performClick();
		Wait.until("the refusal", () -> ShadowToast.getLatestToast() != null);
		assertEquals("wrong code", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message)).getText());
		assertFalse(find.isFinishing());
		set(find, R.id.myinfo_find_checkno, code);
		find.findViewById(R.id.myinfo_findnow_btn).performClick();
		Wait.until("the new password", find::isFinishing);
		// login with the old password now answers with state 0, and Server.login with the new one
		// follows.
		assertEquals(0, Server.call("api", "login", "username", name, "password", Common.MD5("123456")).getInt("state"));
		login(name, "fresh-pw");
	}

	/** Changing the password (resetpass): differing new passwords and a wrong old one are refused; the new one logs in. */
	@Test
	public void modifyPassword() throws Exception {
		String name = loginFresh();
		ModifyPasswordActivity modify = open(ModifyPasswordActivity.class);
		set(modify, R.id.myinfo_modify_current_password, "wrong");
		set(modify, R.id.myinfo_modify_new_password1, "next-pw");
		set(modify, R.id.myinfo_modify_new_password2, "next-pw2");
		modify.findViewById(R.id.myinfo_modify_btn).performClick();
		// The mismatch is caught on the device with no server call, so the toast is there without
		// waiting.
		assertEquals("两次输入的新密码不一致", ShadowToast.getTextOfLatestToast());
		set(modify, R.id.myinfo_modify_new_password2, "next-pw");
		modify.findViewById(R.id.myinfo_modify_btn).performClick();
		Wait.until("the refusal", () -> "old password is wrong".equals(ShadowToast.getTextOfLatestToast()));

		set(modify, R.id.myinfo_modify_current_password, "123456");
		modify.findViewById(R.id.myinfo_modify_btn).performClick();
		Wait.until("the change", modify::isFinishing);
		assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());
		assertEquals(0, Server.call("api", "login", "username", name, "password", Common.MD5("123456")).getInt("state"));
		login(name, "next-pw");
	}
}
