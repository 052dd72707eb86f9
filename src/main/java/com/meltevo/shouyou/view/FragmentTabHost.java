package com.meltevo.shouyou.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's tab host: the support library's FragmentTabHost under the app's own name, so that
 * layouts can declare it as com.meltevo.shouyou.view.FragmentTabHost.
 */
public class FragmentTabHost extends android.support.v4.app.FragmentTabHost {

	public FragmentTabHost(Context context) {
		super(context);
	}

	public FragmentTabHost(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
