package com.meltevo.shouyou;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

/** Drags a pull-to-refresh list by touch: down from its top (refresh) or up from its end (more). */
public final class Pull {
	private Pull() {
	}

	public static void drag(View list, boolean down) {
		long t = SystemClock.uptimeMillis();
		float x = 20, y = down ? 50 : 600;
		int step = down ? 40 : -40;
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 12; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + i * step, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, y + 12 * step, 0));
	}
}
