/*
 * Opens the fourth tab of MainActivity and checks ServerFragment. Its title shows today's date,
 * and its list loads 12 openings, then adds the next page when the last row is selected. This
 * holds after a failed offline try and after the tab's view is rebuilt.
 */
package com.meltevo.shouyou;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The server-opening tab of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class ServerTabTest {

	@Test
	public void listsTodaysOpeningsAndLoadsNextPageAtTheEnd() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
		tabs.getTabWidget().getChildAt(3).performClick();
		Wait.until("server tab", () -> main.getSupportFragmentManager().findFragmentByTag("开服") != null);
		ServerFragment servers = (ServerFragment) main.getSupportFragmentManager().findFragmentByTag("开服");
		// The title and the first row's time both come from today's date, so the expected texts
		// are formatted at run time.
		assertEquals(new SimpleDateFormat("yyyy年MM月dd日").format(new Date()),
				((TextView) servers.getView().findViewById(R.id.timeTitle)).getText().toString());
		ListView list = (ListView) servers.getView().findViewById(R.id.serverListView);
		Wait.until("first page", () -> list.getCount() == 12);
		Wait.until("first row", () -> list.getChildCount() > 0);
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		assertEquals(today + " 10:00", ((TextView) list.getChildAt(0).findViewById(R.id.ServerTime)).getText().toString());
		assertEquals("/21服", ((TextView) list.getChildAt(0).findViewById(R.id.ServerIdTextView)).getText().toString());

		HomeJobsTest.offline(() -> list.setSelection(11)); // page 2 fails
		list.setSelection(11);
		// Page 2 holds one row: 12 + 1 = 13.
		Wait.until("second page", () -> list.getCount() == 13);

		tabs.getTabWidget().getChildAt(2).performClick(); // away and back: the view is made again
		tabs.getTabWidget().getChildAt(3).performClick();
		Wait.until("the view made again", () -> servers.getView().findViewById(R.id.serverListView) != list);
		ListView again = (ListView) servers.getView().findViewById(R.id.serverListView);
		// At least 12 lets the wait pass whether or not the list still holds page 2; selecting the
		// last row must then give exactly 13.
		Wait.until("first page on return", () -> again.getCount() >= 12);
		again.setSelection(again.getCount() - 1);
		Wait.until("second page on return", () -> again.getCount() == 13);
	}
}
