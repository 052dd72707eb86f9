/*
 * Exercises the daily sign-in screen: the month calendar, plain and share sign-in through its
 * choice dialog, and the reminder notification that MainActivity posts. open removes canSign from
 * the "mNotify" preferences, builds the screen and waits until curpoint is set and canSign is
 * written again, so a key left by an earlier screen cannot end the wait early. It then waits for
 * today's cell, which todayCell finds by skipping the first 7 children and grey cells.
 * chooseInDialog taps the sign button, then one button of the latest alert dialog: negative for
 * plain sign-in, positive for the share.
 */
package com.meltevo.quanquan.sign;

import com.meltevo.shouyou.Server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltevo.quanquan.myinfo.Login_MainActivity;
import com.meltevo.quanquan.myinfo.MyInfoActivity;
import com.meltevo.shouyou.MainActivity;
import com.meltevo.shouyou.R;
import com.meltevo.shouyou.Wait;
import com.meltevo.shouyou.app.AppContext;
import com.meltevo.shouyou.bean.User;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Daily sign-in: the calendar, plain and shared sign-in, and the reminder, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * JUnit makes a new instance for each test, so today's date is taken when each test starts.
	 */
	private final Calendar now = Calendar.getInstance();

	/** Opens the calendar with the intent its callers build and waits for the points and the month. */
	private Sign_MainActivity open(Intent intent) throws Exception {
		// commit writes synchronously, so the key is gone before the screen starts.
		app.getSharedPreferences("mNotify", 0).edit().remove("canSign").commit();
		Sign_MainActivity a = Robolectric.buildActivity(Sign_MainActivity.class, intent).setup().get();
		Wait.until("points and month", () -> a.curpoint != null
				&& a.getSharedPreferences("mNotify", 0).contains("canSign"));
		Thread.sleep(100);
		Wait.until("the month drawn", () -> todayCell(a) != null);
		return a;
	}

	private Sign_MainActivity open() throws Exception {
		return open(new Intent(app, Sign_MainActivity.class));
	}

	/** Today's cell of the month grid (grey cells belong to the months around it). */
	private TextView todayCell(Activity a) {
		GridView grid = (GridView) a.findViewById(R.id.sign_gv_calendar);
		String day = String.valueOf(now.get(Calendar.DATE));
		// Children 0 to 6 are the weekday headers, so the search starts at 7.
		for (int i = 7; i < grid.getChildCount(); i++) {
			TextView cell = (TextView) grid.getChildAt(i);
			// Grey cells hold days of the months around this one, so a date like 30 can appear
			// twice and only the non-grey one counts.
			if (cell.getCurrentTextColor() != Color.GRAY && day.contentEquals(cell.getText())) {
				return cell;
			}
		}
		// null until the month is drawn, which open's last wait relies on.
		return null;
	}

	private static void chooseInDialog(Activity a, int which) {
		a.findViewById(R.id.sign_btn_today).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(which).performClick();
	}

	@Test
	public void calendarFromMyAccountShowsDatePointsAndSignedDays() throws Exception {
		AppContext.getInstance().Logout();
		Sign_MainActivity guest = Robolectric.buildActivity(Sign_MainActivity.class).setup().get();
		// Logged out, the screen asks for login with startActivityForResult.
		Intent toLogin = shadowOf(guest).getNextStartedActivityForResult().intent;
		assertEquals(Login_MainActivity.class.getName(), toLogin.getComponent().getClassName());
		User user = Server.freshUser("sign");
		// Result code 100, with a fresh user now logged in, makes the screen load points, which
		// start at "0".
		shadowOf(guest).receiveResult(toLogin, 100, new Intent());
		Wait.until("the points after login", () -> "0".equals(guest.curpoint));

		// Signing through the API (state 1) leaves today signed on the server before the account
		// screen opens the calendar.
		assertEquals(1, Server.call("api", "signed", "username", user.getName(), "sessionid", user.getSessionid()).getInt("state"));
		Activity account = Robolectric.buildActivity(MyInfoActivity.class).setup().get();
		account.findViewById(R.id.myinfo_main_signforpoint_ll).performClick();
		Sign_MainActivity a = open(shadowOf(account).getNextStartedActivity());

		assertEquals(now.get(Calendar.YEAR) + "年" + (now.get(Calendar.MONTH) + 1) + "月" + now.get(Calendar.DATE) + "日",
				((TextView) a.findViewById(R.id.sign_tv_date)).getText().toString());
		assertEquals("10", ((TextView) a.findViewById(R.id.tv_point)).getText().toString());
		GridView grid = (GridView) a.findViewById(R.id.sign_gv_calendar);
		// 49 cells are 7 weekday headers plus 42 days, six rows of seven.
		assertEquals(49, grid.getAdapter().getCount());
		assertEquals(a.getResources().getStringArray(R.array.weekday)[0], ((TextView) grid.getChildAt(0)).getText());
		// A signed day is drawn white, and the button is disabled with its come-back-tomorrow
		// text.
		assertEquals(Color.WHITE, todayCell(a).getCurrentTextColor());
		Button button = (Button) a.findViewById(R.id.sign_btn_today);
		assertFalse(button.isEnabled());
		assertEquals("明日再来", button.getText().toString());

		// cells bound again without a refresh (relayout, scroll) keep their day; a reused cell drops the mark
		TextView today = todayCell(a);
		// Each cell is bound again to its own position with itself as convertView, as a relayout
		// or scroll does.
		for (int i = 0; i < grid.getChildCount(); i++) {
			grid.getAdapter().getView(i, grid.getChildAt(i), grid);
		}
		assertSame(today, todayCell(a));
		// Binding today's view to position 0, a header, must clear its background so the mark does
		// not follow a reused view.
		grid.getAdapter().getView(0, today, grid);
		assertNull(today.getBackground());
	}

	@Test
	public void signingWithoutThePointsStillSigns() throws Exception {
		User user = Server.freshUser("sign");
		// The screen is started inside Server.unreachable and returned out of the block, so the
		// sign-in below runs outside it.
		Sign_MainActivity a = Server.unreachable(() -> {
			Sign_MainActivity started = Robolectric.buildActivity(Sign_MainActivity.class).setup().get();
			Thread.sleep(300);
			return started;
		});
		chooseInDialog(a, DialogInterface.BUTTON_NEGATIVE);
		Wait.until("sign-in", () -> !a.findViewById(R.id.sign_btn_today).isEnabled());
		// The test expects sign-in to work without the points load and give the usual 10 gold.
		assertEquals(10, Server.gold(user));
	}

	@Test
	public void plainSignAddsGoldMarksTodayAndServerRefusesASecond() throws Exception {
		User user = Server.freshUser("sign");
		Sign_MainActivity a = open();
		// A second screen opened before signing keeps an enabled button, so it can try a second
		// sign-in later.
		Sign_MainActivity other = open();
		Button button = (Button) a.findViewById(R.id.sign_btn_today);
		assertTrue(button.isEnabled());
		// Unsigned, today's cell is black; after signing it turns white.
		assertEquals(Color.BLACK, todayCell(a).getCurrentTextColor());

		chooseInDialog(a, DialogInterface.BUTTON_NEGATIVE);
		Wait.until("sign-in", () -> !button.isEnabled());
		assertEquals("签到成功", ShadowToast.getTextOfLatestToast());
		assertEquals("10", ((TextView) a.findViewById(R.id.tv_point)).getText().toString());
		assertEquals("明日再来", button.getText().toString());
		Wait.until("today marked", () -> todayCell(a).getCurrentTextColor() == Color.WHITE);
		assertEquals(10, Server.gold(user));

		chooseInDialog(other, DialogInterface.BUTTON_NEGATIVE);
		Wait.until("refusal", () -> "签到失败".equals(ShadowToast.getTextOfLatestToast()));
		// The server refuses the second sign-in and gold stays at 10.
		assertEquals(10, Server.gold(user));
	}

	@Test
	public void shareThroughQqEarnsShareGoldAndSigns() throws Exception {
		User user = Server.freshUser("sign");
		Sign_MainActivity a = open();
		chooseInDialog(a, DialogInterface.BUTTON_POSITIVE);
		Wait.until("sign-in after the share", () -> !a.findViewById(R.id.sign_btn_today).isEnabled());
		assertTrue(ShadowToast.showedToast("分享成功"));
		// 30 gold is 10 for signing plus 20 for the share; Server.gold throws a checked exception,
		// which the lambda rethrows as AssertionError.
		Wait.until("share gold", () -> {
			try {
				return Server.gold(user) == 30;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}

	@Test
	public void reminderSwitchIsStoredAndPostsNotificationAtNextMainStart() throws Exception {
		Server.freshUser("sign");
		Sign_MainActivity a = open();
		// One tap stores notify_sign as true and swaps the icon.
		a.findViewById(R.id.sign_notify_ll).performClick();
		assertTrue(a.getSharedPreferences("mNotify", Context.MODE_PRIVATE).getBoolean("notify_sign", false));
		assertEquals(R.drawable.cy_t_sign_notify,
				shadowOf(((ImageView) a.findViewById(R.id.sign_notify_img)).getDrawable()).getCreatedFromResId());

		// Starting the main screen with the reminder on and a user logged in posts notification 1,
		// whose tap intent opens the sign-in screen.
		Robolectric.buildActivity(MainActivity.class).setup();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Wait.until("the reminder", () -> shadowOf(nm).getNotification(1) != null);
		Notification n = shadowOf(nm).getNotification(1);
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(Sign_MainActivity.class.getName(), tap.getComponent().getClassName());

		a.findViewById(R.id.sign_notify_ll).performClick();
		// Reading with a default of true shows false was stored, not merely absent.
		assertFalse(a.getSharedPreferences("mNotify", Context.MODE_PRIVATE).getBoolean("notify_sign", true));
	}

	@Test
	public void reminderOnWithNobodyLoggedInStillOpensMainScreen() {
		// With the reminder on but nobody logged in, the main screen must still start and post no
		// notification 1.
		app.getSharedPreferences("mNotify", Context.MODE_PRIVATE).edit().putBoolean("notify_sign", true).commit();
		AppContext.getInstance().Logout();
		assertNotNull(Robolectric.buildActivity(MainActivity.class).setup().get());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNull(shadowOf(nm).getNotification(1));
	}
}
