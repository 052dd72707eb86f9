/*
 * Tests the profile form and the contact screen opened from SettingActivity. openForm waits for
 * the form's userinfo load, profile reads the same data straight from the server, and FIELDS and
 * KEYS pair each form field with its key there, so tests can compare what the form shows or saves
 * with what the server holds.
 */
package com.meltevo.quanquan.myinfo;

import static com.meltevo.quanquan.myinfo.Accounts.*;
import static com.meltevo.shouyou.Server.login;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.meltevo.shouyou.Server;
import com.meltevo.shouyou.R;
import com.meltevo.shouyou.Wait;
import com.meltevo.shouyou.app.AppContext;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The profile form and the contact screen, both reached from settings. */
@RunWith(RobolectricTestRunner.class)
public class ProfileSettingsTest {

	/**
	 * Parallel arrays: FIELDS[i] is filled from and saved as KEYS[i], so both must keep the same
	 * order and length.
	 */
	private static final int[] FIELDS = { R.id.myinfo_phone, R.id.myinfo_realname, R.id.myinfo_email, R.id.myinfo_idcard };
	private static final String[] KEYS = { "mob", "sfzname", "email", "sfzid" };

	private static CompleteInfoActivity openForm() {
		// The settings entry with the modify-password id is the one that opens
		// CompleteInfoActivity.
		CompleteInfoActivity form = follow(open(SettingActivity.class), R.id.myinfo_setting_modify_password,
				CompleteInfoActivity.class);
		// The user field stays empty until userinfo answers, so a non-empty value means the form
		// has loaded.
		Wait.until("the profile (userinfo)", () -> text(form, R.id.myinfo_user).length() > 0);
		return form;
	}

	private static JSONObject profile() throws Exception {
		return Server.call("api", "userinfo", "username", AppContext.getInstance().getInfo().getName(),
				"sessionid", AppContext.getInstance().getInfo().getSessionid()).getJSONObject("data");
	}

	/** A new user has no phone, so no code is asked; each empty field is refused in turn; saving sends them (usersave). */
	@Test
	public void newUserFillsProfileWithoutCode() throws Exception {
		String name = loginFresh();
		CompleteInfoActivity form = openForm();
		assertEquals(name, text(form, R.id.myinfo_user));
		assertFalse(form.findViewById(R.id.myinfo_user).isEnabled());
		assertEquals(View.GONE, form.findViewById(R.id.checkNoLayout).getVisibility());
		String[] values = { "13900000001", "张三", "z.san+1@example.com", "110101199202023456" };
		// Each submit marks the first empty field; filling it lets the next click reach the next
		// field, four rounds in all.
		for (int i = 0; i < FIELDS.length; i++) {
			form.findViewById(R.id.myinfo_submit).performClick();
			assertEquals("不能为空", ((EditText) form.findViewById(FIELDS[i])).getError().toString());
			set(form, FIELDS[i], values[i]);
		}
		form.findViewById(R.id.myinfo_submit).performClick();
		Wait.until("the save", form::isFinishing);
		for (int i = 0; i < KEYS.length; i++) {
			// profile() fetches afresh for each key.
			assertEquals(values[i], profile().getString(KEYS[i]));
		}
	}

	/** With a phone on record the form loads all four fields and needs a code (getcode) before it saves. */
	@Test
	public void userWithPhoneNeedsCode() throws Exception {
		// tester has a phone on record, so the code row shows.
		login("tester", "123456");
		JSONObject before = profile();
		CompleteInfoActivity form = openForm();
		for (int i = 0; i < KEYS.length; i++) {
			assertEquals(before.getString(KEYS[i]), text(form, FIELDS[i]));
		}
		assertEquals(View.VISIBLE, form.findViewById(R.id.checkNoLayout).getVisibility());
		form.findViewById(R.id.myinfo_submit).performClick();
		assertEquals("不能为空", ((EditText) form.findViewById(R.id.myinfo_checkno)).getError().toString());

		set(form, R.id.myinfo_checkno, PasswordTest.getCode((Button) form.findViewById(R.id.getCheckNum)));
		form.findViewById(R.id.myinfo_submit).performClick();
		Wait.until("the save", form::isFinishing);
		// Saving the loaded values unchanged leaves the server's profile identical.
		assertEquals(before.toString(), profile().toString());
	}

	/** With nobody logged in the form still opens and shows the server's answer. */
	@Test
	public void formWithoutUserShowsTheAnswer() {
		AppContext.getInstance().Logout();
		open(CompleteInfoActivity.class);
		// Without a user the form still calls userinfo and shows the reply text as a toast.
		Wait.until("the answer", () -> "please log in".equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Contact: the service QQ and phone (getkefu); QQ opens a chat, the phone row calls, the other row opens its page. */
	@Test
	public void contactShowsNumbersAndOpensChatCallAndPage() {
		SuggestionsActivity contact = follow(open(SettingActivity.class), R.id.myinfo_setting_contact, SuggestionsActivity.class);
		Wait.until("the service numbers", () -> text(contact, R.id.myinfo_sug_phone).length() > 0);
		assertEquals("800012345 400-123-4567", text(contact, R.id.myinfo_sug_qq) + " " + text(contact, R.id.myinfo_sug_phone));
		contact.findViewById(R.id.myinfo_sugg_qq).performClick();
		// The chat row's click is checked only by the absence of a toast.
		assertNull(ShadowToast.getTextOfLatestToast());
		contact.findViewById(R.id.myinfo_sugg_ll).performClick();
		Intent call = shadowOf(contact).getNextStartedActivity();
		// The phone row starts ACTION_CALL with a tel: uri of the number shown.
		assertEquals(Intent.ACTION_CALL + " tel:400-123-4567", call.getAction() + " " + call.getDataString());
		contact.findViewById(R.id.myinfo_sugg_weixin).performClick();
		Intent page = shadowOf(contact).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " http://m.app.example/view-306.html", page.getAction() + " " + page.getDataString());
	}
}
