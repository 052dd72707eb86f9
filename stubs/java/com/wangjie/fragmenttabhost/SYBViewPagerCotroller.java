// Small stand-in for the wangjie fragmenttabhost library (not the real one): one page of a
// SYBViewPager, giving its title and view. It declares no getActivity(), getResources() or
// startActivity(...), so subclasses written as inner classes of a Fragment reach the Fragment's.
package com.wangjie.fragmenttabhost;

import android.app.Activity;
import android.view.View;

public abstract class SYBViewPagerCotroller {

	public SYBViewPagerCotroller(Activity activity) {
	}

	/** The page's view; SYBViewPager asks for it once. */
	public abstract View getView();

	/** The text of the page's title tab. */
	public abstract String getTitle();

	/** Called each time the page becomes the shown one. */
	public abstract void onshow();
}
