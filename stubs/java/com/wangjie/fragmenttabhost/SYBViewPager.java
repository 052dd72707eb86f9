// Small stand-in for the wangjie fragmenttabhost library (not the real one): a row of titles, an
// indicator under the selected title, and below them a support ViewPager of the controllers' views.
package com.wangjie.fragmenttabhost;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SYBViewPager extends LinearLayout {

	public interface OnPageChange {
		void onPageSelected(int currindex);
	}

	private final LinearLayout mTitleRow;
	private final LinearLayout mIndicatorRow;
	private final ViewPager mPager;
	private final List<SYBViewPagerCotroller> mControllers = new ArrayList<SYBViewPagerCotroller>();
	private final List<View> mPages = new ArrayList<View>();
	private OnPageChange mListener;
	private int mCurrent = -1;
	private int mCurrColor = 0xFFFF7200;
	private int mNoCurrColor = Color.BLACK;
	private int mCurrImage;

	public SYBViewPager(Context context) {
		this(context, null);
	}

	public SYBViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTitleRow = new LinearLayout(context);
		mTitleRow.setOrientation(HORIZONTAL);
		addView(mTitleRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		mIndicatorRow = new LinearLayout(context);
		mIndicatorRow.setOrientation(HORIZONTAL);
		addView(mIndicatorRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		mPager = new ViewPager(context);
		mPager.setId(View.generateViewId());
		addView(mPager, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
		mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				if (position == mCurrent) {
					return;
				}
				show(position);
				if (mListener != null) {
					mListener.onPageSelected(position);
				}
			}
		});
	}

	/** Shows one title and one page per controller, starting at defaultIndex. */
	public void setViews(ArrayList<SYBViewPagerCotroller> views, int defaultIndex) {
		mControllers.clear();
		mPages.clear();
		mTitleRow.removeAllViews();
		mIndicatorRow.removeAllViews();
		mCurrent = -1;
		if (views != null) {
			mControllers.addAll(views);
		}
		for (int i = 0; i < mControllers.size(); i++) {
			SYBViewPagerCotroller c = mControllers.get(i);
			View page = c.getView();
			mPages.add(page != null ? page : new View(getContext()));
			TextView title = new TextView(getContext());
			title.setText(c.getTitle());
			title.setGravity(Gravity.CENTER);
			title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			int pad = dp(10);
			title.setPadding(pad, pad, pad, pad);
			final int index = i;
			title.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mPager.setCurrentItem(index);
				}
			});
			mTitleRow.addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
			mIndicatorRow.addView(new ImageView(getContext()), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
		}
		updateIndicatorImages();
		mPager.setAdapter(new PagesAdapter());
		if (mControllers.isEmpty()) {
			return;
		}
		int start = Math.max(0, Math.min(defaultIndex, mControllers.size() - 1));
		show(start);
		mPager.setCurrentItem(start, false);
	}

	public void setCurrcolor(int color) {
		mCurrColor = color;
		updateIndicatorImages();
	}

	public void setnoCurrcolor(int color) {
		mNoCurrColor = color;
		updateTitles();
	}

	/** The drawable shown under the selected title. */
	public void setCurrimage(int drawableRes) {
		mCurrImage = drawableRes;
		updateIndicatorImages();
	}

	public void setOnPageChangeListener(OnPageChange listener) {
		mListener = listener;
	}

	private void show(int index) {
		mCurrent = index;
		updateTitles();
		mControllers.get(index).onshow();
	}

	private void updateTitles() {
		for (int i = 0; i < mTitleRow.getChildCount(); i++) {
			((TextView) mTitleRow.getChildAt(i)).setTextColor(i == mCurrent ? mCurrColor : mNoCurrColor);
			mIndicatorRow.getChildAt(i).setVisibility(i == mCurrent ? VISIBLE : INVISIBLE);
		}
	}

	private void updateIndicatorImages() {
		for (int i = 0; i < mIndicatorRow.getChildCount(); i++) {
			ImageView image = (ImageView) mIndicatorRow.getChildAt(i);
			image.setScaleType(ImageView.ScaleType.FIT_XY);
			if (mCurrImage != 0) {
				image.setImageResource(mCurrImage);
				image.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
			} else {
				image.setImageDrawable(new ColorDrawable(mCurrColor));
				image.getLayoutParams().height = dp(3);
			}
			image.requestLayout();
		}
		updateTitles();
	}

	private int dp(int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
	}

	private class PagesAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return mPages.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View page = mPages.get(position);
			if (page.getParent() instanceof ViewGroup) {
				((ViewGroup) page.getParent()).removeView(page);
			}
			container.addView(page);
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
