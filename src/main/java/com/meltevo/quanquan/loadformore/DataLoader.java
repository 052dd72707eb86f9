package com.meltevo.quanquan.loadformore;

import android.content.Context;
import android.os.AsyncTask;

import com.meltevo.quanquan.shop.ShopHotgoodsInfoActivity;

import com.meltevo.shouyou.util.GetData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads one page of shop goods off the main thread. It reports to the listener on the main thread.
 */
public class DataLoader {

	public interface OnCompletedListener {
		public void getCount(int count);

		public void onCompletedSucceed(List<ShopHotgoodsInfoActivity> result);

		public void onCompletedFailed(String errorMsg);
	}

	private OnCompletedListener listener;
	private Context context;

	public DataLoader(Context mContext) {
		this.context = mContext;
	}

	public void setOnCompletedListener(OnCompletedListener listener) {
		this.listener = listener;
	}

	/**
	 * With null params no task starts and no callback ever fires.
	 */
	public void startLoading(HashMap<String, String> mParams) {
		if (mParams != null) {
			LoadTask task = new LoadTask();
			task.execute(mParams);
		}
	}

	private class LoadTask extends
			AsyncTask<HashMap<String, String>, Void, List<ShopHotgoodsInfoActivity>> {

		@Override
		protected List<ShopHotgoodsInfoActivity> doInBackground(
				HashMap<String, String>... params) {
			List<ShopHotgoodsInfoActivity> ret = new ArrayList<ShopHotgoodsInfoActivity>();

			// Only the "page" entry of the caller's map is sent. The api value is always
			// goodslist.
			Map<String, String> map = new TreeMap<String, String>();
			map.put("api", "goodslist");
			map.put("page", params[0].get("page"));
			String resultForMore = GetData.post(map);
			System.out.println("resultForMore:" + resultForMore);
			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(resultForMore);
				JSONArray data = jsonObject.optJSONArray("data");
				// Items are read only when state is 1, and any other state yields an empty list.
				// No reply, or one that cannot be read, yields null, reported as a failure.
				if(jsonObject.getInt("state") == 1){
					for (int i = 0; i < data.length(); i++) {
						JSONObject obj = (JSONObject) data.opt(i);
						String name = obj.getString("goodsname");
						String price = obj.getString("price");
						String id = obj.getString("gid");
						String imgAddr = obj.getString("listimage");
						ShopHotgoodsInfoActivity infos = new ShopHotgoodsInfoActivity(name,id,price,null, imgAddr);
						ret.add(infos);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			return ret;
		}

		@Override
		protected void onPostExecute(List<ShopHotgoodsInfoActivity> ret) {
			// A list, possibly with zero items, is a success; null is a failed request. The
			// listener must be set before the task finishes.
			if (ret == null) {
				listener.onCompletedFailed("------------------faild");
			} else {
				listener.onCompletedSucceed(ret);
			}
		}
	}

}
