// Small stand-in for the TosGallery widget of the wheel library (com.lee.wheel), not the real one:
// a vertical, scrollable column of an adapter's item views whose centred item is the selection.
// A drag or fling snaps to an item when it settles and then tells the OnEndFlingListener.
package com.lee.wheel.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.Scroller;

public class TosGallery extends ViewGroup {

	public interface OnEndFlingListener {
		void onEndFling(TosGallery v);
	}

	public static class LayoutParams extends ViewGroup.LayoutParams {
		public LayoutParams(int width, int height) {
			super(width, height);
		}
	}

	private static final int FRAME_MS = 16;

	private Adapter mAdapter;
	private OnEndFlingListener mEndFlingListener;
	private int mSelected;
	private int mItemHeight = 1;
	private final Scroller mScroller;
	private VelocityTracker mVelocity;
	private final int mTouchSlop;
	private final int mMinFling;
	private final int mMaxFling;
	private float mLastY;
	private boolean mDragging;
	private boolean mSettling;

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			reload();
		}

		@Override
		public void onInvalidated() {
			reload();
		}
	};

	private final Runnable mStep = new Runnable() {
		@Override
		public void run() {
			mScroller.computeScrollOffset();
			scrollTo(0, mScroller.getCurrY());
			if (!mScroller.isFinished()) {
				postDelayed(this, FRAME_MS);
			} else {
				settle();
			}
		}
	};

	public TosGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		ViewConfiguration config = ViewConfiguration.get(context);
		mTouchSlop = config.getScaledTouchSlop();
		mMinFling = config.getScaledMinimumFlingVelocity();
		mMaxFling = config.getScaledMaximumFlingVelocity();
	}

	public void setAdapter(Adapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		mSelected = 0;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mObserver);
		}
		reload();
	}

	public Adapter getAdapter() {
		return mAdapter;
	}

	public void setOnEndFlingListener(OnEndFlingListener listener) {
		mEndFlingListener = listener;
	}

	/** The centred item, or -1 while there are no items. */
	public int getSelectedItemPosition() {
		return getChildCount() > 0 ? mSelected : -1;
	}

	/** Centres the item at once, without telling the listener. */
	public void setSelection(int position) {
		stopScrolling();
		mSelected = clamp(position, 0, Math.max(0, getChildCount() - 1));
		scrollTo(0, mSelected * mItemHeight);
	}

	/** Rebuilds the item views from the adapter, handing the old ones back as convert views. */
	private void reload() {
		stopScrolling();
		View[] old = new View[getChildCount()];
		for (int i = 0; i < old.length; i++) {
			old[i] = getChildAt(i);
		}
		removeAllViews();
		int count = mAdapter != null ? mAdapter.getCount() : 0;
		for (int i = 0; i < count; i++) {
			View child = mAdapter.getView(i, i < old.length ? old[i] : null, this);
			if (child.getParent() instanceof ViewGroup) {
				((ViewGroup) child.getParent()).removeView(child);
			}
			addView(child);
		}
		mSelected = clamp(mSelected, 0, Math.max(0, count - 1));
		requestLayout();
		invalidate();
	}

	private void stopScrolling() {
		removeCallbacks(mStep);
		mScroller.forceFinished(true);
		mSettling = false;
		mDragging = false;
	}

	private void settle() {
		mSettling = false;
		mSelected = nearestItem(getScrollY());
		scrollTo(0, mSelected * mItemHeight);
		if (getChildCount() > 0 && mEndFlingListener != null) {
			mEndFlingListener.onEndFling(this);
		}
	}

	private int nearestItem(int y) {
		return clamp(Math.round(y / (float) mItemHeight), 0, Math.max(0, getChildCount() - 1));
	}

	private static int clamp(int value, int min, int max) {
		return Math.max(min, Math.min(max, value));
	}

	/** The height of one item slot, in pixels. */
	protected int getItemHeight() {
		return mItemHeight;
	}

	private int maxScroll() {
		return Math.max(0, getChildCount() - 1) * mItemHeight;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int hPad = getPaddingLeft() + getPaddingRight();
		int maxWidth = 0;
		int itemHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			ViewGroup.LayoutParams lp = child.getLayoutParams();
			int widthSpec = getChildMeasureSpec(widthMeasureSpec, hPad, lp.width);
			int heightSpec = lp.height >= 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			child.measure(widthSpec, heightSpec);
			maxWidth = Math.max(maxWidth, child.getMeasuredWidth());
			itemHeight = Math.max(itemHeight, child.getMeasuredHeight());
		}
		if (itemHeight > 0) {
			mItemHeight = itemHeight;
		}
		setMeasuredDimension(resolveSize(maxWidth + hPad, widthMeasureSpec),
				resolveSize(mItemHeight * 5 + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int inner = r - l - getPaddingLeft() - getPaddingRight();
		int top = (b - t - mItemHeight) / 2;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			int left = getPaddingLeft() + (inner - w) / 2;
			int childTop = top + i * mItemHeight + (mItemHeight - h) / 2;
			child.layout(left, childTop, left + w, childTop + h);
		}
		if (!mDragging && !mSettling) {
			scrollTo(0, mSelected * mItemHeight);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mLastY = ev.getY();
			return mSettling;
		}
		return ev.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(ev.getY() - mLastY) > mTouchSlop;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mVelocity == null) {
			mVelocity = VelocityTracker.obtain();
		}
		mVelocity.addMovement(ev);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// catching a moving wheel counts as a drag, so it snaps again on release
			boolean wasSettling = mSettling;
			stopScrolling();
			mDragging = wasSettling;
			mLastY = ev.getY();
			return true;
		case MotionEvent.ACTION_MOVE:
			float dy = mLastY - ev.getY();
			if (!mDragging && Math.abs(dy) <= mTouchSlop) {
				return true;
			}
			if (!mDragging && getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			mDragging = true;
			mLastY = ev.getY();
			scrollTo(0, clamp(getScrollY() + Math.round(dy), 0, maxScroll()));
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mVelocity.computeCurrentVelocity(1000, mMaxFling);
			int velocity = (int) mVelocity.getYVelocity();
			mVelocity.recycle();
			mVelocity = null;
			if (mDragging) {
				mDragging = false;
				startSettling(ev.getActionMasked() == MotionEvent.ACTION_UP ? velocity : 0);
			}
			return true;
		}
		return true;
	}

	/** Flings (or just eases) to the nearest item and then calls settle(). */
	private void startSettling(int velocity) {
		int y = getScrollY();
		if (Math.abs(velocity) > mMinFling) {
			mScroller.fling(0, y, 0, -velocity, 0, 0, 0, maxScroll());
			mScroller.setFinalY(nearestItem(mScroller.getFinalY()) * mItemHeight);
		} else {
			mScroller.startScroll(0, y, 0, nearestItem(y) * mItemHeight - y, 200);
		}
		mSettling = true;
		postDelayed(mStep, FRAME_MS);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		stopScrolling();
		mSelected = nearestItem(getScrollY());
		scrollTo(0, mSelected * mItemHeight);
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new LayoutParams(p.width, p.height);
	}
}
