package com.meltevo.shouyou;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

/** Drags a pull-to-refresh list by touch: down from its top (refresh) or up from its end (more). */
public final class Pull {
	private Pull() {
	}

	public static void drag(PullToRefreshListView ptr, boolean down) {
		ListView list = ptr.getRefreshableView();
		list.setSelection(down ? 0 : list.getCount() - 2); // the last row (the last item is the footer)
		Wait.until("the list's " + (down ? "top" : "end"), () -> down ? list.getFirstVisiblePosition() <= 1
				: list.getLastVisiblePosition() >= list.getCount() - 2);
		long t = SystemClock.uptimeMillis();
		float x = 20, y = down ? 20 : ptr.getHeight() - 20; // inside the list, so a row takes the touch
		int step = down ? 40 : -40;
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 12; i++) {
			ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + i * step, 0));
		}
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, y + 12 * step, 0));
	}
}
