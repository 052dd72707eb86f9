package com.meltevo.quanquan.wheelview;

import android.content.Context;

public class WheelViewUtils {

	/**
	 * Turns a size in dp into pixels by the display density: the wheels use it
	 * to size their 42dp rows. For example, 42 at density 1.5 gives 63.
	 */
	public static float dpToPixel(Context context, int dp) {
		return dp * context.getResources().getDisplayMetrics().density;
	}
}
