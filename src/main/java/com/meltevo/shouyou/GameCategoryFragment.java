/*
 * Shows game genres in a grid. A worker thread posts the "gamegenrelist" API request and parses
 * the reply. It sends the reply's state code, then one REQUSET_DATA message per genre, to
 * MyHandler. MyHandler appends the rows to the adapter's list, or asks once more after an error.
 * Genre names and ids are collected in parallel lists. A tap opens GameDetailListActivity with
 * both whole lists plus the tapped entry.
 */
package com.meltevo.shouyou;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.meltevo.shouyou.util.GetData;
import com.meltevo.shouyou.view.SimpleImgTextAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GameCategoryFragment extends Fragment{
	
	/**
	 * Backing list of the grid adapter; rows are appended to it only by the handler, on the
	 * handler's thread.
	 */
	public List<Map<String , Object>> data = new ArrayList < Map < String , Object > >();
	private GridView gameCategoryGridView;
	private SimpleImgTextAdapter adapter;
	
	/**
	 * Map keys bound in order to the icon, genre name and count views of each cell; the "id" key
	 * is not shown.
	 */
	private static String[] from={"icon","type","data"}; 
	private static int[] to={R.id.GameIcon,R.id.GameTypeTextView,R.id.GameNoTextView};
	/**
	 * Filled on the worker thread in reply order, so index i of types, ids and data describes the
	 * same genre, and the grid position of a tap indexes all three.
	 */
	public ArrayList<String> types = new ArrayList<String>();
	public ArrayList<Integer> ids = new ArrayList<Integer>();
	/**
	 * Caps automatic retries at one per creation of the view.
	 */
	private boolean retried = false;
	
	/**
	 * The server's state value is sent directly as the message code, so REQUEST_OK and REQUEST_ERR
	 * must equal the state values the server returns.
	 */
	public static final int REQUSET_DATA = 2;
	private static final int REQUEST_OK = 1;
	private static final int REQUEST_ERR = 0;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent, so layout params come from the layout's own root.
		return inflater.inflate(R.layout.sy_a_game_category_fragment, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		gameCategoryGridView = (GridView)view.findViewById(R.id.GameCategoryGridView);
		adapter = new SimpleImgTextAdapter(getActivity(), data, R.layout.sy_a_item_game_category, from, to);
		gameCategoryGridView.setAdapter(adapter);
		gameCategoryGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				Intent intent = new Intent(getActivity(), GameDetailListActivity.class);
				intent.putStringArrayListExtra("types",types );
				intent.putIntegerArrayListExtra("ids", ids);
				// arg2 is the tapped grid position, matching the index in types and ids.
				intent.putExtra("currentType", types.get(arg2));
				intent.putExtra("currentId", ids.get(arg2));
				startActivity(intent);
			}
		});
		// The tab host makes the view again on each return to this tab, and getData appends.
		data.clear(); types.clear(); ids.clear(); retried = false;
		getData();
	}
	
	void getData(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				Map<String,String> map = new TreeMap<String,String>();
				map.put("api", "gamegenrelist");
				String response = GetData.post(map);
				System.out.println(response);
				try {
					JSONTokener jsonParser = new JSONTokener(response);
					// The reply must be a JSON object with an integer "state" and, when it
					// succeeds, a "data" array of genres.
					JSONObject reply = (JSONObject)jsonParser.nextValue();
					int state = reply.getInt("state");
					// The state message is queued before any genre row, so the handler sees the
					// outcome first.
					mHandler.obtainMessage(state).sendToTarget();
					// Only a good reply carries the genres.
					if (state != REQUEST_OK) {
						return;
					}
					JSONArray genres = reply.getJSONArray("data");
					for (int i=0;i<genres.length();i++) {
						Map<String,Object>dataItem = new HashMap<String , Object >();
						JSONObject genre = genres.getJSONObject(i);
						String name = genre.getString("name");
						types.add(name);
						int id = genre.getInt("id");
						int count = genre.getInt("count");
						dataItem.put("id", id);
						ids.add(id);
						// For example, a count of 12 is shown as "共有12款".
						dataItem.put("data", "共有"+count+"款");
						dataItem.put("type", name);
						dataItem.put("icon", genre.getString("icon"));
						// Each genre is posted as its own message, and the handler appends them in
						// the order sent.
						mHandler.obtainMessage(REQUSET_DATA, dataItem).sendToTarget();
					}
				} catch (JSONException ex) {
					// A parse error partway through the array leaves the rows already posted in
					// the grid.
					ex.printStackTrace();
				}
				
			}
		}).start();
	}
	
	
	private Handler mHandler = new MyHandler(this);
	
	static class MyHandler extends Handler {
		/**
		 * Holds the fragment weakly so queued messages do not keep it alive; once it is collected,
		 * messages are dropped.
		 */
		WeakReference<Fragment> reference;
		GameCategoryFragment fragment;

		MyHandler(Fragment fragment) {
			reference = new WeakReference<Fragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			fragment = (GameCategoryFragment) reference.get();
			if (fragment == null) {
				return;
			}
			switch (msg.what) {
			// Success needs no work here; the rows arrive in the messages that follow.
			case REQUEST_OK:
				
				break;
			case REQUEST_ERR:
				// Asks once more; after a second error the genres load when the tab is opened again.
				if (!fragment.retried) {
					fragment.retried = true;
					fragment.getData();
				}
				break;
			case REQUSET_DATA:
				// The object is the HashMap built by the worker, added to the adapter's list and
				// redrawn at once.
				fragment.data.add((Map<String, Object>) msg.obj);
				fragment.adapter.notifyDataSetChanged();
				break;
			}
		}
	}
}
