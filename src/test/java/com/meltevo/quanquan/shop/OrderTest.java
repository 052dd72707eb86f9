/*
 * Drives the shop ordering flow through Robolectric-built activities: from goods detail to the
 * order screen, the quantity buttons, choosing a delivery address, placing the order, the
 * order-done page and the points record page. When one screen starts another, Robolectric only
 * records the intent, so each step builds the next activity from the intent taken off the shadow's
 * queue, and getNextStartedActivity consumes it. Users, addresses, gold and trades are set up
 * through Server and ShopUsers calls before a screen opens. Results are checked on screen and,
 * where gold moves, as server-side gold afterwards.
 */
package com.meltevo.quanquan.shop;

import com.meltevo.shouyou.Server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.meltevo.quanquan.myinfo.MyInfoActivity;
import com.meltevo.shouyou.R;
import com.meltevo.shouyou.Wait;
import com.meltevo.shouyou.bean.User;
import com.meltevo.shouyou.util.Des;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Order screen, order done and the points record, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OrderTest {

	/**
	 * Casts without a check, so a missing id throws NullPointerException and a view that is not a
	 * TextView throws ClassCastException.
	 */
	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** A page of the site as the app's web views load it. */
	static String page(String url) throws Exception {
		// Try-with-resources closes the stream even if reading fails; the whole body is read into
		// memory and decoded as UTF-8, so callers can search it as one string.
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** The order screen as the goods detail's "exchange" button opens it. */
	static ExchangeQueryActivity openOrder(String gid) {
		Intent it = new Intent(RuntimeEnvironment.getApplication(), ShoppingDetailActivity.class).putExtra("gid", gid);
		// setup() takes the detail through create, start and resume, so its exchange button is
		// wired before the click.
		ShoppingDetailActivity detail = Robolectric.buildActivity(ShoppingDetailActivity.class, it).setup().get();
		detail.findViewById(R.id.shop_detail_want_exchange).performClick();
		// The click only records the intent; building the order screen from it gives that screen
		// the same gid extra the detail received.
		ExchangeQueryActivity order = Robolectric.buildActivity(ExchangeQueryActivity.class,
				shadowOf(detail).getNextStartedActivity()).setup().get();
		// The bottom total stays empty until the goods info has arrived, so once it is non-empty
		// callers can read title, price and totals without waiting again.
		Wait.until("goods info", () -> text(order, R.id.shop_exchange_query_total_bottom).length() > 0);
		return order;
	}

	@Test
	public void orderShowsGoodsChangesQuantityAndSpendsPoints() throws Exception {
		User u = ShopUsers.tester();
		// Gold is read before ordering so the spend can be checked as a difference rather than as
		// an absolute balance.
		int before = Server.gold(u);
		ExchangeQueryActivity order = openOrder("1");
		assertEquals("QQ Coins x10", text(order, R.id.shop_exchange_query_title));
		assertEquals("100", text(order, R.id.shop_exchange_query_price));
		// Goods 1 is expected to show no address block, unlike goods 7 in the shipping tests
		// below.
		assertEquals(View.GONE, order.findViewById(R.id.shop_query_addr_framelayout).getVisibility());
		// Quantity starts at 1: plus, plus, minus gives 2, 3, 2, and at a price of 100 both totals
		// read 200.
		order.findViewById(R.id.shop_point_query_plus).performClick();
		order.findViewById(R.id.shop_point_query_plus).performClick();
		order.findViewById(R.id.shop_point_query_minus).performClick();
		assertEquals("2", text(order, R.id.shop_point_query_purchase_num));
		assertEquals("2", text(order, R.id.shop_exchange_query_goods_num));
		assertEquals("200", text(order, R.id.shop_exchange_query_total_count));
		assertEquals("200", text(order, R.id.shop_exchange_query_total_bottom));
		order.findViewById(R.id.shop_exchange_query_queren).performClick();
		// peek leaves the intent queued, so the next line can still take it.
		Wait.until("order placed", () -> shadowOf(order).peekNextStartedActivity() != null);
		Intent done = shadowOf(order).getNextStartedActivity();
		assertEquals(ExchangeSuccessActivity.class.getName(), done.getComponent().getClassName());
		assertTrue(done.getStringExtra("orderid").length() > 0);
		// The server must have charged exactly quantity times price: 2 x 100 = 200 gold.
		assertEquals(before - 200, Server.gold(u));
		assertTrue(order.isFinishing());
	}

	@Test
	public void quantityStartsAtOneOnEveryOrderScreenAndNeverDropsBelowOne() {
		// Raising the first screen's quantity must not carry over; the second screen for the same
		// goods starts again at 1.
		ExchangeQueryActivity first = openOrder("2");
		first.findViewById(R.id.shop_point_query_plus).performClick();
		ExchangeQueryActivity second = openOrder("2");
		second.findViewById(R.id.shop_point_query_plus).performClick();
		assertEquals("2", text(second, R.id.shop_point_query_purchase_num));
		// One plus on the new screen gives 2, and 2 x 200 for goods 2 reads 400.
		assertEquals("400", text(second, R.id.shop_exchange_query_total_bottom));
		// Two minus taps from 2 go to 1 and then stay at 1, the floor.
		second.findViewById(R.id.shop_point_query_minus).performClick();
		second.findViewById(R.id.shop_point_query_minus).performClick();
		assertEquals("1", text(second, R.id.shop_point_query_purchase_num));
	}

	@Test
	public void plusAndMinusBeforeTheGoodsInfoLeaveTheQuantityAlone() throws Exception {
		// The order screen is built directly, not through the detail, and inside
		// Server.unreachable; with no goods info, plus and minus must leave the quantity at 1.
		Server.unreachable(() -> {
			Intent it = new Intent(RuntimeEnvironment.getApplication(), ExchangeQueryActivity.class).putExtra("gid", "1");
			ExchangeQueryActivity order = Robolectric.buildActivity(ExchangeQueryActivity.class, it).setup().get();
			order.findViewById(R.id.shop_point_query_plus).performClick();
			order.findViewById(R.id.shop_point_query_minus).performClick();
			assertEquals("1", text(order, R.id.shop_point_query_purchase_num));
			// Server.unreachable hands back the block's result, which the sign-in tests use;
			// nothing is needed here.
			return null;
		});
	}

	@Test
	public void shippedGoodsUseDefaultAddressOrOneChosenFromTheListAndTooFewPointsShowTheServerMessage()
			throws Exception {
		User u = Server.freshUser("shop");
		// Ann is saved as the default and Bob as a second address; the list below expects Bob at
		// row 1.
		ShopUsers.address(u, "Ann", true);
		ShopUsers.address(u, "Bob", false);
		ExchangeQueryActivity order = openOrder("7");
		// openOrder only waits for the total, so the receiver name needs its own wait.
		Wait.until("default address", () -> text(order, R.id.shop_query_exchange_receiver_name).equals("Ann"));
		// The address line joins province, city, region and street: "P" + "C" + "R" + "AnnSt"
		// reads PCRAnnSt.
		assertEquals("PCRAnnSt", text(order, R.id.shop_query_exchange_addr));
		order.findViewById(R.id.shop_query_receive_info_ll).performClick();
		Intent pick = shadowOf(order).getNextStartedActivity();
		PlaceOfDeliveryActivity list = Robolectric.buildActivity(PlaceOfDeliveryActivity.class, pick).setup().get();
		android.widget.ListView rows = (android.widget.ListView) list.findViewById(R.id.shop_place_addr_info);
		// Both saved addresses must be laid out as rows before one can be clicked.
		Wait.until("addresses", () -> rows.getChildCount() == 2);
		// Picking a row finishes the list with a result carrying that address.
		rows.performItemClick(rows.getChildAt(1), 1, 0);
		assertTrue(list.isFinishing());
		// Robolectric does not pass a result back on its own, so the test delivers the list's
		// result code and intent to the order screen.
		shadowOf(order).receiveResult(pick, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		assertEquals("Bob", text(order, R.id.shop_query_exchange_receiver_name));
		assertEquals("PCRBobSt", text(order, R.id.shop_query_exchange_addr));
		// This user earned no gold, so the order for goods 7 is refused and the server's message
		// appears as a toast instead of the done page.
		order.findViewById(R.id.shop_exchange_query_queren).performClick();
		Wait.until("refusal", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("not enough gold", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withoutAnAddressTheNewAddressButtonOpensTheForm() throws Exception {
		Server.freshUser("shop");
		ExchangeQueryActivity order = openOrder("7");
		// With no saved address, the order screen for goods 7 shows the new-address button.
		Wait.until("new address button",
				() -> order.findViewById(R.id.shop_new_addr_if_none_ll).getVisibility() == View.VISIBLE);
		order.findViewById(R.id.shop_new_addr_if_none_btn).performClick();
		assertEquals(NewPlaceOfDeliActivity.class.getName(),
				shadowOf(order).getNextStartedActivity().getComponent().getClassName());
		// The button opens the address form and also finishes the order screen.
		assertTrue(order.isFinishing());
	}

	@Test
	public void orderDonePageLoadsTheOrderAndConfirmOrBackReturnToTheShop() throws Exception {
		User u = ShopUsers.tester();
		// The trade is placed by a direct Server call, not through the UI, to get a real order id
		// for the done page's extras.
		String orderid = Server.call("api", "trade", "username", u.getName(), "sessionid", u.getSessionid(),
				"gid", "1", "amount", "1").getJSONObject("data").getString("orderid");
		Intent it = new Intent(RuntimeEnvironment.getApplication(), ExchangeSuccessActivity.class)
				.putExtra("username", u.getName()).putExtra("sessionid", u.getSessionid()).putExtra("orderid", orderid);
		ExchangeSuccessActivity done = Robolectric.buildActivity(ExchangeSuccessActivity.class, it).setup().get();
		// The done page's URL is built from the order id and an encoded username|sessionid pair,
		// the same u parameter the record page uses.
		String url = shadowOf((WebView) done.findViewById(R.id.shop_exchange_succ_web)).getLastLoadedUrl();
		assertEquals("https://api.shop.example/index.php/Index/order?ordersn=" + orderid + "&u="
				+ Des.encode(u.getName() + "|" + u.getSessionid()), url);
		// The page is fetched over http and must list the traded line with quantity 1.
		assertTrue(page(url.replaceFirst("^https:", "http:")).contains("1 x QQ Coins x10"));
		// The confirm button is found by position, as the third child of the layout root;
		// reordering the layout would make this click a different view.
		ViewGroup root = (ViewGroup) ((ViewGroup) done.findViewById(android.R.id.content)).getChildAt(0);
		root.getChildAt(2).performClick();
		assertEquals(ShopActivity.class.getName(), shadowOf(done).getNextStartedActivity().getComponent().getClassName());
		assertTrue(done.isFinishing());
		// The first screen is already finishing, so the same intent builds a second one to test
		// the back key on its own.
		ExchangeSuccessActivity again = Robolectric.buildActivity(ExchangeSuccessActivity.class, it).setup().get();
		// onKeyDown is called directly with a back key-down event, which must also return to the
		// shop and finish.
		again.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(ShopActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
		assertTrue(again.isFinishing());
	}

	@Test
	public void pointsRecordFromMyAccountLoadsTheUsersRecordPage() throws Exception {
		User u = Server.freshUser("shop");
		ShopUsers.address(u, "Ann", true);
		// Seven shares at 20 gold each give 140 gold, enough for both trades below.
		ShopUsers.earn(u, 7);
		for (String gid : new String[] { "7", "9" }) {
			// One of each goods is bought by direct Server calls, so the record has two entries.
			Server.call("api", "trade", "username", u.getName(), "sessionid", u.getSessionid(), "gid", gid, "amount", "1");
		}
		MyInfoActivity me = Robolectric.buildActivity(MyInfoActivity.class).setup().get();
		me.findViewById(R.id.myinfo_main_view_record).performClick();
		PointUsingRecord record = Robolectric.buildActivity(PointUsingRecord.class,
				shadowOf(me).getNextStartedActivity()).setup().get();
		assertEquals("https://api.points.example/index.php/Index/mygoldrecord?u="
				+ Des.encode(u.getName() + "|" + u.getSessionid()),
				shadowOf((WebView) record.findViewById(R.id.myinfo_viewrecord_web)).getLastLoadedUrl());
		// the stand-in serves the site over plain http
		String page = page(shadowOf((WebView) record.findViewById(R.id.myinfo_viewrecord_web)).getLastLoadedUrl()
				.replaceFirst("^https:", "http:"));
		// (?s) lets .* cross line breaks; the balance must come first (140 - 80 - 50 = 10), then
		// each trade with its delivery address, in this order. The page is the failure message, so
		// a mismatch prints what was served.
		assertTrue(page, page.matches("(?s).*Gold record of " + u.getName() + ": 10 gold.*1 x Keychain for 80 gold.*"
				+ "to Ann, PCRAnnSt.*1 x Sticker Pack for 50 gold.*to Ann, PCRAnnSt.*"));
	}
}
