/*
 * A scrolling vertical list that builds one CYScrollItem row per GameInfo inside a single
 * LinearLayout child. setData inflates the rows from a layout resource, writes the game name into
 * the given TextView ids and binds each row. notifyDataSetChange later rebuilds every row from the
 * same list and resource.
 */
package com.meltevo.shouyou.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.meltevo.shouyou.app.AppContext;
import com.meltevo.shouyou.bean.GameInfo;

import java.util.List;

public class CYScrollView extends ScrollView {
	/**
	 * A ScrollView can host only one direct child, so all rows are added to this layout.
	 */
	private LinearLayout layout;
	private List<GameInfo> data;
	private int iResource;
	private LayoutInflater inflater;

	public CYScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public CYScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CYScrollView(Context context) {
		super(context);
		init();
	}

	private void init() {
		inflater = (LayoutInflater) AppContext.getInstance().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		addView(layout);
	}

	/**
	 * The root of iResource must be a CYScrollItem or the cast fails, and each id in to must name
	 * a TextView in it. Calling this again appends a second set of rows without clearing.
	 */
	public void setData(List<GameInfo> data, int iResource, String from[],
			int to[]) {
		this.data = data;
		this.iResource = iResource;
		CYScrollItem item;
		for (GameInfo info : data) {
			item = (CYScrollItem) inflater.inflate(iResource, null);
			for (int i = 0; i < to.length; i++) {
				TextView tv = (TextView) item.findViewById(to[i]);
				tv.setText(info.getName());
			}
			item.setData(info);
			layout.addView(item);
		}
	}

	/**
	 * data is null until setData has run, so this needs setData first.
	 */
	public int getCount() {
		return data.size();
	}

	/**
	 * 刷新页面
	 * 
	 * 具体操作 ： 移除所有界面， 按顺序加载 data中数据
	 * 
	 * 
	 */
	public void notifyDataSetChange() {
		// Unlike setData, rows rebuilt here do not get the game name written into the to views.
		layout.removeAllViews();
		CYScrollItem item;
		for (GameInfo info : data) {
			item = (CYScrollItem) inflater.inflate(iResource, null);
			item.setData(info);
			layout.addView(item);
		}
	}

}
