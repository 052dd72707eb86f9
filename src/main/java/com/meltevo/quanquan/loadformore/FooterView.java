package com.meltevo.quanquan.loadformore;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.meltevo.shouyou.R;

/**
 * The "load more" cell at the end of a goods grid, built in code. Status 1 (idle) shows the
 * footview_button "加载更多"; status 2 (loading) shows a progress indicator instead. The view's
 * own id is foot_view_layout, and a click listener set on it also receives the button's clicks,
 * so one listener can tell the two apart by id.
 */
public class FooterView extends LinearLayout {
	public static final int STATUS_IDLE = 1;
	public static final int STATUS_LOADING = 2;

	private int status = STATUS_IDLE;
	private Button button;
	private LinearLayout loadingLayout;

	public FooterView(Activity activity) {
		super(activity);
		setId(R.id.foot_view_layout);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		int pad = (int) (10 * activity.getResources().getDisplayMetrics().density + 0.5f);
		setPadding(pad, pad, pad, pad);

		button = new Button(activity);
		button.setId(R.id.footview_button);
		button.setText("加载更多");
		addView(button, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		loadingLayout = new LinearLayout(activity);
		loadingLayout.setOrientation(HORIZONTAL);
		loadingLayout.setGravity(Gravity.CENTER);
		ProgressBar progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleSmall);
		loadingLayout.addView(progress);
		TextView loadingText = new TextView(activity);
		loadingText.setText("正在加载...");
		loadingText.setPadding(pad, 0, 0, 0);
		loadingLayout.addView(loadingText);
		addView(loadingLayout, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		setStatus(STATUS_IDLE);
	}

	@Override
	public void setOnClickListener(View.OnClickListener l) {
		super.setOnClickListener(l);
		if (button != null) {
			button.setOnClickListener(l);
		}
	}

	public void setStatus(int status) {
		this.status = status;
		boolean loading = status == STATUS_LOADING;
		button.setVisibility(loading ? View.GONE : View.VISIBLE);
		loadingLayout.setVisibility(loading ? View.VISIBLE : View.GONE);
	}

	public int getStatus() {
		return status;
	}
}
