/*
 * Robolectric tests of the game detail screen and gift card claims, run against Server.
 * detailFromHome taps a home list row and builds the detail activity from the intent that tap
 * started. cardFromDetail goes on to the gift list and builds the card screen the same way. claim
 * taps the claim button and waits for a new dialog. Each test that logs in also logs out at its
 * end, because the login state is kept on the shared AppContext instance.
 */
package com.meltevo.shouyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.meltevo.quanquan.myinfo.Login_MainActivity;
import com.meltevo.shouyou.app.AppContext;
import com.meltevo.shouyou.service.InstalledAppInfoService;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The game detail screen reached from a home row, its three pages, and claiming a gift code. */
@RunWith(RobolectricTestRunner.class)
public class GameDetailTest {

	/** The detail screen of the game in home row position, opened by tapping the row. */
	private static GiftDetailActivity detailFromHome(int position) {
		MainActivity main = HomeJobsTest.startApp();
		ListView list = HomeJobsTest.homeList(main);
		GameRowsTest.row(list, position).performClick();
		// The row tap only records a started intent, so the detail activity is built here from the
		// intent that next returns.
		return Robolectric.buildActivity(GiftDetailActivity.class, HomeJobsTest.next(main)).setup().get();
	}

	private static void login() {
		Server.login("tester", "123456");
	}

	@Test
	public void detailShowsPagesDownloadRowCollectAndGiftList() {
		login();
		// Clears any earlier download of game 5, so its row starts from 下载 and its apk starts
		// absent.
		File apk = GameRowsTest.fresh(5, "City Builder");
		GiftDetailActivity detail = detailFromHome(3);
		ViewPager pager = (ViewPager) detail.findViewById(R.id.viewpager);
		// The pager opens on its middle page, index 1, not the first.
		assertEquals(1, pager.getCurrentItem());
		// Both web views load per-game pages whose urls end in the game id, 5 here.
		assertEquals("http://api.gamesite.example/index.php/Index/gameserver/gameid/5",
				shadowOf((WebView) detail.findViewById(R.id.webView)).getLastLoadedUrl());
		assertEquals("http://api.gamesite.example/index.php/Index/gameinfo/gameid/5",
				shadowOf((WebView) detail.findViewById(R.id.webView1)).getLastLoadedUrl());

		View item = detail.findViewById(R.id.item);
		// The download row is not visible at once, so the test waits for it.
		Wait.until("the download row", () -> item.getVisibility() == View.VISIBLE);
		Button button = (Button) detail.findViewById(R.id.operateButton);
		// The first tap starts the download (暂停), the next pauses it (继续), and the third continues
		// it until the label reaches 安装.
		button.performClick();
		assertEquals("暂停", button.getText().toString());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.DownView).getVisibility());
		Wait.until("progress", () -> ((TextView) detail.findViewById(R.id.progressTextView)).getText().length() > 0);
		button.performClick();
		assertEquals("继续", button.getText().toString());
		button.performClick();
		Wait.until("the download", () -> "安装".equals(button.getText().toString()));
		button.performClick(); // a finished download is not paused
		assertEquals("安装", button.getText().toString());
		// A complete download is 1 << 20 = 1,048,576 bytes.
		assertEquals(1 << 20, apk.length());
		// The finished download started the installer on the apk's uri, and the application's
		// shadow recorded it.
		Intent install = shadowOf(detail.getApplication()).getNextStartedActivity();
		assertEquals(android.net.Uri.fromFile(apk), install.getData());

		((CheckBox) detail.findViewById(R.id.checkBox1)).setChecked(true);
		// Checking the box sends a collect request, and its toast arrives asynchronously.
		Wait.until("the collect toast", () -> ShadowToast.getTextOfLatestToast() != null);
		String first = ShadowToast.getTextOfLatestToast();
		// Either message passes, because game 5 may already be collected for this user from an
		// earlier run.
		assertTrue(first, "收藏成功".equals(first) || "already collected".equals(first));

		// textView3 brings up the gift list page.
		detail.findViewById(R.id.textView3).performClick();
		ListView gifts = (ListView) detail.findViewById(R.id.giftMsgList);
		Wait.until("the gift list", () -> gifts.getCount() > 0);
		// Game 5 has a single card. Tapping it opens WebViewActivity with the card id and the game
		// id as extras.
		assertEquals(1, gifts.getCount());
		shadowOf(gifts).performItemClick(0);
		Intent card = shadowOf(detail).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), card.getComponent().getClassName());
		assertEquals(5, card.getIntExtra("cardid", 0));
		assertEquals(5, card.getIntExtra("gameid", 0));
		AppContext.getInstance().Logout();
	}

	@Test
	public void installedGameDetailOffersToPlayIt() {
		// Registers the game's package as installed with a launcher, so the row offers 开始玩 instead
		// of a download.
		ComponentName launcher = GameRowsTest.installed("com.example.starracer");
		try {
			GiftDetailActivity detail = detailFromHome(0);
			Button button = (Button) detail.findViewById(R.id.operateButton);
			Wait.until("the download row", () -> "开始玩".equals(button.getText().toString()));
			button.performClick();
			assertEquals(launcher, shadowOf(detail.getApplication()).getNextStartedActivity().getComponent());
		} finally {
			// installInfos is static, so the package is removed even when an assertion fails.
			InstalledAppInfoService.installInfos.remove("com.example.starracer");
		}
	}

	@Test
	public void collectWithoutLoginShowsTheServersMessage() {
		// Logging out first makes the server refuse the collect, and its message becomes the
		// toast.
		AppContext.getInstance().Logout();
		GiftDetailActivity detail = detailFromHome(0);
		((CheckBox) detail.findViewById(R.id.checkBox1)).setChecked(true);
		Wait.until("the collect toast", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("please log in", ShadowToast.getTextOfLatestToast());
	}

	/** The claim screen of a card, opened from the gift list of the game in home row position. */
	private static WebViewActivity cardFromDetail(int position, String cardName) {
		GiftDetailActivity detail = detailFromHome(position);
		detail.findViewById(R.id.textView3).performClick();
		ListView gifts = (ListView) detail.findViewById(R.id.giftMsgList);
		Wait.until("the gift list", () -> gifts.getCount() > 0);
		for (int i = 0; i < gifts.getCount(); i++) {
			// Gift rows are maps. The row whose title equals cardName is clicked, and its started
			// intent builds the card screen.
			if (String.valueOf(((java.util.Map<?, ?>) gifts.getItemAtPosition(i)).get("title")).equals(cardName)) {
				shadowOf(gifts).performItemClick(i);
			}
		}
		return Robolectric.buildActivity(WebViewActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
	}

	private static Dialog claim(WebViewActivity card) {
		// Remembers the latest dialog, so the wait ends only once a different dialog is shown.
		Dialog before = ShadowDialog.getLatestDialog();
		card.findViewById(R.id.linhaoBtn).performClick();
		Wait.until("the dialog", () -> ShadowDialog.getLatestDialog() != before);
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void claimShowsTheCodeAndCopiesIt() {
		login();
		WebViewActivity card = cardFromDetail(2, "Newbie Gift");
		// The Newbie Gift of the game at row 2 is card 3, and its info page url ends with that id.
		assertTrue(shadowOf((WebView) card.findViewById(R.id.webView)).getLastLoadedUrl().endsWith("/cardinfo/cardid/3"));
		Dialog dialog = claim(card);
		String code = ((TextView) dialog.findViewById(R.id.cardText)).getText().toString();
		// Only the prefix of the issued code is fixed, so the check uses startsWith.
		assertTrue(code, code.startsWith("G3"));
		Button copy = (Button) dialog.findViewById(R.id.buttonCopy);
		assertEquals("复制", copy.getText().toString());
		copy.performClick();
		// Copying puts the code on the clipboard and closes the dialog.
		assertEquals(code, ((android.text.ClipboardManager) card.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
		assertTrue(!dialog.isShowing());
		AppContext.getInstance().Logout();
	}

	@Test
	public void cardWithNoneLeftShowsTheServersMessage() {
		login();
		Dialog dialog = claim(cardFromDetail(0, "VIP Gift"));
		// With no codes left, the dialog text holds the server's message and the button reads 确定
		// instead of 复制.
		assertEquals("no codes left for this card", ((TextView) dialog.findViewById(R.id.cardText)).getText().toString());
		assertEquals("确定", ((Button) dialog.findViewById(R.id.buttonCopy)).getText().toString());
		AppContext.getInstance().Logout();
	}

	@Test
	public void claimWithoutLoginLogsInFirstThenClaims() {
		AppContext.getInstance().Logout();
		WebViewActivity card = cardFromDetail(2, "Holiday Gift");
		// Without a login, the claim button starts the login screen for a result instead of
		// claiming.
		card.findViewById(R.id.linhaoBtn).performClick();
		Intent loginIntent = shadowOf(card).getNextStartedActivityForResult().intent;
		assertEquals(Login_MainActivity.class.getName(), loginIntent.getComponent().getClassName());
		Login_MainActivity login = Robolectric.buildActivity(Login_MainActivity.class, loginIntent).setup().get();
		((TextView) login.findViewById(R.id.editUser)).setText("tester");
		((TextView) login.findViewById(R.id.editPassword)).setText("123456");
		login.findViewById(R.id.button1).performClick();
		// The login screen finishes once the server accepts the credentials.
		Wait.until("the login", login::isFinishing);
		Dialog before = ShadowDialog.getLatestDialog();
		// The login result is handed to the card screen by hand. It then goes on to claim the
		// Holiday Gift, card 4.
		shadowOf(card).receiveResult(loginIntent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		Wait.until("the dialog", () -> ShadowDialog.getLatestDialog() != before);
		String code = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.cardText)).getText().toString();
		assertTrue(code, code.startsWith("G4"));
		AppContext.getInstance().Logout();
	}
}
