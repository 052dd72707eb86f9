/*
 * Drives the genre screens under Robolectric and checks what they show against the server's data.
 * The first test clicks the third tab of MainActivity and finds GameCategoryFragment by its
 * fragment tag. It switches to the fourth tab and back so the fragment rebuilds its view, then
 * checks that the genre list still holds five entries and that a grid click starts
 * GameDetailListActivity with all genre names and ids. The second test starts
 * GameDetailListActivity directly with those extras and follows its pager lists through a sort
 * tab, a genre strip click and a row click.
 */
package com.meltevo.shouyou;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.meltevo.shouyou.bean.GameInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The genre tab of the main screen and the genre's games by sort order. */
@RunWith(RobolectricTestRunner.class)
public class GenreTest {

	/**
	 * Reads the game id of each adapter item in adapter order. The waits below compare the result
	 * with whole lists, so both order and count must match: [9, 4, 12] does not equal [4, 12, 9].
	 */
	private static List<Integer> gameIds(ListView list) {
		List<Integer> ids = new ArrayList<Integer>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			ids.add(((GameInfo) adapter.getItem(i)).getGameid());
		}
		return ids;
	}

	@Test
	public void genreGridShowsCountsAndOpensGenreGames() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
		// Tab indexes count from 0, so child 2 is the third tab. The fragment is found under its
		// tag only after the tab change is handled, hence the wait instead of a direct lookup.
		tabs.getTabWidget().getChildAt(2).performClick();
		Wait.until("genre tab", () -> main.getSupportFragmentManager().findFragmentByTag("分类") != null);
		GameCategoryFragment genres = (GameCategoryFragment) main.getSupportFragmentManager().findFragmentByTag("分类");
		// The data list fills asynchronously, and reaching exactly 5 marks the first load as done.
		Wait.until("genres", () -> genres.data.size() == 5);
		// Keeps the first grid so the wait below can tell when a new view has replaced it; the
		// fragment object stays the same and keeps its data list.
		GridView first = (GridView) genres.getView().findViewById(R.id.GameCategoryGridView);
		tabs.getTabWidget().getChildAt(3).performClick(); // away and back: the view is made again
		tabs.getTabWidget().getChildAt(2).performClick();
		Wait.until("the view made again", () -> genres.getView().findViewById(R.id.GameCategoryGridView) != first);
		Wait.until("genres again", () -> genres.data.size() >= 5);
		// The rebuilt view loads the genres again into the same list. Waiting, sleeping and
		// draining the main looper before asserting exactly 5 catches a second load that appends
		// instead of replacing, which would give 10.
		Thread.sleep(500);
		ShadowLooper.idleMainLooper();
		assertEquals(5, genres.data.size());
		assertEquals("RPG", genres.data.get(0).get("type"));
		assertEquals("共有4款", genres.data.get(0).get("data"));

		GridView grid = (GridView) genres.getView().findViewById(R.id.GameCategoryGridView);
		// Position 1 is the second genre, Puzzle with id 2. The intent must also carry all five
		// names and ids, which the next screen's genre strip uses.
		grid.performItemClick(null, 1, 1);
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(GameDetailListActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("Puzzle", next.getStringExtra("currentType"));
		assertEquals(2, next.getIntExtra("currentId", 0));
		assertEquals(5, next.getStringArrayListExtra("types").size());
		assertEquals(5, next.getIntegerArrayListExtra("ids").size());
	}

	@Test
	public void genreGamesBySortTabAndGenreStrip() {
		// These are the same five names and ids the grid hands over, with Puzzle (id 2)
		// preselected, so the screen starts without going through MainActivity.
		ArrayList<String> types = new ArrayList<String>(List.of("RPG", "Puzzle", "Racing", "Strategy", "Casual"));
		ArrayList<Integer> ids = new ArrayList<Integer>(List.of(1, 2, 3, 4, 5));
		Intent intent = new Intent().putStringArrayListExtra("types", types).putIntegerArrayListExtra("ids", ids)
				.putExtra("currentType", "Puzzle").putExtra("currentId", 2);
		GameDetailListActivity screen = Robolectric.buildActivity(GameDetailListActivity.class, intent).setup().get();
		TextView title = (TextView) screen.getSupportActionBar().getCustomView().findViewById(R.id.actionBarTitle);
		assertEquals("Puzzle", title.getText().toString());
		ViewPager pager = (ViewPager) screen.findViewById(R.id.viewpager);
		// Pager children 0 and 2 are taken as the recommended and newest pages. Each holds its own
		// gameListView, so the lookup is scoped to the child.
		ListView recommend = (ListView) pager.getChildAt(0).findViewById(R.id.gameListView);
		ListView newest = (ListView) pager.getChildAt(2).findViewById(R.id.gameListView);
		// Only the recommended page loads on start; for Puzzle its order is 9, 4, 12, while the
		// newest order of the same games is 4, 12, 9.
		Wait.until("recommended", () -> gameIds(recommend).equals(List.of(9, 4, 12)));

		screen.findViewById(R.id.newest).performClick();
		Wait.until("newest", () -> gameIds(newest).equals(List.of(4, 12, 9)));

		ViewGroup strip = (ViewGroup) screen.findViewById(R.id.gameCategoryRoot);
		Wait.until("genre strip", () -> strip.getChildCount() == 5);
		// Child 2 of the strip is Racing. Clicking its label retitles the bar at once, while the
		// lists reload asynchronously.
		strip.getChildAt(2).findViewById(R.id.gameType).performClick();
		assertEquals("Racing", title.getText().toString());
		Wait.until("newest racing games", () -> gameIds(newest).equals(List.of(2, 13, 7)));
		// Switching genre reloads the sort tab on show (newest) and leaves the recommended list
		// empty instead of keeping Puzzle rows. The size column shows game 2 as 2MB.
		assertEquals("2MB", ((TextView) newest.getAdapter().getView(0, null, newest).findViewById(R.id.GameSizeTextView)).getText().toString());
		assertEquals(0, recommend.getAdapter().getCount());

		// Builds a fresh row view for position 0 and clicks it. The row starts GiftDetailActivity
		// for game 2 with request code 1, where the gift tab and search pass 2.
		newest.getAdapter().getView(0, null, newest).performClick();
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(GiftDetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(2, next.getIntExtra("gameid", 0));
		assertEquals(1, next.getIntExtra("request", 0));
	}
}
