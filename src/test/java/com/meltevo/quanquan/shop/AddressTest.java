/*
 * Tests the shop's delivery addresses: the list and its manage dialog, the new-or-edit form with
 * its region wheels and contact picker, the standalone region picker, and a form save feeding an
 * order. Users and addresses are created through Server.freshUser and ShopUsers.address and read
 * back with addresses, a useraddress call. Screens are built with Robolectric, started intents are
 * taken from the shadows and built by hand, and Wait.until covers server replies and background
 * loads; settle moves a wheel as a finger would, so the wheel's own scroll handling chooses the
 * row.
 */
package com.meltevo.quanquan.shop;

import com.meltevo.shouyou.Server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lee.wheel.widget.WheelView;
import com.meltevo.shouyou.R;
import com.meltevo.shouyou.Wait;
import com.meltevo.shouyou.bean.User;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Address list, address form and the region picker, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AddressTest {

	/** The phone's contacts: one entry whose number has separators. */
	public static class Contacts extends ContentProvider {
		public boolean onCreate() {
			return true;
		}

		/**
		 * Every query gets the same single row whatever the uri or selection; MatrixCursor.addRow
		 * throws IllegalArgumentException unless the caller's projection has exactly four columns,
		 * which take the values in order.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(projection);
			c.addRow(new Object[] { "Zed", "Z", 1, "138-0000 1111" });
			return c;
		}

		public String getType(Uri uri) {
			return null;
		}

		/**
		 * Writes are ignored: insert returns null and delete and update report no rows changed.
		 */
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** Drags a wheel slowly to the given row, lets go, and lets it settle. */
	static void settle(WheelView wheel, int row) {
		// Waits until the wheel has a child for the target row and its rows have height, so the
		// drag distance can be computed.
		Wait.until("wheel rows", () -> wheel.getChildCount() > row && wheel.getChildAt(0).getHeight() > 0);
		// Distance to drag: row 1, rows 40 pixels high and no scroll yet give 40, so the finger
		// goes from y 300 to 260 and the content moves up one row.
		float dy = row * wheel.getChildAt(0).getHeight() - wheel.getScrollY();
		long t = SystemClock.uptimeMillis();
		// The move comes a second after the down and the up a second later at the same spot, so
		// the release carries no speed to fling with; idling the main looper for a second lets the
		// wheel finish settling.
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 300, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, 5, 300 - dy, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, 5, 300 - dy, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/**
	 * Wraps any failure in AssertionError so the call can sit inside expressions without a throws
	 * clause.
	 */
	static JSONArray addresses(User u) {
		try {
			return Server.call("api", "useraddress", "username", u.getName(), "sessionid", u.getSessionid())
					.getJSONArray("data");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void listShowsAddressesTheManageDialogMarksTheDefaultAndOpensOneForEditingAndNewOpensTheForm()
			throws Exception {
		User u = Server.freshUser("shop");
		ShopUsers.address(u, "Ann", false);
		String bob = ShopUsers.address(u, "Bob", true);
		PlaceOfDeliveryActivity list = Robolectric.buildActivity(PlaceOfDeliveryActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), PlaceOfDeliveryActivity.class)).setup().get();
		ListView rows = (ListView) list.findViewById(R.id.shop_place_addr_info);
		Wait.until("addresses", () -> rows.getChildCount() == 2);
		assertEquals("Ann", ((TextView) rows.getChildAt(0).findViewById(R.id.shop_query_newplace_receiver_name)).getText());

		list.findViewById(R.id.shop_place_edit).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView manage = (ListView) dialog.findViewById(R.id.shop_manage_place_listview);
		Wait.until("manage rows", () -> manage.getChildCount() == 2);
		// Only the default address's row shows the default marker.
		assertEquals(View.GONE, manage.getChildAt(0).findViewById(R.id.shop_query_manage_default).getVisibility());
		assertEquals(View.VISIBLE, manage.getChildAt(1).findViewById(R.id.shop_query_manage_default).getVisibility());
		// Choosing a row in the manage dialog dismisses it and opens the form in edit mode with
		// that address's fields as extras and its id under addr_id.
		manage.performItemClick(manage.getChildAt(1), 1, 0);
		Intent edit = shadowOf(list).getNextStartedActivity();
		assertEquals(NewPlaceOfDeliActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals("Bob", edit.getStringExtra("name"));
		assertEquals("1", edit.getStringExtra("isdefault"));
		assertEquals(bob, edit.getStringExtra("addr_id"));
		assertFalse(dialog.isShowing());

		list.findViewById(R.id.shop_place_newaddr).performClick();
		assertEquals(NewPlaceOfDeliActivity.class.getName(),
				shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		assertTrue(list.isFinishing());
	}

	@Test
	public void newAddressFromWheelsAndContactsIsSavedAndUsedForTheOrder() throws Exception {
		// Registering Contacts under the contacts authority routes the form's contact query to the
		// single row above.
		Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
		User u = Server.freshUser("shop");
		// openOrder for goods 7 with no address yet, so the order page offers the new-address
		// button.
		ExchangeQueryActivity order = OrderTest.openOrder("7");
		Wait.until("new address button",
				() -> order.findViewById(R.id.shop_new_addr_if_none_ll).getVisibility() == View.VISIBLE);
		order.findViewById(R.id.shop_new_addr_if_none_btn).performClick();
		NewPlaceOfDeliActivity form = Robolectric.buildActivity(NewPlaceOfDeliActivity.class,
				shadowOf(order).getNextStartedActivity()).setup().get();

		// Focus on the region field shows the wheels; the field stays empty until a wheel moves.
		form.findViewById(R.id.shop_provice_city).requestFocus();
		assertEquals(View.VISIBLE, form.findViewById(R.id.shop_newplace_wheelview).getVisibility());
		assertEquals("", OrderTest.text(form, R.id.shop_provice_city));
		settle((WheelView) form.findViewById(R.id.wheel_district), 1);
		assertEquals("广东省广州市海珠区", OrderTest.text(form, R.id.shop_provice_city));

		form.findViewById(R.id.shop_select_contacts).performClick();
		ListView contacts = (ListView) ShadowAlertDialog.getLatestAlertDialog()
				.findViewById(R.id.shop_query_contacts_listview);
		Wait.until("contacts", () -> contacts.getChildCount() == 1);
		// The contact's name is copied and its number loses its separators: 138-0000 1111 becomes
		// 13800001111.
		contacts.performItemClick(contacts.getChildAt(0), 0, 0);
		assertEquals("Zed", OrderTest.text(form, R.id.shop_receiver_name));
		assertEquals("13800001111", OrderTest.text(form, R.id.shop_phone_num));
		form.findViewById(R.id.shop_newplace_default_rl).performClick();
		assertTrue(((CheckBox) form.findViewById(R.id.shop_newplace_default_checkbox)).isChecked());

		// The first save, with no detail address typed yet, is refused at once with the
		// incomplete-address message.
		form.findViewById(R.id.shop_newplace_save_use).performClick();
		assertEquals(form.getString(R.string.addr_not_complete), ShadowToast.getTextOfLatestToast());
		form.findViewById(R.id.shop_newplace_default_rl).performClick();
		assertFalse(((CheckBox) form.findViewById(R.id.shop_newplace_default_checkbox)).isChecked());
		// Another default address is added meanwhile; the form's address, now unchecked, is stored
		// second with isdefault 0.
		ShopUsers.address(u, "Ann", true);
		((EditText) form.findViewById(R.id.shop_detail_addr)).setText("No. 5");
		form.findViewById(R.id.shop_newplace_save_use).performClick();
		Wait.until("saved", form::isFinishing);
		Intent back = shadowOf(form).getNextStartedActivity();
		assertEquals(ExchangeQueryActivity.class.getName(), back.getComponent().getClassName());
		// The form hands the order page one string, region text followed by the detail with no
		// separator, while the server stores province, city, region and street apart.
		assertEquals("广东省广州市海珠区No. 5", back.getStringExtra("addr"));
		assertEquals(2, addresses(u).length());
		JSONObject saved = addresses(u).getJSONObject(1);
		assertEquals("Zed 13800001111 广东省 广州市 海珠区 No. 5 0", saved.getString("consignee") + " "
				+ saved.getString("mobile") + " " + saved.getString("province") + " " + saved.getString("city") + " "
				+ saved.getString("region") + " " + saved.getString("street") + " " + saved.getString("isdefault"));

		ExchangeQueryActivity withAddr = Robolectric.buildActivity(ExchangeQueryActivity.class, back).setup().get();
		assertEquals("Zed", OrderTest.text(withAddr, R.id.shop_query_exchange_receiver_name));
		Wait.until("goods info", () -> OrderTest.text(withAddr, R.id.shop_exchange_query_total_bottom).equals("50"));
		ShopUsers.earn(u, 3);
		withAddr.findViewById(R.id.shop_exchange_query_queren).performClick();
		// Placing the order starts the next screen only after the server answers; its orderid then
		// finds the order page whose text names goods, user, receiver and address.
		Wait.until("order placed", () -> shadowOf(withAddr).peekNextStartedActivity() != null);
		String orderid = shadowOf(withAddr).getNextStartedActivity().getStringExtra("orderid");
		assertTrue(OrderTest.page("http://api.shop.example/index.php/Index/order?ordersn=" + orderid)
				.contains("1 x Sticker Pack for 50 gold, user " + u.getName() + ", to Zed, 广东省广州市海珠区No. 5"));
	}

	@Test
	public void editModeFillsTheFormSavesChangesAndDeletesTheAddress() throws Exception {
		User u = Server.freshUser("shop");
		String ann = ShopUsers.address(u, "Ann", true);
		ShopUsers.address(u, "Bob", false);
		// Extras in the shape the manage dialog sends, so the form opens in edit mode: the region
		// parts are joined into PCR, the default box is checked and delete shows.
		Intent it = new Intent(RuntimeEnvironment.getApplication(), NewPlaceOfDeliActivity.class)
				.putExtra("name", "Ann").putExtra("phone", "139").putExtra("province", "P").putExtra("urban", "C")
				.putExtra("distr", "R").putExtra("detail", "AnnSt").putExtra("isdefault", "1").putExtra("addr_id", ann);
		NewPlaceOfDeliActivity form = Robolectric.buildActivity(NewPlaceOfDeliActivity.class, it).setup().get();
		assertEquals("PCR", OrderTest.text(form, R.id.shop_provice_city));
		assertTrue(((CheckBox) form.findViewById(R.id.shop_newplace_default_checkbox)).isChecked());
		assertEquals(View.VISIBLE, form.findViewById(R.id.shop_newplace_dele_btn).getVisibility());
		form.findViewById(R.id.shop_provice_city).requestFocus();
		// Moving the province wheel puts city and district on their first rows, giving the full
		// text checked below.
		settle((WheelView) form.findViewById(R.id.wheel_province), 1);
		assertEquals("浙江省杭州市上城区", OrderTest.text(form, R.id.shop_provice_city));
		((EditText) form.findViewById(R.id.shop_detail_addr)).setText("Elm St");
		// Server.unreachable runs the block while the server cannot be reached: the save fails
		// with a toast and the form stays open, then the same click succeeds once the block
		// returns.
		Server.unreachable(() -> {
			form.findViewById(R.id.shop_newplace_save_use).performClick();
			Wait.until("the failure", () -> ShadowToast.getTextOfLatestToast() != null);
			return null;
		});
		assertFalse(form.isFinishing());
		form.findViewById(R.id.shop_newplace_save_use).performClick();
		Wait.until("edited", form::isFinishing);
		assertEquals(ExchangeQueryActivity.class.getName(),
				shadowOf(form).getNextStartedActivity().getComponent().getClassName());
		// The edit changed address 0 in place rather than adding one.
		assertEquals("Elm St", addresses(u).getJSONObject(0).getString("street"));
		assertEquals(2, addresses(u).length());

		// The same intent opens edit mode again for the same address id.
		NewPlaceOfDeliActivity again = Robolectric.buildActivity(NewPlaceOfDeliActivity.class, it).setup().get();
		again.findViewById(R.id.shop_provice_city).requestFocus();
		settle((WheelView) again.findViewById(R.id.wheel_district), 1);
		assertEquals("广东省广州市海珠区", OrderTest.text(again, R.id.shop_provice_city));
		settle((WheelView) again.findViewById(R.id.wheel_urban), 1);
		assertEquals("广东省深圳市罗湖区", OrderTest.text(again, R.id.shop_provice_city));
		// Changing the city sends the district wheel back to row 0.
		assertEquals(0, ((WheelView) again.findViewById(R.id.wheel_district)).getSelectedItemPosition());
		again.findViewById(R.id.shop_newplace_dele_btn).performClick();
		Wait.until("deleted", () -> shadowOf(again).peekNextStartedActivity() != null);
		assertEquals(PlaceOfDeliveryActivity.class.getName(),
				shadowOf(again).getNextStartedActivity().getComponent().getClassName());
		JSONArray left = addresses(u);
		// Deleting the default address leaves the other one, and the server now reports it as
		// default.
		assertEquals(1, left.length());
		assertEquals("Bob", left.getJSONObject(0).getString("consignee"));
		assertEquals("1", left.getJSONObject(0).getString("isdefault"));
	}

	@Test
	public void leavingTheFormBeforeTheContactsAreReadIsQuiet() throws Exception {
		Server.freshUser("shop");
		// Exceptions on any thread without its own handler land in thrown; the old default handler
		// is restored before the assertion.
		Throwable[] thrown = new Throwable[1];
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> thrown[0] = e);
		try {
			ActivityController<NewPlaceOfDeliActivity> c = Robolectric.buildActivity(NewPlaceOfDeliActivity.class);
			synchronized (c.get()) { // the contacts query waits until the form is gone
				c.setup().destroy();
			}
			// Half a second lets the waiting contacts query run, and fail if it is going to,
			// before the check.
			Thread.sleep(500);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		assertNull(thrown[0]);
	}

	@Test
	public void comingBackReloadsTheListOnTheMainThread() throws Exception {
		User u = Server.freshUser("shop");
		ShopUsers.address(u, "Ann", true);
		ActivityController<PlaceOfDeliveryActivity> c = Robolectric.buildActivity(PlaceOfDeliveryActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), PlaceOfDeliveryActivity.class)).setup();
		ListView rows = (ListView) c.get().findViewById(R.id.shop_place_addr_info);
		Wait.until("addresses", () -> rows.getChildCount() == 1);
		ShopUsers.address(u, "Bob", false);
		// stop then start triggers the reload; the loop waits up to five seconds, in 10 ms steps,
		// until work is queued on the main looper.
		c.stop().start();
		for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
			Thread.sleep(10);
		}
		assertEquals(rows.getCount(), rows.getAdapter().getCount()); // the list knows what its adapter shows
		Wait.until("the reloaded list", () -> rows.getChildCount() == 2);
	}

	@Test
	public void regionPickerWheelsPickProvinceCityAndDistrict() {
		com.meltevo.quanquan.wheelview.MainActivity picker = Robolectric
				.buildActivity(com.meltevo.quanquan.wheelview.MainActivity.class).setup().get();
		// Each settle moves one wheel and the shown area follows: city row 1 first, then province
		// row 1, then city row 1 and district row 2 within the new province.
		settle((WheelView) picker.findViewById(R.id.wheel_urban), 1);
		assertEquals("广东省深圳市罗湖区", OrderTest.text(picker, R.id.wheel_sel_area));
		settle((WheelView) picker.findViewById(R.id.wheel_province), 1);
		assertEquals("浙江省杭州市上城区", OrderTest.text(picker, R.id.wheel_sel_area));
		settle((WheelView) picker.findViewById(R.id.wheel_urban), 1);
		settle((WheelView) picker.findViewById(R.id.wheel_district), 2);
		assertEquals("浙江省宁波市鄞州区", OrderTest.text(picker, R.id.wheel_sel_area));
	}
}
