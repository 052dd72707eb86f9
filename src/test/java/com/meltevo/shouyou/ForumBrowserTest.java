/*
 * Robolectric tests of the forum browser screen. Its web view loads a default forum address, or
 * the address in the url extra. Its back, forward, reload and bookmark buttons act on the shadow
 * web view and on the bookmark store.
 */
package com.meltevo.shouyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.meltevo.shouyou.bean.BBSMark;
import com.meltevo.shouyou.util.BBSMarkDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ForumBrowserTest {

	@Test
	public void browsesBackForwardReloadAndBookmarks() {
		BBSActivity bbs = Robolectric.buildActivity(BBSActivity.class).setup().get();
		WebView web = (WebView) bbs.findViewById(R.id.webView);
		ShadowWebView shadow = shadowOf(web);
		assertEquals("http://bbs.forum.example/", shadow.getLastLoadedUrl());
		shadow.pushEntryToHistory("http://bbs.forum.example/"); // the shadow keeps no history itself
		// Following a link goes through the screen's WebViewClient, which loads the new address in
		// the same view.
		shadow.getWebViewClient().shouldOverrideUrlLoading(web, "http://bbs.forum.example/t/1");
		assertEquals("http://bbs.forum.example/t/1", shadow.getLastLoadedUrl());
		shadow.pushEntryToHistory("http://bbs.forum.example/t/1");
		// Back must show the forum root pushed first, and forward the thread pushed second.
		bbs.findViewById(R.id.backword).performClick();
		assertEquals("http://bbs.forum.example/", web.getOriginalUrl());
		bbs.findViewById(R.id.foreword).performClick();
		assertEquals("http://bbs.forum.example/t/1", web.getOriginalUrl());
		bbs.findViewById(R.id.reload).performClick();
		assertEquals(1, shadow.getReloadInvocations());
		// Reports a finished load through the chrome client before the bookmark button is tapped.
		shadow.getWebChromeClient().onProgressChanged(web, 100);

		bbs.findViewById(R.id.mark).performClick();
		assertEquals("书签保存成功", ShadowToast.getTextOfLatestToast());
		// The store may hold other bookmarks, so the test passes if any entry has the thread's
		// url.
		boolean saved = false;
		for (BBSMark m : BBSMarkDao.getMarks()) {
			saved |= "http://bbs.forum.example/t/1".equals(m.getUrl());
		}
		assertTrue(saved);
		BBSMarkDao.deleteMark("http://bbs.forum.example/t/1"); // the database outlives this test
	}

	@Test
	public void opensTheAddressItIsGiven() {
		// The url extra replaces the default forum address as the first page loaded.
		Intent intent = new Intent().putExtra("url", "http://bbs.app.example/forum.php?mod=viewthread&tid=618");
		BBSActivity bbs = Robolectric.buildActivity(BBSActivity.class, intent).setup().get();
		assertEquals("http://bbs.app.example/forum.php?mod=viewthread&tid=618",
				shadowOf((WebView) bbs.findViewById(R.id.webView)).getLastLoadedUrl());
	}
}
