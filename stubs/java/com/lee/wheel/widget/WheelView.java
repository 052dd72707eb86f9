// Small stand-in for the WheelView widget of the wheel library (com.lee.wheel), not the real one:
// a TosGallery that also draws two thin lines around the centred (selected) item.
package com.lee.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

public class WheelView extends TosGallery {

	private final Paint mLinePaint = new Paint();

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mLinePaint.setColor(Color.LTGRAY);
		mLinePaint.setStrokeWidth(Math.max(1f, getResources().getDisplayMetrics().density));
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (getChildCount() == 0) {
			return;
		}
		float top = getScrollY() + (getHeight() - getItemHeight()) / 2f;
		float bottom = top + getItemHeight();
		canvas.drawLine(getScrollX(), top, getScrollX() + getWidth(), top, mLinePaint);
		canvas.drawLine(getScrollX(), bottom, getScrollX() + getWidth(), bottom, mLinePaint);
	}
}
