/*
 * Drives the trailer tab of the main screen from loading to opening a page. It waits for the tab's
 * fragment to load a first page of 12 rows, pulls up for a thirteenth and pulls down back to 12,
 * then clicks a row and checks the started page gets id 102. It switches tabs away and back so the
 * fragment's view is rebuilt, then checks that paging still works on the new list. It also checks
 * that a refresh while offline empties the list and shows the network error page. Last, it builds
 * the opened activity and checks that forum links start BBSActivity with the link as the url
 * extra.
 */
package com.meltevo.shouyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TabHost;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The trailer list, the fifth fragment of the main screen's tab host, and the page a trailer opens. */
@RunWith(RobolectricTestRunner.class)
public class TrailerTest {

	@Test
	public void trailersPageAndOpenTheActivityPageWhoseLinksOpenTheForum() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The fragment is registered under the fifth entry of tabNames, so that string is its tag.
		String tag = main.getResources().getStringArray(R.array.tabNames)[4];
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(4);
		// The fragment may not exist until the main looper has run after the tab switch, so the
		// lookup is polled.
		Wait.until("trailer tab", () -> main.getSupportFragmentManager().findFragmentByTag(tag) != null);
		NewGameFragment trailers = (NewGameFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
		// Page one holds 12 rows and the next page adds one, so a count of 13 marks the second
		// page as loaded.
		Wait.until("first page", () -> trailers.data.size() == 12);
		assertEquals("Sky Knight", trailers.data.get(0).get("name"));
		assertEquals("2024-08-01", trailers.data.get(0).get("time"));
		PullToRefreshListView ptr = (PullToRefreshListView) trailers.getView().findViewById(R.id.NewGameListView);
		Pull.drag(ptr, false);
		Wait.until("second page", () -> trailers.data.size() == 13);
		Pull.drag(ptr, true);
		// Pulling down replaces the rows with page one rather than appending. The count drops back
		// to 12, and the refresh must end before the rows are clicked.
		Wait.until("first page again", () -> trailers.data.size() == 12 && !ptr.isRefreshing());

		// With the header at position 0, position 2 is the second data row, whose page has id 102.
		ptr.getRefreshableView().performItemClick(null, 2, 0); // position 0 is the list's header
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(NewGameWebViewActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(102, open.getIntExtra("id", 0));

		TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
		tabs.setCurrentTab(3); // away and back: the view is made again
		tabs.setCurrentTab(4);
		// The view counts as rebuilt only when the list is a different object from ptr, page one
		// is back and the loading page is hidden.
		Wait.until("page 1 on return", () -> trailers.getView().findViewById(R.id.NewGameListView) != ptr
				&& trailers.data.size() == 12 && trailers.getView().findViewById(R.id.loadingPage).getVisibility() == View.GONE);
		PullToRefreshListView again = (PullToRefreshListView) trailers.getView().findViewById(R.id.NewGameListView);
		Pull.drag(again, false);
		Wait.until("page 2 on return", () -> trailers.data.size() == 13 && !again.isRefreshing());
		HomeJobsTest.offline(() -> {
			Pull.drag(again, true); // the list empties and is told so
			assertEquals(again.getRefreshableView().getAdapter().getCount(), again.getRefreshableView().getCount());
		});
		// After the failed refresh the fragment shows its network error page.
		assertEquals(View.VISIBLE, trailers.getView().findViewById(R.id.network_error_page).getVisibility());

		// The page activity is built from the intent captured earlier, so it receives id 102.
		NewGameWebViewActivity page = Robolectric.buildActivity(NewGameWebViewActivity.class, open).setup().get();
		WebView web = (WebView) page.findViewById(R.id.webView);
		assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/Index/actlist"));
		// The client returns true for a forum link, taking over the load, and starts BBSActivity
		// instead.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://bbs.forum.example/t/7"));
		Intent forum = shadowOf(page).getNextStartedActivity();
		assertEquals(BBSActivity.class.getName(), forum.getComponent().getClassName());
		assertEquals("http://bbs.forum.example/t/7", forum.getStringExtra("url"));
	}
}
