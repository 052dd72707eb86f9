/*
 * Drives a three-level picker of province, city and district, each shown on its own WheelView.
 * onCreate wires the wheels and starts CityUtils with the handler hand. Lists then arrive as
 * messages 1, 2 and 3, and each message triggers the request for the next level: province, then
 * cities of the chosen province, then districts of the chosen city. When the user stops a wheel,
 * onEndFling updates the current index and requests the lower level again. areaParts holds the
 * three chosen names, which are joined into mSelArea.
 */
package com.meltevo.quanquan.wheelview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.meltevo.shouyou.R;
import com.lee.wheel.widget.TosGallery;
import com.lee.wheel.widget.WheelView;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity implements TosGallery.OnEndFlingListener {

	/**
	 * Carries the selected province and city codes that are passed to CityUtils to ask for the
	 * next level.
	 */
	private City city;
	private CityUtils util;

	/**
	 * Display rows for each wheel. They are cleared and refilled in place by the handler, and the
	 * same list object is handed to the adapter each time.
	 */
	private List<TextInfo> mProvinces = new ArrayList<TextInfo>();
	private List<TextInfo> mUrbans = new ArrayList<TextInfo>();
	private List<TextInfo> mDistrs = new ArrayList<TextInfo>();

	// 每次更新省/市了就把地区信息重新组织并显示一次
	private TextView mSelArea;
	private WheelView mProvinceWheel;
	private WheelView mUrbanWheel;
	private WheelView mDistrWheel;
	/**
	 * Indexes into provinceRegions, urbanRegions and distrRegions. They start at 0, so the first
	 * load requests the first province's cities.
	 */
	private int mCurProvince;
	private int mCurUrban;
	private int mCurDistr;
	/**
	 * Slot 0 holds the province name, slot 1 the city name and slot 2 the district name,
	 * concatenated in that order for mSelArea.
	 */
	private String[] areaParts = new String[3];
	private List<MyRegion> provinceRegions;
	private List<MyRegion> urbanRegions;
	private List<MyRegion> distrRegions;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mSelArea = (TextView) findViewById(R.id.wheel_sel_area);

		mProvinceWheel = (WheelView) findViewById(R.id.wheel_province);
		mUrbanWheel = (WheelView) findViewById(R.id.wheel_urban);
		mDistrWheel = (WheelView) findViewById(R.id.wheel_district);
		mProvinceWheel.setOnEndFlingListener(this);
		mUrbanWheel.setOnEndFlingListener(this);
		mDistrWheel.setOnEndFlingListener(this);
		mProvinceWheel.setAdapter(new WheelTextAdapter(this));
		mUrbanWheel.setAdapter(new WheelTextAdapter(this));
		mDistrWheel.setAdapter(new WheelTextAdapter(this));

		initCity();
		// The adapters are still empty here because the lists arrive later through hand, so these
		// selections only put each wheel at its top.
		prepareData(); // 各滚轮默认选中第一项
	}

	@Override
	public void onEndFling(TosGallery v) {
		// Each TextInfo is built with mIndex equal to its list position, so pos and info.mIndex
		// agree.
		int pos = v.getSelectedItemPosition();
		StringBuilder sb = new StringBuilder();
		if (v == mProvinceWheel) {
			TextInfo info = mProvinces.get(pos);
			setProvince(info.mIndex);
			areaParts[0] = info.mText;

			// The reply to initCities comes back as message 2. That handler resets the city list
			// and then requests that city's districts, so the whole lower chain refreshes.
			city.setProvinceCode(provinceRegions.get(mCurProvince).getId());
			util.initCities(city.getProvinceCode());
			// The new lists arrive with their first entries chosen, so the wheels go back there.
			mUrbanWheel.setSelection(0);
			mDistrWheel.setSelection(0);
		} else if (v == mUrbanWheel) {
			TextInfo info = mUrbans.get(pos);
			setUrban(info.mIndex);
			// The reply arrives as message 3, which rebuilds the district list and resets its name
			// part.
			city.setCityCode(urbanRegions.get(mCurUrban).getId());
			util.initDistricts(city.getCityCode());
			areaParts[1] = info.mText;
			mDistrWheel.setSelection(0);
		} else if (v == mDistrWheel) {
			TextInfo info = mDistrs.get(pos);
			setDistr(info.mIndex);
			areaParts[2] = info.mText;
		}
		// For example, province "A", city "B" and district "C" display as "ABC".
		sb.append(areaParts[0]).append(areaParts[1]).append(areaParts[2]);
		mSelArea.setText(sb.toString());
	}

	private void setProvince(int provinceIndex) {
		// Only stores the index; the comparison merely skips an identical assignment.
		if (provinceIndex != mCurProvince) {
			mCurProvince = provinceIndex;
		}
	}

	private void setUrban(int urbanIndex) {
		if (urbanIndex != mCurUrban) {
			mCurUrban = urbanIndex;
		}
	}

	private void setDistr(int distrIndex) {
		if (distrIndex != mCurDistr) {
			mCurDistr = distrIndex;
		}
	}

	private void prepareData() {
		mProvinceWheel.setSelection(0);
		mUrbanWheel.setSelection(0);
		mDistrWheel.setSelection(0);
	}

	/** Adapter */
	protected class WheelTextAdapter extends BaseAdapter {

		List<TextInfo> mData = null;
		int mWidth = AbsListView.LayoutParams.MATCH_PARENT;
		/**
		 * Item height is given in dp; the constructor converts 42 dp to pixels for the current
		 * density.
		 */
		int mHeight = 42;
		Context mContext = null;

		public WheelTextAdapter(Context context) {
			mContext = context;
			mHeight = (int) WheelViewUtils.dpToPixel(context, mHeight);
		}

		public void setData(List<TextInfo> data) {
			mData = data;
			notifyDataSetChanged();
		}

		/**
		 * The width is taken as is and the height in dp. The new size reaches only views created
		 * after this call, since layout params are set only when a view is first built.
		 */
		public void setItemSize(int width, int height) {
			mWidth = width;
			mHeight = (int) WheelViewUtils.dpToPixel(mContext, height);
		}

		@Override
		public int getCount() {
			return mData != null ? mData.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			// Rows are not exposed here; the activity reads its own TextInfo lists by position
			// instead.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView textView = null;
			// Only a freshly built view gets layout params, gravity and text size; a recycled view
			// keeps the ones it was built with.
			if (convertView == null) {
				convertView = new TextView(mContext);
				convertView.setLayoutParams(new TosGallery.LayoutParams(mWidth, mHeight));
				textView = (TextView) convertView;
				textView.setGravity(Gravity.CENTER);
				textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
				textView.setTextColor(Color.BLACK);
			}

			if (textView == null) {
				textView = (TextView) convertView;
			}

			if (mData != null) {
				TextInfo info = mData.get(position);
				textView.setText(info.mText);
				// The colour is set on every bind, so a recycled view does not keep the colour of
				// the row it showed before.
				textView.setTextColor(info.mColor);
			}

			return convertView;
		}
	}

	/**
	 * One wheel row: its index in the region list, its label, and a colour that is blue when the
	 * row is created as selected and black otherwise.
	 */
	protected class TextInfo {
		public int mIndex;
		public String mText;
		public boolean mIsSelected = false;
		public int mColor = Color.BLACK;

		public TextInfo(int index, String text, boolean isSelected) {
			mIndex = index;
			mText = text;
			mIsSelected = isSelected;
			if (isSelected)
				mColor = Color.BLUE;
		}
	}

	// 读取省市区的json数据
	private void initCity() {
		city = new City();
		// CityUtils reports each loaded level back through hand. hand is a field initialiser, so
		// it already exists here.
		util = new CityUtils(MainActivity.this, hand);
		util.initProvince();
	}

	/**
	 * Built with no looper argument during activity construction, so its messages run on that
	 * thread, where the views can be touched.
	 */
	Handler hand = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			// msg.obj is an ArrayList of MyRegion for the level named by msg.what: 1 for
			// provinces, 2 for cities, 3 for districts.
			switch (msg.what) {
			// 1的意思为获取省市......ID
			case 1:
				mProvinces.clear();
				provinceRegions = (ArrayList<MyRegion>) msg.obj;
				for (int i = 0; i < provinceRegions.size(); i++) {
					// Only the first row is created as selected, so it alone shows in blue.
					mProvinces.add(new TextInfo(i, provinceRegions.get(i)
							.getName(), i == 0));
				}

				((WheelTextAdapter) mProvinceWheel.getAdapter())
						.setData(mProvinces);
				// mCurProvince survives a reload, so the name and code come from the last chosen
				// province; on the first load that is index 0.
				areaParts[0] = mProvinces.get(mCurProvince).mText;

				city.setProvinceCode(provinceRegions.get(mCurProvince).getId());
				// Starts the cascade: message 2 follows with this province's cities.
				util.initCities(city.getProvinceCode());
				break;
			case 2:
				mUrbans.clear();
				urbanRegions = (ArrayList<MyRegion>) msg.obj;
				for (int i = 0; i < urbanRegions.size(); i++) {
					mUrbans.add(new TextInfo(i, urbanRegions.get(i).getName(),
							i == 0));
				}
				System.out.println("case 2:");
				// A new city list always resets the choice to its first entry, matching the wheel
				// reset in onEndFling.
				TextInfo uinfo = mUrbans.get(0);
				setUrban(uinfo.mIndex);
				areaParts[1] = uinfo.mText;
				// A shown selection takes the new list's first city, as onEndFling shows it.
				if (mSelArea.length() > 0) {
					mSelArea.setText(areaParts[0] + areaParts[1] + areaParts[2]);
				}
				((WheelTextAdapter) mUrbanWheel.getAdapter()).setData(mUrbans);

				// mCurUrban was just set to 0, so this asks for the first city's districts and
				// message 3 follows.
				city.setCityCode(urbanRegions.get(mCurUrban).getId());
				util.initDistricts(city.getCityCode());
				break;
			case 3:
				mDistrs.clear();
				distrRegions = (ArrayList<MyRegion>) msg.obj;
				for (int i = 0; i < distrRegions.size(); i++) {
					mDistrs.add(new TextInfo(i, distrRegions.get(i).getName(),
							i == 0));
				}
				System.out.println("case 3:");
				// The district choice likewise falls back to the first entry of the new list.
				TextInfo dinfo = mDistrs.get(0);
				setDistr(dinfo.mIndex);
				areaParts[2] = dinfo.mText;
				// The text is refreshed only once something has been shown, so the label stays
				// blank before any fling.
				if (mSelArea.length() > 0) {
					mSelArea.setText(areaParts[0] + areaParts[1] + areaParts[2]);
				}
				((WheelTextAdapter) mDistrWheel.getAdapter()).setData(mDistrs);

				break;
			default:
				break;
			}
		};
	};

}
