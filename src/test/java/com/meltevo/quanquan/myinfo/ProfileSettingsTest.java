package com.meltevo.quanquan.myinfo;

import static com.meltevo.quanquan.myinfo.LoginTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.meltevo.shouyou.R;
import com.meltevo.shouyou.Wait;
import com.meltevo.shouyou.app.AppContext;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The profile form (job 6) and the contact screen (job 8), both reached from settings. */
@RunWith(RobolectricTestRunner.class)
public class ProfileSettingsTest {

	static <T extends Activity> T openFromSettings(int entry, Class<T> screen) {
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, new Intent()).setup().get();
		settings.findViewById(entry).performClick();
		return Robolectric.buildActivity(screen, shadowOf(settings).getNextStartedActivity()).setup().get();
	}

	private static CompleteInfoActivity openForm() {
		CompleteInfoActivity form = openFromSettings(R.id.myinfo_setting_modify_password, CompleteInfoActivity.class);
		Wait.until("the profile (userinfo)", () -> text(form, R.id.myinfo_user).length() > 0);
		return form;
	}

	private static EditText field(Activity form, int id) {
		return (EditText) form.findViewById(id);
	}

	private static JSONObject profile() throws Exception {
		return Accounts.post("api", "userinfo", "username", AppContext.getInstance().getInfo().getName(),
				"sessionid", AppContext.getInstance().getInfo().getSessionid()).getJSONObject("data");
	}

	/** A new user has no phone, so no code is asked; each empty field is refused in turn; saving sends them (usersave). */
	@Test
	public void newUserFillsProfileWithoutCode() throws Exception {
		String name = Accounts.loginFresh();
		CompleteInfoActivity form = openForm();
		assertEquals(name, text(form, R.id.myinfo_user));
		assertFalse(field(form, R.id.myinfo_user).isEnabled());
		assertEquals(View.GONE, form.findViewById(R.id.checkNoLayout).getVisibility());
		int[] ids = { R.id.myinfo_phone, R.id.myinfo_realname, R.id.myinfo_email, R.id.myinfo_idcard };
		String[] keys = { "mob", "sfzname", "email", "sfzid" };
		String[] values = { "13900000001", "张三", "z.san+1@example.com", "110101199202023456" };
		for (int i = 0; i < ids.length; i++) {
			form.findViewById(R.id.myinfo_submit).performClick();
			assertEquals("不能为空", field(form, ids[i]).getError().toString());
			field(form, ids[i]).setText(values[i]);
		}
		form.findViewById(R.id.myinfo_submit).performClick();
		Wait.until("the save", form::isFinishing);
		JSONObject saved = profile();
		for (int i = 0; i < keys.length; i++) {
			assertEquals(values[i], saved.getString(keys[i]));
		}
	}

	/** With a phone on record the form loads all four fields and needs a code (getcode) before it saves. */
	@Test
	public void userWithPhoneNeedsCode() throws Exception {
		Accounts.login("tester", "123456");
		JSONObject before = profile();
		CompleteInfoActivity form = openForm();
		assertEquals(before.getString("mob"), text(form, R.id.myinfo_phone));
		assertEquals(before.getString("sfzname"), text(form, R.id.myinfo_realname));
		assertEquals(before.getString("email"), text(form, R.id.myinfo_email));
		assertEquals(before.getString("sfzid"), text(form, R.id.myinfo_idcard));
		assertEquals(View.VISIBLE, form.findViewById(R.id.checkNoLayout).getVisibility());
		form.findViewById(R.id.myinfo_submit).performClick();
		assertEquals("不能为空", field(form, R.id.myinfo_checkno).getError().toString());

		field(form, R.id.myinfo_checkno).setText(PasswordTest.getCode((Button) form.findViewById(R.id.getCheckNum)));
		form.findViewById(R.id.myinfo_submit).performClick();
		Wait.until("the save", form::isFinishing);
		assertEquals(before.toString(), profile().toString());
	}

	/** Contact: the service QQ and phone (getkefu); QQ opens a chat, the phone row calls, the other row opens its page. */
	@Test
	public void contactShowsNumbersAndOpensChatCallAndPage() {
		SuggestionsActivity contact = openFromSettings(R.id.myinfo_setting_contact, SuggestionsActivity.class);
		Wait.until("the service numbers", () -> text(contact, R.id.myinfo_sug_phone).length() > 0);
		assertEquals("800012345", text(contact, R.id.myinfo_sug_qq));
		assertEquals("400-123-4567", text(contact, R.id.myinfo_sug_phone));
		contact.findViewById(R.id.myinfo_sugg_qq).performClick();
		assertNull(ShadowToast.getTextOfLatestToast());
		contact.findViewById(R.id.myinfo_sugg_ll).performClick();
		Intent call = shadowOf(contact).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL + " tel:400-123-4567", call.getAction() + " " + call.getDataString());
		contact.findViewById(R.id.myinfo_sugg_weixin).performClick();
		Intent page = shadowOf(contact).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " http://m.app.example/view-306.html", page.getAction() + " " + page.getDataString());
	}
}
