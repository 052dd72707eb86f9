package com.meltevo.shouyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.meltevo.shouyou.app.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GiftTabTest {

	private GiftFragment openGiftTab(MainActivity main) {
		main.findViewById(android.R.id.tabhost);
		((android.widget.TabHost) main.findViewById(android.R.id.tabhost)).getTabWidget().getChildAt(1).performClick();
		Wait.until("gift tab", () -> main.getSupportFragmentManager().findFragmentByTag("礼包") != null);
		return (GiftFragment) main.getSupportFragmentManager().findFragmentByTag("礼包");
	}

	@Test
	public void allGiftsListPagesAndOpensGiftPage() {
		AppContext.getInstance().Logout();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		GiftFragment gift = openGiftTab(main);
		Wait.until("gift games", () -> gift.data.size() == 4);
		assertEquals("Star Legend", gift.data.get(0).get("gamename"));
		assertEquals(2, gift.data.get(0).get("count"));
		PullToRefreshListView ptr = (PullToRefreshListView) gift.getView().findViewById(R.id.GiftListView);
		Pull.drag(ptr, false);
		Wait.until("page 2", () -> !ptr.isRefreshing());
		Pull.drag(ptr, true);
		Wait.until("page 1 again", () -> !ptr.isRefreshing());
		assertEquals(4, gift.data.size());
		ListView list = ptr.getRefreshableView();
		list.performItemClick(null, 2, 0);
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(GiftDetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(3, next.getIntExtra("gameid", 0));
		assertEquals(2, next.getIntExtra("request", 0));
	}
}
