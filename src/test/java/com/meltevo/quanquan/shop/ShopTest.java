/*
 * Tests the shop home screen, its hot-goods and all-goods grids, recreation, and the goods detail
 * screen, each built through Robolectric. openShop clears ShopActivity's static uri1 and uri4
 * first: the home test waits for uri4 to become non-null, and a value left by an earlier shop
 * would end that wait at once. clicked performs a click and returns the intent Robolectric
 * recorded, so tests check where a tap leads without running the next screen.
 */
package com.meltevo.quanquan.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.TextView;

import com.meltevo.quanquan.adapter.ShopGridAdapter;
import com.meltevo.quanquan.myinfo.MyInfoActivity;
import com.meltevo.shouyou.R;
import com.meltevo.shouyou.Server;
import com.meltevo.shouyou.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Shop home, hot goods, all goods and goods detail, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {

	private static ShopActivity openShop() {
		ShopActivity.uri1 = ShopActivity.uri4 = null;
		return Robolectric.buildActivity(ShopActivity.class).setup().get();
	}

	private static Intent clicked(android.app.Activity a, int id) {
		a.findViewById(id).performClick();
		// Returns null if the click started nothing; callers then fail on the returned intent.
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void homeOpensRecommendedGoodsHelpPagesAndAccount() {
		ShopActivity shop = openShop();
		Wait.until("recommendations", () -> ShopActivity.uri4 != null);
		int[] pics = { R.id.shop_recommend1, R.id.shop_recommend2, R.id.shop_recommend3, R.id.shop_recommend4 };
		// The four recommended pictures lead, in order, to gids 1 to 4.
		for (int i = 0; i < 4; i++) {
			Intent detail = clicked(shop, pics[i]);
			assertEquals(ShoppingDetailActivity.class.getName(), detail.getComponent().getClassName());
			assertEquals(String.valueOf(i + 1), detail.getStringExtra("gid"));
		}
		int[] help = { R.id.shop_main_exchange_help, R.id.shop_main_how_obtain_point, R.id.shop_main_faq };
		// Help types do not follow button order: exchange help is type 3, how to obtain points
		// type 1, the FAQ type 2.
		String[] types = { "3", "1", "2" };
		for (int i = 0; i < 3; i++) {
			Intent it = clicked(shop, help[i]);
			ExchangeHelpActivity page = Robolectric.buildActivity(ExchangeHelpActivity.class, it).setup().get();
			WebView web = (WebView) page.findViewById(R.id.shop_help_web);
			assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/duihuan?type=" + types[i]));
		}
		assertEquals(MyInfoActivity.class.getName(), clicked(shop, R.id.shop_main_human).getComponent().getClassName());
		// Opening the account screen also finishes the shop.
		assertTrue(shop.isFinishing());
	}

	@Test
	public void hotGoodsGridShowsGoodsAndOpensThem() {
		ShopActivity shop = openShop();
		GridView grid = (GridView) shop.findViewById(R.id.shop_gv_exchange);
		// An adapter holding 5 goods is not enough; the grid's children are only the laid-out
		// cells, so at least three must exist before index 2 is read.
		Wait.until("hot goods", () -> grid.getAdapter().getCount() == 5 && grid.getChildCount() >= 3);
		View cell = grid.getChildAt(2);
		assertEquals("Game Mouse", ((TextView) cell.findViewById(R.id.shop_hotgoods_name)).getText().toString());
		assertEquals("800", ((TextView) cell.findViewById(R.id.shop_tv_point)).getText().toString());
		grid.performItemClick(cell, 2, 0);
		// Cell 2, the third hot goods, opens gid 3.
		assertEquals("3", shadowOf(shop).getNextStartedActivity().getStringExtra("gid"));
	}

	@Test
	public void allGoodsLoadsNextPageByFooterTapOrScrollingAndAShortPageEndsPaging() throws Exception {
		// true takes the footer-tap branch and false the scroll-to-idle branch; both must load the
		// same second page.
		for (boolean tap : new boolean[] { true, false }) {
			ShopActivity shop = openShop();
			GridView grid = (GridView) shop.findViewById(R.id.shop_gv_allprize);
			ShopGridAdapter adapter = (ShopGridAdapter) grid.getAdapter();
			// The first page brings 13 goods, and an enabled footer marks that more may follow.
			Wait.until("first page", () -> grid.getAdapter().getCount() == 13);
			assertTrue(adapter.isFooterViewEnable());
			// Selecting the last position makes the grid draw the footer, so the adapter has one
			// to return.
			grid.setSelection(12);
			Wait.until("footer drawn", () -> adapter.getFooterView() != null);
			// Even with the footer passed as convertView, position 0 must come back as a goods
			// cell with its name.
			View first = adapter.getView(0, adapter.getFooterView(), grid);
			assertEquals("QQ Coins x10", ((TextView) first.findViewById(R.id.shop_hotgoods_name)).getText().toString());
			// Counting toasts first lets the wait notice a new toast even if the same text was
			// shown before.
			int toasts = ShadowToast.shownToastCount();
			Server.unreachable(() -> {
				adapter.getFooterView().findViewById(R.id.footview_button).performClick();
				Wait.until("the failed page", () -> ShadowToast.shownToastCount() > toasts);
				return null;
			});
			assertEquals(shop.getString(R.string.wrong), ShadowToast.getTextOfLatestToast());
			// After the failure the footer reports status 1, and the retry below must still work.
			assertEquals(1, adapter.getFooterView().getStatus());
			if (tap) {
				adapter.getFooterView().findViewById(R.id.footview_button).performClick();
			} else {
				shadowOf(grid).getOnScrollListener().onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
			}
			// The second page adds only one goods, 14 in all; a page this short switches the
			// footer off, so paging ends.
			Wait.until("second page", () -> grid.getAdapter().getCount() == 14);
			assertFalse(adapter.isFooterViewEnable());
			// A null view is passed, so opening goods relies on the position alone: position 13 is
			// gid 14.
			grid.performItemClick(null, 13, 0);
			assertEquals("14", shadowOf(shop).getNextStartedActivity().getStringExtra("gid"));
			// Finishing lets the next pass open a new shop rather than page an old one.
			shop.finish();
		}
	}

	@Test
	public void recreatedShopKeepsOneGoodsPage() {
		ShopActivity shop = Robolectric.buildActivity(ShopActivity.class).setup().recreate().get();
		// After recreation the content container must hold one goods page, not one per creation.
		assertEquals(1, ((ViewGroup) shop.findViewById(R.id.shop_main_content)).getChildCount());
	}

	@Test
	public void detailLoadsGoodsPageCollectsOnceAndOpensTheOrder() throws Exception {
		Server.freshUser("shop");
		Intent it = new Intent().putExtra("gid", "3");
		it.setClass(org.robolectric.RuntimeEnvironment.getApplication(), ShoppingDetailActivity.class);
		ShoppingDetailActivity detail = Robolectric.buildActivity(ShoppingDetailActivity.class, it).setup().get();
		WebView web = (WebView) detail.findViewById(R.id.shop_detail_webview);
		assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/goodsinfo/gid/3"));
		detail.findViewById(R.id.shop_detail_favorite_ll).performClick();
		Wait.until("collected", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(detail.getString(R.string.collect_succ), ShadowToast.getTextOfLatestToast());
		detail.findViewById(R.id.shop_detail_favorite_ll).performClick();
		// Waiting for a second toast tells the refusal apart from the success toast.
		Wait.until("refused", () -> ShadowToast.shownToastCount() == 2);
		assertEquals("already collected", ShadowToast.getTextOfLatestToast());
		Intent order = clicked(detail, R.id.shop_detail_want_exchange);
		assertEquals(ExchangeQueryActivity.class.getName(), order.getComponent().getClassName());
		assertEquals("3", order.getStringExtra("gid"));
	}
}
