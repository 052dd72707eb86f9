/*
 * Wraps the app's server calls. Each public method builds a TreeMap of request fields with an
 * "api" key naming the server action, and most first check connectivity through AppContext. The
 * call to GetData.post runs on a shared cached thread pool, so the caller's thread is not blocked.
 * The reply text is parsed as a JSON object whose "state" field picks the path, and results come
 * back only as Handler messages whose what codes each caller must read. Most list methods send 0
 * when offline, -2 for an empty or non-object reply, and -1 with the server "msg" on a failed
 * state; on success they send 1, then a payload message, then often a closing message. Parsed
 * entries become GameInfo, ServerGameInfo, UserInfo, TaskInfo or plain maps, and the index call
 * also records each game in the shared AppContext.allGames map.
 */
package com.meltevo.shouyou.util;

import android.os.Handler;
import android.util.Log;

import com.meltevo.shouyou.app.AppContext;
import com.meltevo.shouyou.app.Debug;
import com.meltevo.shouyou.bean.GameInfo;
import com.meltevo.shouyou.bean.GameType;
import com.meltevo.shouyou.bean.ServerGameInfo;
import com.meltevo.shouyou.bean.UserInfo;
import com.meltevo.shouyou.task.TaskInfo;
import com.meltevo.shouyou.task.TaskRule;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Http请求工具类
 */
public class HttpUtils {

	/**
	 * Tag passed to Debug.log for most logging in this class; a few calls use Log or System.out
	 * directly instead.
	 */
	private static final String TAG = "HttpUtils";
	/**
	 * Created lazily by getInstance. The class has no instance fields, so each method works only
	 * from its arguments and static members.
	 */
	private static HttpUtils httpUtilsInstance = null;

	/**
	 * Shared by every request method. A cached pool reuses an idle thread or starts a new one, so
	 * concurrent calls run in parallel and their Handler messages can arrive interleaved.
	 */
	private static final ExecutorService cacheThreadPool = Executors
			.newCachedThreadPool();

	/**
	 * Private so that instances come only from getInstance.
	 */
	private HttpUtils() {
	}

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static HttpUtils getInstance() {
		if (httpUtilsInstance == null) {
			httpUtilsInstance = new HttpUtils();
		}
		return httpUtilsInstance;
	}

	/**
	 * Loads the home page: the recommendation slots and the game list. On success the handler
	 * receives, in this order, 1, then 2 with a six-element String array, then 4 with a
	 * List<GameInfo>, and 5 last. It receives 0 when offline, -2 on a null, empty or non-object
	 * reply, and -1 with the server msg on a failed state.
	 */
	public void getIndexPageData(final Handler mHandler) {

		// The offline check runs on the caller's thread, so message 0 is queued before any work is
		// submitted to the pool.
		if (!AppContext.getInstance().isNetworkConnected()) {
			mHandler.obtainMessage(0).sendToTarget();
			return;
		}
		// Everything inside run executes on a pool thread; the Handler delivers each message on
		// the thread of its own Looper.
		cacheThreadPool.execute(new Runnable() {

			public void run() {
				// A TreeMap yields its keys in sorted order, so "api" comes before "is_recommend"
				// when the map is iterated.
				Map<String, String> map = new TreeMap<String, String>();
				map.put("is_recommend", "1");
				map.put("api", "indexdata");
				Debug.log(TAG, "map------->" + map);
				// Blocks this pool thread until GetData.post returns the reply text.
				String strRequest = GetData.post(map);
				Debug.log(TAG, "getIndexPageData------>" + strRequest);

				// This method treats both null and "" as no reply; the other list methods test
				// only for "".
				if (strRequest == null || "".equals(strRequest)) {
					mHandler.obtainMessage(-2)
							.sendToTarget();
					return;
				}
				// Start time for the parse-duration debug log written once the game list is built.
				long time = System.currentTimeMillis();

				try {
					// nextValue returns whatever JSON value the text begins with. A top-level
					// array or string makes the cast throw ClassCastException, which is reported
					// below as -2.
					JSONObject json = (JSONObject) new JSONTokener(strRequest)
							.nextValue();
					int requestCode = json.getInt("state");

					if (requestCode == 1) {
						// Sent before the body is read. If a later field is missing, the
						// JSONException branch only prints, so the handler sees 1 and nothing
						// after it.
						mHandler.obtainMessage(1)
								.sendToTarget();
						// One data object carries both indexRecommend and indexgamelist.
						JSONObject jsonData = json.getJSONObject("data");
						JSONArray recommend = jsonData
								.getJSONArray("indexRecommend");

						// pic, title and url of each recommendation, three slots per entry
						String[] recommendSlots = new String[6];
						// Entry i fills slots 3i, 3i+1 and 3i+2. For example, the second entry (i
						// = 1) puts pic, title and url in slots 3, 4 and 5. The six-slot array
						// holds two entries; further entries are left out.
						for (int i = 0; i < recommend.length() && i < recommendSlots.length / 3; i++) {
							JSONObject jo = recommend.getJSONObject(i);
							recommendSlots[3 * i] = jo.getString("pic");
							recommendSlots[3 * i + 1] = jo.getString("title");
							recommendSlots[3 * i + 2] = jo.getString("url");
						}
						// Slots with no entry stay null. For example, a single recommendation
						// fills slots 0 to 2 and leaves 3 to 5 null.
						mHandler.obtainMessage(2, recommendSlots).sendToTarget();

						JSONArray gamelist = jsonData
								.getJSONArray("indexgamelist");
						List<GameInfo> gameInfos = new ArrayList<GameInfo>();
						// installed games are kept at the front of the list
						int j = 0;
						// j counts the installed games inserted so far. Each installed game goes
						// right after the previous one, so installed games keep server order. For
						// A (not installed), B and C (both installed), the list grows [A], then
						// [B, A], then [B, C, A].
						for (int i = 0; i < gamelist.length(); i++) {
							JSONObject jo = gamelist.getJSONObject(i);
							int gameid = jo.getInt("gameid");
							String name = jo.getString("gamename");
							String iconurl = jo.getString("gameicon");
							String edition = jo.getString("andsversion");
							// stars arrives as a string and is converted with Float.valueOf.
							float score = Float.valueOf(jo.getString("stars"));
							String pkgName = jo.getString("packagename");
							int downno = jo.getInt("andsdownloadcount");
							String type = jo.getString("genrename");
							int size = jo.getInt("apksize");
							// The download url is derived from the game id by StrUtils.getUrl, not
							// read from the reply.
							String url = StrUtils.getUrl(gameid);
							GameInfo gameInfo = new GameInfo();
							// Every game starts in the not-downloaded state here. Being installed
							// only moves it toward the front of the list; it does not change this
							// state.
							int state = GameInfo.GAME_STATE_NODOWN;
							gameInfo.setData(gameid, name, pkgName, size,
							 					iconurl, downno, type, edition,
							 					score, url, "", state);
							if (AppContext.getInstance().isAppInstalled(pkgName)) {
								gameInfos.add(j++, gameInfo);
							} else {
								gameInfos.add(gameInfo);
							}
							
							// Writes into a shared static map keyed by game id, so a later reply
							// with the same id replaces the stored GameInfo.
							AppContext.allGames.put(gameid, gameInfo);
						}
						// Elapsed milliseconds are divided by 1000.0 and shown with two decimals;
						// 1234 ms logs as "1.23".
						Debug.log(TAG, "jsonTime----->"
								+ String.format("%.2f",
										(System.currentTimeMillis() - time)
												/ 1000.0));

						// The list holds installed games first, then the rest.
						mHandler.obtainMessage(
								4, gameInfos)
								.sendToTarget();
						// Sent after the list, as the last message of a successful load.
						mHandler.obtainMessage(
								5)
								.sendToTarget();
					} else {
						// getString throws JSONException if "msg" is absent; the handler then gets
						// no failure message at all.
						String errorMsg = json.getString("msg");
						mHandler.obtainMessage(
								-1, errorMsg)
								.sendToTarget();

					}
				} catch (JSONException e) {
					// Parse failures are only printed here; no message goes to the handler.
					e.printStackTrace();
				}catch (ClassCastException e){
					mHandler.obtainMessage(-2).sendToTarget();
				}
			}
		});
	}

	/**
	 * Fetches one page of games flagged hot. On success it sends 1, then 2 with a List<GameInfo>
	 * in server order, then 3. It sends 0 when offline, -2 on an empty or non-object reply, and -1
	 * with msg when the server reports failure.
	 */
	public void getIndexPage_Hot(final Handler mHandler, final int iPage) {

		if (!AppContext.getInstance().isNetworkConnected()) {
			mHandler.obtainMessage(0).sendToTarget();
			return;
		}
		cacheThreadPool.execute(new Runnable() {

			public void run() {
				Map<String, String> map = new TreeMap<String, String>();
				map.put("api", "gamelist");
				map.put("is_hot", "1");
				// The page number is sent as its decimal text; page 3 becomes "3".
				map.put("page", iPage + "");
				String strRequest = GetData.post(map);
				Debug.log(TAG, map.toString());
				Debug.log(TAG, "getIndexPage_Hot------>" + strRequest);
				
				// Only the empty string is tested; any other reply goes to the parser.
				if("".equals(strRequest)){
					mHandler.obtainMessage(-2).sendToTarget();
					return;
				}

				try {
					JSONObject json = (JSONObject) new JSONTokener(strRequest)
							.nextValue();
					int requestCode = json.getInt("state");

					if (requestCode == 1) {
						mHandler.obtainMessage(
								1)
								.sendToTarget();
						JSONArray gamelist = json.getJSONArray("data");
						List<GameInfo> gameInfos = new ArrayList<GameInfo>();
						for (int i = 0; i < gamelist.length(); i++) {
							JSONObject jo = gamelist.getJSONObject(i);
							int gameid = jo.getInt("gameid");
							String name = jo.getString("gamename");
							String iconurl = jo.getString("gameicon");
							String edition = jo.getString("andsversion");
							float score = Float.valueOf(jo.getString("stars"));
							String pkgName = jo.getString("packagename");
							int downno = jo.getInt("andsdownloadcount");
							String type = jo.getString("genrename");
							int size = jo.getInt("apksize");
							String url = StrUtils.getUrl(gameid);
							GameInfo gameInfo = new GameInfo();
							gameInfo.setData(gameid, name, pkgName, size,
									iconurl, downno, type, edition, score, url,
									"", GameInfo.GAME_STATE_NODOWN);
							// Server order is kept as received, and unlike the index call this
							// list does not write to allGames.
							gameInfos.add(gameInfo);
						}
						mHandler.obtainMessage(
								2,
								gameInfos).sendToTarget();
						mHandler.obtainMessage(
								3)
								.sendToTarget();
					} else {
						String errorMsg = json.getString("msg");
						mHandler.obtainMessage(
								-1, errorMsg)
								.sendToTarget();

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}catch(ClassCastException e){
					mHandler.obtainMessage(-2).sendToTarget();
				}
			}
		});
	}

	/**
	 * Fetches one page of games together with their gift counts, without the hot flag. Message 2
	 * carries a list of maps rather than GameInfo objects, followed by message 3.
	 */
	public void getGiftPage_All(final Handler mHandler, final int iPage) {

		if (!AppContext.getInstance().isNetworkConnected()) {
			mHandler.obtainMessage(0).sendToTarget();
			return;
		}
		cacheThreadPool.execute(new Runnable() {

			public void run() {
				Map<String, String> map = new TreeMap<String, String>();
				map.put("api", "gamelist");
				map.put("page", iPage + "");
				String strRequest = GetData.post(map);
				Debug.log(TAG, "getGiftPage_All------>" + strRequest);
				
				if("".equals(strRequest)){
					mHandler.obtainMessage(-2).sendToTarget();
					return;
				}

				long time = System.currentTimeMillis();

				try {

					JSONTokener jsonParser = new JSONTokener(strRequest);
					JSONObject json = (JSONObject) jsonParser.nextValue();
					int requestCode = json.getInt("state");

					if (requestCode == 1) {
						mHandler.obtainMessage(
								1)
								.sendToTarget();
						JSONArray gamelist = json.getJSONArray("data");
						List<Map<String, Object>> gameInfos = new ArrayList<Map<String, Object>>();
						for (int i = 0; i < gamelist.length(); i++) {
							JSONObject jo = gamelist.getJSONObject(i);
							int gameid = jo.getInt("gameid");
							String name = jo.getString("gamename");
							String iconurl = jo.getString("gameicon");
							String type = jo.getString("genrename");
							int size = jo.getInt("apksize");
							String url = StrUtils.getUrl(gameid);
							int count = jo.getInt("giftcount");

							// Each item holds exactly the five keys put below; id and count are
							// boxed Integers, and consumers look them up by these names.
							Map<String, Object> item = new HashMap<String, Object>();
							item.put("gamename", name);
							item.put("icon", iconurl);
							item.put("type", type);
							item.put("id", gameid);
							item.put("count", count);
							gameInfos.add(item);
						}
						Debug.log(TAG, "jsonTime----->"
								+ String.format("%.2f",
										(System.currentTimeMillis() - time)
												/ 1000.0));

						mHandler.obtainMessage(
								2, gameInfos)
								.sendToTarget();
						mHandler.obtainMessage(3).sendToTarget();
					} else {
						String errorMsg = json.getString("msg");
						mHandler.obtainMessage(-1, errorMsg).sendToTarget();

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}catch(ClassCastException e){
					mHandler.obtainMessage(-2).sendToTarget();
				}
			}
		});
	}

	/**
	 * Fetches one page of the signed-in user's gift cards, using the given username and session
	 * id. Message 2 carries a list of maps keyed cardname, gamename, icon, card and date, where
	 * date is display text; message 3 follows.
	 */
	public void getGiftPage_My(final Handler mHandler, final String userName, final String sessionId,
			final int iPage) {

		if (!AppContext.getInstance().isNetworkConnected()) {
			mHandler.obtainMessage(0).sendToTarget();
			return;
		}
		cacheThreadPool.execute(new Runnable() {

			public void run() {
				Map<String, String> map = new TreeMap<String, String>();
				map.put("api", "mycard");
				map.put("username", userName);
				map.put("sessionid", sessionId);
				map.put("page", iPage + "");
				String strRequest = GetData.post(map);
				Debug.log(TAG, "getGiftPage_My------>" + strRequest);
				
				if("".equals(strRequest)){
					mHandler.obtainMessage(-2).sendToTarget();
					return;
				}
				
				try {
					JSONTokener jsonParser = new JSONTokener(strRequest);
					JSONObject json = (JSONObject) jsonParser.nextValue();
					int requestCode = json.getInt("state");
					if (requestCode == 1) {
						mHandler.obtainMessage(1).sendToTarget();
						JSONArray cards = json.getJSONArray("data");
						List<Map<String, Object>> myCardList = new ArrayList<Map<String, Object>>();
						for (int i = 0; i < cards.length(); i++) {
							JSONObject jo = cards.getJSONObject(i);

							Map<String, Object> dataItem = new HashMap<String, Object>();
							String name = jo.getString("gamename");
							dataItem.put("cardname", jo.getString("cardname"));
							dataItem.put("gamename", name);
							dataItem.put("icon", jo.getString("gameicon"));
							dataItem.put("card", jo.getString("card"));
							// A non-zero expiry goes to Date as milliseconds since the epoch. The
							// pattern uses hh, the 12-hour clock, with no AM/PM marker, so a
							// morning time and an evening time print alike.
							long date = jo.getLong("expiry");
							// an expiry of 0 means the card never expires
							if (date == 0)
								dataItem.put("date", "永久");
							else
								dataItem.put("date", new SimpleDateFormat("yyyy年MM月dd日  hh:mm").format(new Date(date)));
							myCardList.add(dataItem);
						}

						mHandler.obtainMessage(2, myCardList).sendToTarget();
						mHandler.obtainMessage(3).sendToTarget();

					} else {
						String errorMsg = json.getString("msg");
						mHandler.obtainMessage(-1, errorMsg).sendToTarget();

					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch(ClassCastException e){
					mHandler.obtainMessage(-2).sendToTarget();
				}

			}
		});
	}

	/**
	 * Loads the list of game genres. Unlike the other lists, it sends one message 2 per genre,
	 * each carrying a map with id, type, icon and a count text. It then sends a single message 3
	 * with the full List<GameType>.
	 */
	public void getFindGamePage(final Handler mHandler) {

		if (!AppContext.getInstance().isNetworkConnected()) {
			mHandler.obtainMessage(0).sendToTarget();
			return;
		}
		cacheThreadPool.execute(new Runnable() {

			public void run() {
				Map<String, String> map = new TreeMap<String, String>();
				map.put("api", "gamegenrelist");
				String strRequest = GetData.post(map);
				Debug.log(TAG, "getFindGamePage------>" + strRequest);
				
				if("".equals(strRequest)){
					mHandler.obtainMessage(-2).sendToTarget();
					return;
				}

				try {

					JSONTokener jsonParser = new JSONTokener(strRequest);
					JSONObject json = (JSONObject) jsonParser.nextValue();
					int requestCode = json.getInt("state");
					if (requestCode == 1) {
						mHandler.obtainMessage(1).sendToTarget();
						JSONArray genres = json.getJSONArray("data");
						List<GameType> gameTypes = new ArrayList<GameType>();
						for (int i = 0; i < genres.length(); i++) {
							Map<String, Object> dataItem = new HashMap<String, Object>();
							GameType gameType = new GameType();
							JSONObject jo = genres.getJSONObject(i);
							String name = jo.getString("name");
							int id = jo.getInt("id");
							int count = jo.getInt("count");
							String icon = jo.getString("icon");
							dataItem.put("id", id);
							// A count of 12 becomes "共有12款"; the number survives only inside this
							// text, not under its own key.
							dataItem.put("data", "共有" + count + "款");
							dataItem.put("type", name);
							dataItem.put("icon", icon);
							gameType.setTypeName(name);
							gameType.setTypeId(id);
							gameType.setTypeIcon(icon);
							gameTypes.add(gameType);
							// Sent inside the loop, so n genres produce n messages 2 before the
							// final 3.
							mHandler.obtainMessage(2, dataItem).sendToTarget();
						}
						// Each GameType carries the name, id and icon but not the count.
						mHandler.obtainMessage(3, gameTypes).sendToTarget();
					} else {
						String errorMsg = json.getString("msg");
						mHandler.obtainMessage(-1, errorMsg).sendToTarget();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}catch(ClassCastException e){
					mHandler.obtainMessage(-2).sendToTarget();
				}
			}
		});
	}

	/**
	 * Fetches one page of server-opening entries. Each becomes a ServerGameInfo, and its begin
	 * time and server id are set after setData. Message 2 carries the list and message 3 follows.
	 */
	public void getServerListPage(final Handler mHandler, final int iPage) {

		if (!AppContext.getInstance().isNetworkConnected()) {
			mHandler.obtainMessage(0).sendToTarget();
			return;
		}

		cacheThreadPool.execute(new Runnable() {

			@Override
			public void run() {
				Map<String, String> map = new TreeMap<String, String>();
				map.put("api", "gameserverlist");
				map.put("page", iPage + "");
				String strRequest = GetData.post(map);
				Debug.log(TAG, "getServerListPage------>" + strRequest);

				if("".equals(strRequest)){
					mHandler.obtainMessage(-2).sendToTarget();
					return;
				}
				try {

					JSONObject json = (JSONObject) new JSONTokener(strRequest).nextValue();
					int requestCode = json.getInt("state");

					if (requestCode == 1) {
						mHandler.obtainMessage(
								1)
								.sendToTarget();
						JSONArray gamelist = json.getJSONArray("data");
						List<ServerGameInfo> gameInfos = new ArrayList<ServerGameInfo>();
						for (int i = 0; i < gamelist.length(); i++) {
							JSONObject jo = gamelist.getJSONObject(i);
							int gameid = jo.getInt("gameid");
							String name = jo.getString("gamename");
							String begintime = jo.getString("begintime");
							String iconurl = jo.getString("gameicon");
							String edition = jo.getString("andsversion");
							String pkgName = jo.getString("packagename");
							String type = jo.getString("genrename");
							int serverId = jo.getInt("serverid");
							String url = StrUtils.getUrl(gameid);
							ServerGameInfo gameInfo = new ServerGameInfo();
							// Size, download count, score and state are fixed literals here, not
							// read from the reply. Only the id, name, package, icon, genre,
							// version and url come from the response.
							gameInfo.setData(gameid, name, pkgName, 0, iconurl,
									1000, type, edition, 5, url, "", 1);
							// begintime is stored as the raw string the server sent, without
							// parsing.
							gameInfo.setServerTime(begintime);
							gameInfo.setServerId(serverId);
							gameInfos.add(gameInfo);
						}
						mHandler.obtainMessage(2, gameInfos).sendToTarget();
						mHandler.obtainMessage(3).sendToTarget();
					} else {
						String errorMsg = json.getString("msg");
						mHandler.obtainMessage(-1, errorMsg).sendToTarget();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}catch(ClassCastException e){
					mHandler.obtainMessage(-2).sendToTarget();
				}
			}
		});

	}

	/**
	 * Fetches one page of game trailers as maps keyed gameid, name, icon, time and detail. On
	 * success only 1 and 2 are sent; this list has no closing message 3.
	 */
	public void getGameTrailerPage(final Handler mHandler, final int iPage) {

		if (!AppContext.getInstance().isNetworkConnected()) {
			mHandler.obtainMessage(0).sendToTarget();
			return;
		}
		cacheThreadPool.execute(new Runnable() {

			public void run() {
				Map<String, String> map = new TreeMap<String, String>();
				map.put("api", "trailer");
				map.put("page", iPage + "");
				String strRequest = GetData.post(map);
				Debug.log(TAG, "getGAemTrailerPage------>" + strRequest);
				
				if("".equals(strRequest)){
					mHandler.obtainMessage(-2).sendToTarget();
					return;
				}

				try {

					JSONTokener jsonParser = new JSONTokener(strRequest);
					JSONObject json = (JSONObject) jsonParser.nextValue();
					int requestCode = json.getInt("state");

					if (requestCode == 1) {
						mHandler.obtainMessage(1).sendToTarget();
						List<Map<String, Object>> listData = new ArrayList<Map<String, Object>>();
						JSONArray trailers = json.getJSONArray("data");
						for (int i = 0; i < trailers.length(); i++) {
							JSONObject jo = trailers.getJSONObject(i);

							Map<String, Object> dataItem = new HashMap<String, Object>();

							String name = jo.getString("gamename");
							// The trailer's "id" field is what ends up under the gameid key.
							int gameid = jo.getInt("id");
							String brief = jo.getString("brief");
							String time = jo.getString("publishtime");
							String icon = jo.getString("gameicon");

							dataItem.put("gameid", gameid);
							dataItem.put("name", name);
							dataItem.put("icon", icon);
							dataItem.put("time", time);
							dataItem.put("detail", brief);
							listData.add(dataItem);
						}

						mHandler.obtainMessage(2,
								listData).sendToTarget();
					} else {
						String errorMsg = json.getString("msg");
						mHandler.obtainMessage(-1, errorMsg).sendToTarget();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}catch(ClassCastException e){
					mHandler.obtainMessage(-2).sendToTarget();
				}

			}
		});

	}

	/**
	 * Fills the GameInfo the caller passes in with one game's data and sends that object as
	 * message 111. Nothing is sent when offline, on an empty reply, on a state other than 1, or on
	 * a parse error, so the caller sees either 111 or nothing.
	 */
	public void getGameInfoById(final int gameId, final GameInfo gameinfo,
			final Handler mHandler) {
		if (!AppContext.getInstance().isNetworkConnected()) {
			return;
		}
		cacheThreadPool.execute(new Runnable() {

			public void run() {
				Map<String, String> map = new TreeMap<String, String>();
				map.put("api", "gameinfo");
				map.put("gameid", gameId + "");
				String strRequest = GetData.post(map);
				Debug.log(TAG, "getGameInfoById------>" + strRequest);

				if ("".equals(strRequest))
					return;

				try {
					JSONObject json = (JSONObject) new JSONTokener(strRequest)
							.nextValue();
					int requestCode = json.getInt("state");

					if (requestCode == 1) {
						JSONObject jo = json.getJSONObject("data");
						int gameid = jo.getInt("gameid");
						String name = jo.getString("gamename");
						String iconurl = jo.getString("gameicon");
						String edition = jo.getString("andsversion");
						float score = Float.valueOf(jo.getString("stars"));
						String pkgName = jo.getString("packagename");
						int downno = jo.getInt("andsdownloadcount");
						// The genre is left empty for this call rather than read from the reply.
						String type = "";
						int size = jo.getInt("apksize");
						String url = StrUtils.getUrl(gameid);
						int state = GameInfo.GAME_STATE_NODOWN;

						// Unlike the list calls, an installed package sets the installed state
						// here instead of changing any ordering.
						if (AppContext.getInstance().isAppInstalled(pkgName)) {
							state = GameInfo.GAME_STATE_INSTALLED;
						}

						// The caller's object is changed in place on the pool thread, and that
						// same instance becomes the message object.
						gameinfo.setData(gameid, name, pkgName, size, iconurl,
								downno, type, edition, score, url, "", state);
						mHandler.obtainMessage(111, gameinfo).sendToTarget();
						return;

					}
				} catch (JSONException e) {
					// Logs the exception text as the tag and the raw reply as the message.
					Log.v(e.toString(), strRequest);
				}catch(ClassCastException e){
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Fetches one page of games in genre iid, sorted according to iIndex. Message 2 carries iIndex
	 * and iid as arg1 and arg2 beside the list, so the handler can tell which request a reply
	 * answers; message 3 follows.
	 */
	public void getGameDetailData(final Handler mHandler, final int iid,
			final int iIndex, final int iPage) {

		if (!AppContext.getInstance().isNetworkConnected()) {
			mHandler.obtainMessage(0).sendToTarget();
			return;
		}
		cacheThreadPool.execute(new Runnable() {

			public void run() {

				Map<String, String> map = new TreeMap<String, String>();
				map.put("api", "gamelist");
				map.put("genre", iid + "");
				map.put("page", iPage + "");
				// 0 requests recommend order, 1 requests hot, and any other value, such as 2 or
				// -1, requests newest.
				if (iIndex == 0) {
					map.put("sort", "recommend");
				} else if (iIndex == 1) {
					map.put("sort", "hot");
				} else {
					map.put("sort", "newest");
				}

				String strRequest = GetData.post(map);
				Debug.log(TAG, "getGameDetailData------>" + strRequest);
				
				if("".equals(strRequest)){
					mHandler.obtainMessage(-2).sendToTarget();
					return;
				}

				try {

					JSONTokener jsonParser = new JSONTokener(strRequest);
					JSONObject json = (JSONObject) jsonParser.nextValue();
					// Any other state sends -1 with the server's "msg", as the other lists do.
					if(json.getInt("state") == 1){
						mHandler.obtainMessage(1).sendToTarget();
					} else {
						mHandler.obtainMessage(-1, json.getString("msg")).sendToTarget();
						return;
					}

					// Reached only when state was 1, because the failure branch returns.
					List<GameInfo> gameInfos = new ArrayList<GameInfo>();
					JSONArray gamelist = json.getJSONArray("data");
					for (int i = 0; i < gamelist.length(); i++) {
						JSONObject jo = gamelist.getJSONObject(i);
						int gameid = jo.getInt("gameid");
						String name = jo.getString("gamename");
						String iconurl = jo.getString("gameicon");
						String edition = jo.getString("andsversion");
						// This list also carries each game's description, where the other lists
						// pass an empty string.
						String gamedesc = jo.getString("gamedes");
						float score = Float.valueOf(jo.getString("stars"));
						String pkgName = jo.getString("packagename");
						int downno = jo.getInt("andsdownloadcount");
						String type = jo.getString("genrename");
						int size = jo.getInt("apksize");
						String url = StrUtils.getUrl(gameid);
						GameInfo gameInfo = new GameInfo();
						gameInfo.setData(gameid, name, pkgName, size,
								iconurl, downno, type, edition, score, url,
								gamedesc, GameInfo.GAME_STATE_NODOWN);
						gameInfos.add(gameInfo);
					}
					// For example, iIndex 1 and genre 7 produce a message with what 2, arg1 1,
					// arg2 7 and the list as obj.
					mHandler.obtainMessage(2, iIndex, iid, gameInfos).sendToTarget();
					mHandler.obtainMessage(3).sendToTarget();
				} catch (JSONException e) {
					e.printStackTrace();
				}catch(ClassCastException e){
					mHandler.obtainMessage(-2).sendToTarget();
				}
			}
		});
	}

	/**
	 * Searches games by name. On success it sends 1, then either 4 when the reply has no usable
	 * data array, or 2 with the matches followed by 3.
	 */
	public void searchGameByName(final Handler mHandler, final String gameName) {

		if (!AppContext.getInstance().isNetworkConnected()) {
			mHandler.obtainMessage(0).sendToTarget();
			return;
		}
		cacheThreadPool.execute(new Runnable() {
			
			public void run() {

				Map<String, String> map = new TreeMap<String, String>();
				map.put("api", "gamelist");
				try {
					// The name is URL-encoded as UTF-8 before it goes into the map. If encoding
					// throws, gamename is left out and the request is sent without it.
					map.put("gamename", URLEncoder.encode(gameName, "utf-8"));
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}

				String strRequest = GetData.post(map);
				Debug.log(TAG, "searchGameByName------>" + strRequest);
				
				if("".equals(strRequest)){
					mHandler.obtainMessage(-2).sendToTarget();
					return;
				}
				try {
					JSONObject json = (JSONObject) new JSONTokener(strRequest)
							.nextValue();
					int requestCode = json.getInt("state");

					if (requestCode == 1) {
						mHandler.obtainMessage(
								1)
								.sendToTarget();
						JSONArray gamelist = null;
						try {
							// getJSONArray throws when data is missing, null or not an array. The
							// surrounding catch turns any such failure into the no-results message
							// 4, sent after the 1 above.
							gamelist = json.getJSONArray("data");
						} catch (Exception e) {
							// no search results
							mHandler.obtainMessage(
									4)
									.sendToTarget();
							return;
						}
						List<GameInfo> gameInfos = new ArrayList<GameInfo>();
						for (int i = 0; i < gamelist.length(); i++) {
							JSONObject jo = gamelist.getJSONObject(i);
							int gameid = jo.getInt("gameid");
							String name = jo.getString("gamename");
							String iconurl = jo.getString("gameicon");
							String edition = jo.getString("andsversion");
							float score = Float.valueOf(jo.getString("stars"));
							String pkgName = jo.getString("packagename");
							int downno = jo.getInt("andsdownloadcount");
							String type = jo.getString("genrename");
							int size = jo.getInt("apksize");
							String url = StrUtils.getUrl(gameid);
							String desc = jo.getString("gamedes");

							GameInfo gameInfo = new GameInfo();
							gameInfo.setData(gameid, name, pkgName, size,
									iconurl, downno, type, edition, score, url,
									desc, GameInfo.GAME_STATE_NODOWN);
							gameInfos.add(gameInfo);
						}
						mHandler.obtainMessage(2, gameInfos).sendToTarget();
						mHandler.obtainMessage(3).sendToTarget();
					} else {
						String errorMsg = json.getString("msg");
						mHandler.obtainMessage(-1, errorMsg).sendToTarget();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}catch(ClassCastException e){
					mHandler.obtainMessage(-2).sendToTarget();
				}
			}
		});
	}

	/**
	 * Fetches the gift cards of one game. The reply's state is sent directly as the message what,
	 * and the data array is then parsed without checking that state. Message 2 carries maps keyed
	 * title, gameid, count and cardid.
	 */
	public void getGameCardById(final Handler mHandler, final int gameid) {

		if (!AppContext.getInstance().isNetworkConnected()) {
			mHandler.obtainMessage(0).sendToTarget();
			return;
		}
		cacheThreadPool.execute(new Runnable() {
			
			public void run() {
				Map<String, String> map = new TreeMap<String, String>();
				map.put("api", "gamecard");
				map.put("gameid", gameid + "");
				String strRequest = GetData.post(map);
				
				Debug.log(TAG, "getGameCardById------>" + strRequest);

				if("".equals(strRequest)){
					mHandler.obtainMessage(-2).sendToTarget();
					return;
				}

				try {
					JSONTokener jsonParser = new JSONTokener(strRequest);
					JSONObject json = (JSONObject) jsonParser.nextValue();
					// Sent before data is read. If a failed reply has no data array, the
					// JSONException ends the run right after this state message.
					mHandler.obtainMessage(json.getInt("state")).sendToTarget();

					JSONArray cards = json.getJSONArray("data");
					List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
					for (int i = 0; i < cards.length(); i++) {
						JSONObject jo = cards.getJSONObject(i);
						Map<String, Object> dataItem = new HashMap<String, Object>();
						dataItem.put("title", jo.getString("cardname"));
						dataItem.put("gameid", jo.getInt("gameid"));
						// leftcount is kept as a string, while gameid and cardid are stored as
						// Integers.
						dataItem.put("count", jo.getString("leftcount"));
						dataItem.put("cardid", jo.getInt("cardid"));
						data.add(dataItem);
					}
					mHandler.obtainMessage(2, data).sendToTarget();

				} catch (JSONException e) {
					e.printStackTrace();
				}catch(ClassCastException e){
					mHandler.obtainMessage(-2).sendToTarget();
				}
				
			}
		});
	}

	/**
	 * Asks the server to issue a verification code for the username. The handler receives nothing:
	 * the raw reply is only printed, and an offline call returns without doing any work.
	 */
	public void getCheckNo(final Handler mHandler, final String username) {
		if (!AppContext.getInstance().isNetworkConnected()) {
			return;
		}
		cacheThreadPool.execute(new Runnable() {
			
			public void run() {
				Map<String, String> map = new TreeMap<String, String>();
				map.put("api", "getcode");
				map.put("username", username);
				String strRequest = GetData.post(map);
				System.out.println(strRequest);
			}
		});
	}

	/**
	 * Sets a new password using the username and a verification code. It sends -1 with msg when
	 * state is not 1 and 1 on success; an offline call returns without any message.
	 */
	public void findPassword(final Handler mHandler, final String username,
			final String checkNo, final String newPassword) {
		
		if (!AppContext.getInstance().isNetworkConnected()) {
			return;
		}
		cacheThreadPool.execute(new Runnable() {
			
			public void run() {
				Map<String, String> map = new TreeMap<String, String>();
				map.put("api", "setpass");
				map.put("newpass", newPassword);
				map.put("username", username);
				map.put("code", checkNo);
				String strRequest = GetData.post(map);
				// There is no empty-reply test before parsing. An empty reply makes nextValue
				// throw JSONException, which is printed, and no message is sent.
				try {
					JSONTokener jsonToken = new JSONTokener(strRequest);
					JSONObject jsonObject = (JSONObject) jsonToken.nextValue();
					int requestCode = jsonObject.getInt("state");
					if (requestCode != 1) {
						String errorMsg = jsonObject.getString("msg");
						mHandler.obtainMessage(
								-1, errorMsg)
								.sendToTarget();
						Debug.log(TAG, "submitUserInfo------>" + errorMsg);
					} else {
						mHandler.obtainMessage(1).sendToTarget();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				catch(ClassCastException e){
					mHandler.obtainMessage(-2).sendToTarget();
				}
			}
		});
	}

	/**
	 * Saves the user's profile fields for the given session. It sends -1 with msg on a failed
	 * state and 1 on success; nothing is sent when offline or when the reply cannot be parsed.
	 */
	public void submitUserInfo(final Handler mHandler, final String username,
			final String sessionid, final String phoneno, final String checkno,
			final String name, final String email, final String idcard) {
		if (!AppContext.getInstance().isNetworkConnected()) {
			return;
		}
		cacheThreadPool.execute(new Runnable() {
			
			public void run() {
				Map<String, String> map = new TreeMap<String, String>();
				map.put("username", username);
				map.put("sessionid", sessionid);
				// email and name are URL-encoded as UTF-8, while mob and sfzid are sent as given.
				// If encoding throws, the remaining puts inside the try are skipped, but sfzid and
				// code are still added after it.
				try {
					map.put("api", "usersave");
					map.put("mob", phoneno);
					map.put("email", URLEncoder.encode(email, "utf-8"));
					map.put("sfzname", URLEncoder.encode(name, "utf-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				map.put("sfzid", idcard);
				// An empty checkno leaves the code key out of the request entirely.
				if(!"".equals(checkno)){
					map.put("code", checkno);
				}
				// Logs only the key names, not the values.
				Debug.log(TAG, "map------>" + map.keySet());
				String strRequest = GetData.post(map);
				Debug.log(TAG, "submitUserInfo------>" + strRequest);
				try {
					JSONTokener jsonParser = new JSONTokener(strRequest);
					JSONObject json = (JSONObject) jsonParser.nextValue();
					int requestCode = json.getInt("state");

					if (requestCode != 1) {
						String errorMsg = json.getString("msg");
						mHandler.obtainMessage(
								-1, errorMsg)
								.sendToTarget();
						Debug.log(TAG, "submitUserInfo------>" + errorMsg);
					} else {
						mHandler.obtainMessage(1).sendToTarget();
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}catch(ClassCastException e){
				}
			}
		});
	}

	/**
	 * Loads the profile for the session and sends it as message 2 holding a UserInfo; a failed
	 * state sends -1 with msg. No message 1 precedes the payload in this call.
	 */
	public void getUserInfo(final Handler mHandler, final String username,
			final String sessionid) {
		if (!AppContext.getInstance().isNetworkConnected()) {
			return;
		}
		cacheThreadPool.execute(new Runnable() {
			
			public void run() {
				Map<String, String> map = new TreeMap<String, String>();
				map.put("api", "userinfo");
				map.put("username", username);
				map.put("sessionid", sessionid);
				String strRequest = GetData.post(map);
				Debug.log(TAG, "postMap------>" + map.keySet());
				Debug.log(TAG, "getUserInfo------>" + strRequest);
				try {
					JSONTokener jsonToken = new JSONTokener(strRequest);
					JSONObject jsonObject = (JSONObject) jsonToken.nextValue();
					int requestCode = jsonObject.getInt("state");
					if (requestCode != 1) {
						String errorMsg = jsonObject.getString("msg");
						mHandler.obtainMessage(
								-1, errorMsg)
								.sendToTarget();
						Debug.log(TAG, "submitUserInfo------>" + errorMsg);
					} else {
						JSONObject data = jsonObject.getJSONObject("data");
						int uid = data.getInt("uid");
						// This local shadows the username parameter for the rest of this block, so
						// the value used from here on is the one from the reply.
						String username = data.getString("username");
						String phone = data.getString("mob");
						String email = data.getString("email");
						String realname = data.getString("sfzname");
						String idcard = data.getString("sfzid");
						// The constructor takes realname before phone, which is not the order the
						// fields are read in.
						UserInfo userInfo = new UserInfo(uid, username,
								realname, phone, email, idcard);
						mHandler.obtainMessage(2, userInfo).sendToTarget();

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}catch(ClassCastException e){
					mHandler.obtainMessage(-2).sendToTarget();
				}
			}
		});
	}

	/**
	 * Reports a share to the server. There is no connectivity check and no handler message; the
	 * reply is only logged.
	 */
	public void shareForGold(final Handler mHandler, final String username,
			final String sessionid) {
		cacheThreadPool.execute(new Runnable() {
			
			public void run() {
				Map<String, String> map = new TreeMap<String, String>();
				map.put("api", "shareForGold");
				map.put("username", username);
				map.put("sessionid", sessionid);
				String strRequest = GetData.post(map);
				Debug.log(TAG, "shareForGlod------>" + strRequest);
			}
		});
	}

	/**
	 * Fetches one page of all tasks as maps keyed name, msg, icon, gold and tid, sending 1 then 2
	 * on success. An empty reply sends -1 with no object, and a non-object reply sends 0 rather
	 * than the -2 used elsewhere.
	 */
	public void getTaskAll(final Handler mHandler, final int page) {

		if (!AppContext.getInstance().isNetworkConnected()) {
			mHandler.obtainMessage(0).sendToTarget();
			return;
		}
		cacheThreadPool.execute(new Runnable() {
			
			public void run() {
				Map<String, String> map = new TreeMap<String, String>();
				map.put("api", "tasklist");
				map.put("page", page + "");
				String strRequest = GetData.post(map);
				Debug.log(TAG, "getTaskAll------>" + strRequest);

				if ("".equals(strRequest)) {
					mHandler.obtainMessage(-1).sendToTarget();
					return;
				}

				try {
					JSONTokener jsonParser = new JSONTokener(strRequest);
					JSONObject jsonObject = (JSONObject) jsonParser.nextValue();
					int requestCode = jsonObject.getInt("state");
					if (requestCode == 1) {
						mHandler.obtainMessage(1)
								.sendToTarget();

						JSONArray tasks = jsonObject.getJSONArray("data");
						List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
						for (int i = 0; i < tasks.length(); i++) {
							JSONObject jo = tasks.getJSONObject(i);
							Map<String, Object> dataItem = new HashMap<String, Object>();
							dataItem.put("name", jo.getString("taskname"));
							dataItem.put("msg", jo.getString("explain"));
							dataItem.put("icon", jo.getString("gameicon"));
							dataItem.put("gold", jo.getInt("totalget"));
							// closed tasks get a tid of -1
							int isclose = jo.getInt("isclose");
							// An isclose value other than 0 or 1 leaves tid out of the map, so
							// whatever reads the item must allow for a missing key.
							if (isclose == 0) {
								dataItem.put("tid", jo.getInt("tid"));
							} else if (isclose == 1) {
								dataItem.put("tid", -1);
							}
							data.add(dataItem);
						}

						mHandler.obtainMessage(2, data)
								.sendToTarget();
					} else {
						String errorMsg = jsonObject.getString("msg");
						mHandler.obtainMessage(-1, errorMsg).sendToTarget();
						Debug.log(TAG, "submitUserInfo------>" + errorMsg);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}catch(ClassCastException e){
					mHandler.obtainMessage(0).sendToTarget();
				}
			}
		});
	}

	/**
	 * Loads one task with its reward rules for the signed-in user. It sends 1 then 2 with a
	 * TaskInfo on success, -1 with msg on failure, and -2 on any parse or cast error; an empty
	 * reply sends nothing at all.
	 */
	public void getTaskDetail(final Handler mHandler, final String username,final String sessionid, final int taskId) {

		if (!AppContext.getInstance().isNetworkConnected()) {
			mHandler.obtainMessage(0).sendToTarget();
			return;
		}

		cacheThreadPool.execute(new Runnable() {

			public void run() {
				Map<String, String> map = new TreeMap<String, String>();
				map.put("api", "taskInfo");
				map.put("tid", taskId + "");
				map.put("username", username);
				map.put("sessionid", sessionid);
				String strRequest = GetData.post(map);
				Debug.log(TAG, "getTaskDetail------>" + strRequest);

				if (!"".equals(strRequest)) {
					try {
						JSONTokener jsonParser = new JSONTokener(strRequest);
						JSONObject json = (JSONObject) jsonParser.nextValue();
						// msg is read before state, so a reply without msg ends in the
						// JSONException branch even when state is 1.
						Debug.log(TAG, "msg------>" + json.getString("msg"));
						int requestCode = json.getInt("state");
						if (requestCode == 1) {
							mHandler.obtainMessage(1)
									.sendToTarget();

							JSONObject jsonObject = json.getJSONObject("data");

							int tid = jsonObject.getInt("tid");
							String icon = jsonObject.getString("gameicon");
							String pkgname = jsonObject.getString("packagename");
							int size = jsonObject.getInt("apksize");
							String name = jsonObject.getString("taskname");
							int gameid = jsonObject.getInt("gameid");
							String detail = jsonObject.getString("explain");
							String url = StrUtils.getUrl(gameid);
							// duration is read as a long and passed unchanged into TaskInfo.
							long duration = jsonObject.getLong("duration");

							JSONArray rewards = jsonObject.getJSONArray("rewards");
							List<TaskRule> rules = new ArrayList<TaskRule>();
							// Each reward entry becomes a TaskRule built from ptime, ggold and
							// isgot, kept in server order.
							for (int i = 0; i < rewards.length(); i++) {
								JSONObject jo = rewards.getJSONObject(i);
								int time = jo.getInt("ptime");
								int gold = jo.getInt("ggold");
								int isgot = jo.getInt("isgot");
								rules.add(new TaskRule(time, gold, isgot));
							}

							// The 0 argument is a fixed literal, not taken from the reply.
							TaskInfo taskInfo = new TaskInfo(tid, name, icon, size, url, detail, 0, pkgname, rules, duration);
							mHandler.obtainMessage(2, taskInfo).sendToTarget();
						} else {
							String errorMsg = json.getString("msg");
							mHandler.obtainMessage(-1, errorMsg).sendToTarget();
							Debug.log(TAG, "submitUserInfo------>" + errorMsg);
						}
					} catch (JSONException e) {
						// Unlike most methods in this class, a JSONException here is also reported
						// to the handler, as -2.
						mHandler.obtainMessage(-2).sendToTarget();
						e.printStackTrace();
					}catch (ClassCastException e){
						mHandler.obtainMessage(-2).sendToTarget();
					}
				}
			}
		});

	}

	/**
	 * Fetches one page of tasks for the signed-in user. The maps use the same keys as the
	 * recommended list: tid, name, msg, icon and gold.
	 */
	public void getIngTasks(final Handler mHandler, final int page,
			final String username, final String sessionid) {
		if (!AppContext.getInstance().isNetworkConnected()) {
			mHandler.obtainMessage(0).sendToTarget();
			return;
		}
		cacheThreadPool.execute(new Runnable() {
			
			public void run() {
				Map<String, String> map = new TreeMap<String, String>();
				map.put("api", "tasklist");
				map.put("page", page + "");
				map.put("username", username);
				map.put("sessionid", sessionid);
				String strRequest = GetData.post(map);
				Debug.log(TAG, "getIngTasks--map----->" + map.keySet());
				Debug.log(TAG, "getIngTasks------>" + strRequest);

				// An empty reply sends -1 with no object.
				if ("".equals(strRequest)) {
					mHandler.obtainMessage(-1).sendToTarget();
					return;
				}

				try {
					JSONTokener jsonParser = new JSONTokener(strRequest);
					JSONObject json = (JSONObject) jsonParser.nextValue();
					// The state itself is sent first. On success the handler therefore receives 1
					// twice before message 2; on failure it receives the state code and then -1
					// with msg.
					mHandler.obtainMessage(json.getInt("state")).sendToTarget();
					if (json.getInt("state") == 1) {
						mHandler.obtainMessage(1)
								.sendToTarget();
						JSONArray tasks = json.getJSONArray("data");
						List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
						for (int i = 0; i < tasks.length(); i++) {
							JSONObject jo = tasks.getJSONObject(i);
							Map<String, Object> dataItem = new HashMap<String, Object>();
							dataItem.put("tid", jo.getInt("tid"));
							dataItem.put("name", jo.getString("taskname"));
							dataItem.put("msg", jo.getString("explain"));
							dataItem.put("icon", jo.getString("gameicon"));
							dataItem.put("gold", jo.getInt("totalget"));
							data.add(dataItem);
						}

						mHandler.obtainMessage(2, data).sendToTarget();

					} else {
						String errorMsg = json.getString("msg");
						mHandler.obtainMessage(-1, errorMsg).sendToTarget();
						Debug.log(TAG, "submitUserInfo------>" + errorMsg);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}catch(ClassCastException e){
					mHandler.obtainMessage(-2).sendToTarget();
				}
			}
		});
	}

	/**
	 * Fetches one page of recommended tasks, flagged by iscommend=1, with no user fields. The
	 * messages match getIngTasks except for its extra state message.
	 */
	public void getRecmTasks(final Handler mHandler, final int page) {
		if (!AppContext.getInstance().isNetworkConnected()) {
			mHandler.obtainMessage(0).sendToTarget();
			return;
		}
		cacheThreadPool.execute(new Runnable() {

			public void run() {
				Map<String, String> map = new TreeMap<String, String>();
				map.put("api", "tasklist");
				map.put("page", page + "");
				map.put("iscommend", "1");
				String strRequest = GetData.post(map);
				// Logs the whole map, values included, whereas the calls with session fields log
				// only the keys.
				Debug.log(TAG, "getRecmTasks--map----->" + map);
				Debug.log(TAG, "getRecmTasks------>" + strRequest);

				if ("".equals(strRequest)) {
					mHandler.obtainMessage(-1).sendToTarget();
					return;
				}

				try {
					JSONTokener jsonParser = new JSONTokener(strRequest);
					JSONObject json = (JSONObject) jsonParser.nextValue();
					if (json.getInt("state") == 1) {
						mHandler.obtainMessage(1).sendToTarget();

						JSONArray tasks = json.getJSONArray("data");
						List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
						for (int i = 0; i < tasks.length(); i++) {
							JSONObject jo = tasks.getJSONObject(i);
							Map<String, Object> dataItem = new HashMap<String, Object>();
							dataItem.put("tid", jo.getInt("tid"));
							dataItem.put("name", jo.getString("taskname"));
							dataItem.put("msg", jo.getString("explain"));
							dataItem.put("icon", jo.getString("gameicon"));
							dataItem.put("gold", jo.getInt("totalget"));
							data.add(dataItem);
						}
						mHandler.obtainMessage(2, data).sendToTarget();
					} else {
						String errorMsg = json.getString("msg");
						mHandler.obtainMessage(-1, errorMsg).sendToTarget();
						Debug.log(TAG, "submitUserInfo------>" + errorMsg);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}catch(ClassCastException e){
					mHandler.obtainMessage(-2).sendToTarget();
				}
			}
		});
	}

	/**
	 * Tells the server a task has started, using type 1 of the tasktrigger action. There is no
	 * connectivity check, and the handler receives no message whatever the outcome.
	 */
	public void beginTask(final Handler mHandler, final String username,final String sessionid, final int taskid) {
		cacheThreadPool.execute(new Runnable() {
			
			public void run() {
				Map<String, String> map = new TreeMap<String, String>();
				map.put("api", "tasktrigger");
				map.put("username", username);
				map.put("sessionid", sessionid);
				map.put("tid", taskid + "");
				map.put("type", "1");
				String strRequest = GetData.post(map);
				Debug.log(TAG, "map------>" + map.keySet());
				Debug.log(TAG, "begin---->" + strRequest);
				try {
					JSONTokener jsonParser = new JSONTokener(strRequest);
					JSONObject json = (JSONObject) jsonParser.nextValue();
					int requestCode = json.getInt("state");
					if (requestCode != 1) {
						String errorMsg = json.getString("msg");
						Debug.log(TAG, "beginTask-Msg------>" + errorMsg);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}catch(ClassCastException e){
				}
			}
		});
	}

	/**
	 * Sends the same request as beginTask but with type 2; a failed state is only logged.
	 */
	public void pauseTask(final Handler mHandler, final String username,final String sessionid, final int taskid) {
		cacheThreadPool.execute(new Runnable() {
			
			public void run() {
				Map<String, String> map = new TreeMap<String, String>();
				map.put("api", "tasktrigger");
				map.put("username", username);
				map.put("sessionid", sessionid);
				map.put("tid", taskid + "");
				map.put("type", "2");
				String strRequest = GetData.post(map);
				Debug.log(TAG, "map------>" + map.keySet());
				Debug.log(TAG, "pause---->" + strRequest);
				try {
					JSONTokener jsonParser = new JSONTokener(strRequest);
					JSONObject json = (JSONObject) jsonParser.nextValue();
					int requestCode = json.getInt("state");
					if (requestCode != 1) {
						String errorMsg = json.getString("msg");
						Debug.log(TAG, "pauseTask-Msg------>" + errorMsg);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}catch(ClassCastException e){
				}
			}
		});
	}

	/**
	 * Claims the gold for one reward of a task. Only success is reported, as message 4; a failed
	 * state is only logged, and a parse or cast error is printed or dropped.
	 */
	public void getTaskGold(final Handler mHandler, final String username,final String sessionid, final int taskid, final int ptime) {
		cacheThreadPool.execute(new Runnable() {
			
			public void run() {
				Map<String, String> map = new TreeMap<String, String>();
				map.put("api", "gettaskgold");
				map.put("username", username);
				map.put("sessionid", sessionid);
				map.put("tid", taskid + "");
				// Sent under the same key name that getTaskDetail reads each reward's time from.
				map.put("ptime", ptime + "");
				String strRequest = GetData.post(map);
				Debug.log(TAG, "map------>" + map.keySet());
				Debug.log(TAG, "pause---->" + strRequest);
				try {
					JSONTokener jsonParser = new JSONTokener(strRequest);
					JSONObject json = (JSONObject) jsonParser.nextValue();
					int requestCode = json.getInt("state");
					if (requestCode != 1) {
						String errorMsg = json.getString("msg");
						Debug.log(TAG, "pauseTask-Msg------>" + errorMsg);
					} else {
						mHandler.obtainMessage(4).sendToTarget();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}catch(ClassCastException e){
				}
			}
		});
	}

	/**
	 * Fetches one page of the user's collected games, using type 1 of the mycollect action. A
	 * missing or non-array data field gives an empty list rather than an error, so success always
	 * sends 1, 2 and 3.
	 */
	public void getMyFaverateGame(final Handler mHandler, final String username,final String sessionid, final int iPage) {
		if (!AppContext.getInstance().isNetworkConnected()) {
			mHandler.obtainMessage(0).sendToTarget();
			return;
		}
		
		cacheThreadPool.execute(new Runnable() {
			
			public void run() {
				Map<String, String> map = new TreeMap<String, String>();
				map.put("api", "mycollect");
				map.put("username", username);
				map.put("sessionid", sessionid);
				map.put("page", iPage + "");
				map.put("type", "1");
				String strRequest = GetData.post(map);
				Debug.log(TAG, "getIndexPage_Hot------>" + strRequest);

				if("".equals(strRequest)){
					mHandler.obtainMessage(-2).sendToTarget();
					return;
				}
				
				try {
					JSONObject json = (JSONObject) new JSONTokener(strRequest).nextValue();
					int requestCode = json.getInt("state");

					if (requestCode != 1) {
						String errorMsg = json.getString("msg");
						mHandler.obtainMessage(-1, errorMsg).sendToTarget();
					} else {
						mHandler.obtainMessage(1).sendToTarget();
						// optJSONArray returns null instead of throwing when data is absent or not
						// an array.
						JSONArray gamelist = json.optJSONArray("data");
						List<GameInfo> gameInfos = new ArrayList<GameInfo>();
						if (gamelist != null) {
							for (int i = 0; i < gamelist.length(); i++) {
								JSONObject jo = gamelist.getJSONObject(i);
								int gameid = jo.getInt("gameid");
								String name = jo.getString("gamename");
								String iconurl = jo.getString("gameicon");
								int size = jo.getInt("apksize");
								String url = StrUtils.getUrl(gameid);
								GameInfo gameInfo = new GameInfo();
								// Only the id, name, icon, size and url come from the reply. The
								// package, genre and description are empty, and the download
								// count, version, score and state are fixed literals.
								gameInfo.setData(gameid, name, "", size, iconurl, 1000, "", "1", 5f, url, "", GameInfo.GAME_STATE_NODOWN);
								gameInfos.add(gameInfo);
							}
						}
						mHandler.obtainMessage(2, gameInfos).sendToTarget();
						mHandler.obtainMessage(3).sendToTarget();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}catch(ClassCastException e){
					mHandler.obtainMessage(-2).sendToTarget();
				}
			}
		});
	}
	
	//check the update
	public void checkAppVersion(final Handler mHandler){

		// Asks the server for the latest version number and compares it with 4.0. A larger value
		// sends 1 with the download url and anything else sends 2; for example, 4.1 sends 1 and
		// 4.0 sends 2. Any exception sends 3, and a state other than 1 sends nothing.
		cacheThreadPool.execute(new Runnable() {
			
			public void run() {
				Map<String, String> map = new TreeMap<String, String>();
				map.put("api", "getversion");
				String strRequest = GetData.post(map);
				Log.v("version", strRequest);
				try {
					JSONTokener jsonParser = new JSONTokener(strRequest);
					JSONObject json = (JSONObject) jsonParser.nextValue();
					int requestCode = json.getInt("state");
					if(requestCode == 1){
						JSONObject jsonData = json.getJSONObject("data");
						double version = jsonData.getDouble("version");
						Debug.log(TAG, "version----->" + version);
						// The threshold is a fixed literal compared as a double; the installed
						// app's own version is not read here.
						if(version > 4.0){
							String url = "";
							// A missing or null url is sent as "", and a present one is trimmed of
							// surrounding whitespace.
							if(!jsonData.isNull("url")){
								url = jsonData.getString("url").trim();
							}
							mHandler.obtainMessage(1,url).sendToTarget();
						}
						else{
							mHandler.obtainMessage(2).sendToTarget();
						}
					}
				} catch (Exception e) {
					// Catches every Exception, so missing fields and failed casts both arrive here
					// and end as message 3.
					mHandler.obtainMessage(3).sendToTarget();
				}
			}
		});
		
	}
}
