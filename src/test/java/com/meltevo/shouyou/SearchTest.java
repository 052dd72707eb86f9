/*
 * Drives SearchActivity. A keyword search fills the expandable list with groups, and expanding
 * group 0 shows a child row whose gift link starts GiftDetailActivity. A search without matches
 * empties the list, and the clear button empties the keyword.
 */
package com.meltevo.shouyou;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	@Test
	public void searchListsGamesWhoseLinksOpenDetail() {
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
		EditText key = (EditText) search.findViewById(R.id.keyWord);
		ExpandableListView list = (ExpandableListView) search.findViewById(R.id.expandableListView1);
		key.setText("star");
		search.findViewById(R.id.searchBtn).performClick();
		// The keyword star matches 3 games.
		Wait.until("results", () -> list.getExpandableListAdapter().getGroupCount() == 3);
		list.expandGroup(0);
		Wait.until("child row", () -> list.findViewById(R.id.gift) != null);
		assertEquals("1M", ((TextView) list.getChildAt(0).findViewById(R.id.GameSizeTextView)).getText().toString());
		list.findViewById(R.id.gift).performClick();
		Intent next = shadowOf(search).getNextStartedActivity();
		assertEquals(GiftDetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(1, next.getIntExtra("gameid", 0));
		// The default of -1 tells a missing extra apart from 0; search passes request code 2.
		assertEquals(2, next.getIntExtra("request", -1));

		key.setText("nothing like this");
		search.findViewById(R.id.searchBtn).performClick();
		Wait.until("empty list", () -> list.getExpandableListAdapter().getGroupCount() == 0);
		search.findViewById(R.id.clearText).performClick();
		assertEquals("", key.getText().toString());
	}
}
