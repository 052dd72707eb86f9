package com.meltevo.quanquan.wheelview;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Province, city and district lists for the region wheels, read once from the asset region.json:
 * {"provinces": [{"id", "name", "cities": [{"id", "name", "districts": [{"id", "name"}]}]}]}.
 * Each init method sends the handler a message whose obj is an ArrayList&lt;MyRegion&gt;: what 1 all
 * provinces, what 2 the cities of a province, what 3 the districts of a city.
 */
public class CityUtils {
	private static final String TAG = "CityUtils";
	private static final String REGION_FILE = "region.json";

	private static ArrayList<MyRegion> provinces;
	private static HashMap<String, ArrayList<MyRegion>> cities;
	private static HashMap<String, ArrayList<MyRegion>> districts;

	private Handler handler;

	public CityUtils(Context context, Handler handler) {
		this.handler = handler;
		load(context);
	}

	public void initProvince() {
		send(1, provinces);
	}

	public void initCities(String provinceCode) {
		send(2, cities.get(provinceCode));
	}

	public void initDistricts(String cityCode) {
		send(3, districts.get(cityCode));
	}

	private void send(int what, ArrayList<MyRegion> list) {
		// Nothing is sent when the data could not be read, since every reader takes item 0.
		if (handler != null && list != null && !list.isEmpty()) {
			handler.obtainMessage(what, new ArrayList<MyRegion>(list)).sendToTarget();
		}
	}

	private static synchronized void load(Context context) {
		if (provinces != null) {
			return;
		}
		provinces = new ArrayList<MyRegion>();
		cities = new HashMap<String, ArrayList<MyRegion>>();
		districts = new HashMap<String, ArrayList<MyRegion>>();
		InputStream in = null;
		try {
			in = context.getAssets().open(REGION_FILE);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			JSONArray ps = new JSONObject(out.toString("UTF-8")).getJSONArray("provinces");
			for (int i = 0; i < ps.length(); i++) {
				JSONObject p = ps.getJSONObject(i);
				ArrayList<MyRegion> cityList = new ArrayList<MyRegion>();
				JSONArray cs = p.getJSONArray("cities");
				for (int j = 0; j < cs.length(); j++) {
					JSONObject c = cs.getJSONObject(j);
					ArrayList<MyRegion> distrList = new ArrayList<MyRegion>();
					JSONArray ds = c.getJSONArray("districts");
					for (int k = 0; k < ds.length(); k++) {
						JSONObject d = ds.getJSONObject(k);
						distrList.add(new MyRegion(d.getString("id"), d.getString("name")));
					}
					// A city without districts would leave the district wheel empty, so it is skipped.
					if (!distrList.isEmpty()) {
						cityList.add(new MyRegion(c.getString("id"), c.getString("name")));
						districts.put(c.getString("id"), distrList);
					}
				}
				if (!cityList.isEmpty()) {
					provinces.add(new MyRegion(p.getString("id"), p.getString("name")));
					cities.put(p.getString("id"), cityList);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "cannot read " + REGION_FILE, e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
	}
}
