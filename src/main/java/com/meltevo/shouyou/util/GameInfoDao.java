/*
 * Reads and writes the app's SQLite tables through the shared DBHelper: the game catalog in
 * game_all_table, the download list in downlist_table with its ETag, sizes and state per download
 * url, the played list, and installed_cy_table. Each method takes a database from the helper, runs
 * one statement, and closes any cursor it opened before returning. Values are passed as bound
 * arguments, and the two methods that take a column name quote it as an identifier.
 * DownloadManager reads and writes ETags here to decide whether a partial file may be resumed.
 */
package com.meltevo.shouyou.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.util.SparseArray;

import com.meltevo.shouyou.app.Debug;
import com.meltevo.shouyou.bean.GameInfo;
import com.meltevo.shouyou.bean.InstalledGame;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GameInfoDao {
	private DBHelper dbHelper;

	public GameInfoDao(Context context) {
		dbHelper = DBHelper.getInstance();
	}

	/**
	 * count(*) always yields exactly one row, so the cursor needs no empty check; the result is
	 * true when any catalog row has this value in its url column.
	 */
	public boolean isHasInfors(String urlstr) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String sql = "select count(*)  from game_all_table where url=?";
		Cursor cursor = db.rawQuery(sql, new String[] { urlstr });
		cursor.moveToFirst();
		boolean result = cursor.getInt(0) != 0;
		cursor.close();
		return result;
	}

	/**
	 * Returns null when no row matches; with several matches only the first is read.
	 */
	public GameInfo getInfo(int gameid) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String sql = "select * from game_all_table where gameid = ?";
		Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(gameid) });
		if (!cursor.moveToFirst()) { // no row for this game
			cursor.close();
			return null;
		}
		GameInfo gameInfo = new GameInfo();
		gameInfo.setData(
				cursor.getInt(cursor.getColumnIndex("gameid")),
				cursor.getString(cursor.getColumnIndex("name")),
				cursor.getString(cursor.getColumnIndex("pkgname")),
				cursor.getInt(cursor.getColumnIndex("apksize")),
				cursor.getString(cursor
						.getColumnIndex("iconurl")),
				cursor.getInt(cursor.getColumnIndex("downno")),
				cursor.getString(cursor.getColumnIndex("type")),
				cursor.getString(cursor.getColumnIndex("version")),
				cursor.getFloat(cursor.getColumnIndex("score")),
				cursor.getString(cursor.getColumnIndex("downurl")),
				cursor.getString(cursor
						.getColumnIndex("description")),
				cursor.getInt(cursor.getColumnIndex("state")));
		cursor.close();
		return gameInfo;
	}

	/**
	 * REPLACE deletes any row that clashes with the new one on a unique key, then inserts it.
	 */
	public void saveGameInfo(GameInfo info) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String sql = "replace into downlist_table"
				+ " (gameid,name,iconurl,downno,type, version, score,downurl, description,pkgname, apksize,localpath,totalSize,completeSize,state)"
				+ " values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
		// Changes the caller's object before binding, so the row is always stored as paused and
		// the caller sees the new state too.
		info.setState(GameInfo.GAME_STATE_PAUSE);
		// Bound in the column list's order: getEdition goes to version, getPkgSize to apksize,
		// getSize to totalSize and getCompleteSize to completeSize.
		Object[] bindArgs = { info.getGameid(), info.getName(),
				info.getIconurl(), info.getDownno(), info.getType(),
				info.getEdition(), info.getScore(), info.getDownurl(),
				info.getDescription(), info.getPkgName(), info.getPkgSize(),
				info.getLocalpath(), info.getSize(), info.getCompleteSize(),
				info.getState() };
		db.execSQL(sql, bindArgs);
	}
	
	/**
	 * Writes only totalSize and completeSize; the paused state is set on the object but not
	 * stored.
	 */
	public void updateGameInfo(GameInfo info) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String sql = "update downlist_table set totalSize=?,completeSize=? where gameid=?";
		info.setState(GameInfo.GAME_STATE_PAUSE);
		Object[] bindArgs = { info.getSize(), info.getCompleteSize(), info.getGameid() };
		db.execSQL(sql, bindArgs);
	}

	/**
	 * Returns null when no row matches; otherwise the value is read as text whatever the column's
	 * type.
	 */
	public String getKeyInfo(int id, String key) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Column names cannot be bound, so the key is quoted as an identifier.
		String sql = "select \"" + key.replace("\"", "\"\"") + "\" from game_all_table"
				+ " where gameid = ?";
		// For example the key my"col is written as "my""col", so the doubled quote stays inside
		// the identifier.
		Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(id) });
		if (!cursor.moveToFirst()) { // no row for this game
			cursor.close();
			return null;
		}
		String value = cursor.getString(cursor.getColumnIndex(key));
		cursor.close();
		return value;
	}

	/**
	 * Loads every row of the named table into GameInfo objects. An empty table gives an empty
	 * list, because moveToFirst on no rows leaves the cursor after the last.
	 */
	@Deprecated
	public List<GameInfo> getInfos(String tableName) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db
				.query(tableName, null, null, null, null, null, null);
		List<GameInfo> list = new ArrayList<GameInfo>();
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			GameInfo gameInfo = new GameInfo();
			// Fills the version slot from a column named edition, where getInfo and
			// getdownloadGames read version.
			gameInfo.setData(
					cursor.getInt(cursor.getColumnIndex("gameid")),
					cursor.getString(cursor.getColumnIndex("name")),
					cursor.getString(cursor
							.getColumnIndex("pkgname")),
					cursor.getInt(cursor.getColumnIndex("apksize")),
					cursor.getString(cursor
							.getColumnIndex("iconurl")),
					cursor.getInt(cursor.getColumnIndex("downno")),
					cursor.getString(cursor.getColumnIndex("type")),
					cursor.getString(cursor
							.getColumnIndex("edition")),
					cursor.getFloat(cursor.getColumnIndex("score")),
					cursor.getString(cursor
							.getColumnIndex("downurl")),
					cursor.getString(cursor
							.getColumnIndex("description")),
					cursor.getInt(cursor.getColumnIndex("state")));
			list.add(gameInfo);
			cursor.moveToNext();
		}
		cursor.close();
		return list;
	}

	/**
	 * Keyed by gameid, so a later row with the same gameid replaces an earlier one. Besides the
	 * catalog fields each entry carries the ETag and both sizes, read as int.
	 */
	public SparseArray<GameInfo> getdownloadGames() {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.query("downlist_table", null, null, null,
				null, null, null);
		SparseArray<GameInfo> list = new SparseArray<GameInfo>();
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			GameInfo info = new GameInfo();
			info.setData(
					cursor.getInt(cursor.getColumnIndex("gameid")),
					cursor.getString(cursor.getColumnIndex("name")),
					cursor.getString(cursor
							.getColumnIndex("pkgname")),
					cursor.getInt(cursor.getColumnIndex("apksize")),
					cursor.getString(cursor
							.getColumnIndex("iconurl")),
					cursor.getInt(cursor.getColumnIndex("downno")),
					cursor.getString(cursor.getColumnIndex("type")),
					cursor.getString(cursor
							.getColumnIndex("version")),
					cursor.getFloat(cursor.getColumnIndex("score")),
					cursor.getString(cursor
							.getColumnIndex("downurl")),
					cursor.getString(cursor
							.getColumnIndex("description")),
					cursor.getInt(cursor.getColumnIndex("state")));
			info.setEtag(cursor.getString(cursor
					.getColumnIndex("eTag")));
			info.setSize(cursor.getInt(cursor
					.getColumnIndex("totalSize")));
			info.setCompleteSize(cursor.getInt(cursor
					.getColumnIndex("completeSize")));
			list.put(info.getGameid(), info);
			cursor.moveToNext();
		}
		cursor.close();
		return list;
	}
	
	public List<InstalledGame> getPlayList(){
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Newest first, ordered by the time column.
		Cursor cursor = db.query(DBHelper.TABLE_PLAYED, null, null, null,
				null, null, "time desc");
		List<InstalledGame> list = new ArrayList<InstalledGame>();
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			// The fifth argument is iconurl here, while the installed-game methods pass version in
			// that place.
			InstalledGame game = new InstalledGame(
					cursor.getInt(cursor.getColumnIndex("gameid")),
					cursor.getString(cursor.getColumnIndex("name")),
					cursor.getString(cursor.getColumnIndex("pkgname")),
					cursor.getLong(cursor.getColumnIndex("time")),
					cursor.getString(cursor
							.getColumnIndex("iconurl")));
			Debug.log("dao", "pkg--->"+cursor.getString(cursor.getColumnIndex("pkgname")));
					list.add(game);
					cursor.moveToNext();
		}
		cursor.close();
		return list;
	}
	
	/**
	 * REPLACE: a played entry that clashes on a unique key is overwritten rather than duplicated.
	 */
	public void savePlaylist(InstalledGame game){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String sql = "replace into "
				+ DBHelper.TABLE_PLAYED
				+ " (gameid,name,iconurl,pkgname,time)"
				+ " values (?,?,?,?,?)";
		Object[] bindArgs = { game.getGameId(), game.getGameName(),
				game.getIcon(), game.getPkgName(),game.getTime()};
		db.execSQL(sql, bindArgs);
	}

	/**
	 * Matches by download url, so every row with that url gets the state and a url with no row
	 * changes nothing.
	 */
	public void setState(int state, String url) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String sql = "update downlist_table"
				+ " set state= ? where downurl = ?";
		Object[] bindArgs = { state, url };
		db.execSQL(sql, bindArgs);
	}

	/**
	 * Null when the download list has no row for the url or its eTag is null. DownloadManager then
	 * keeps a partial file only when it is empty.
	 */
	public String getEtag(String url) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String sql = "select eTag from downlist_table"
				+ " where downurl = ?";
		Cursor cursor = db.rawQuery(sql, new String[] { url });
		String eTag = null;
		if (cursor.moveToFirst()) {
			eTag = cursor.getString(cursor.getColumnIndex("eTag"));
		}
		cursor.close();
		return eTag;
	}

	/**
	 * An UPDATE only: with no download-list row for the url nothing is stored, and the next
	 * getEtag still returns null.
	 */
	public void setEtag(String url, String value) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String sql = "update downlist_table"
				+ " set eTag= ? where downurl = ?";
		Object[] bindArgs = { value, url };
		db.execSQL(sql, bindArgs);
	}

	/**
	 * Updates both sizes on every row with this url.
	 */
	public void setProgress(String url, long total, long progress) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String sql = "update downlist_table"
				+ " set totalSize= ?,completeSize=?  where downurl = ?";
		Object[] bindArgs = { total, progress, url };
		db.execSQL(sql, bindArgs);
	}

	/**
	 * The fifth argument is the version column.
	 */
	public List<InstalledGame> getInstalledGameList() {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.query("installed_cy_table", null, null, null,
				null, null, null);
		List<InstalledGame> list = new ArrayList<InstalledGame>();
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			InstalledGame game = new InstalledGame(
					cursor.getInt(cursor.getColumnIndex("gameid")),
					cursor.getString(cursor.getColumnIndex("name")),
					cursor.getString(cursor
							.getColumnIndex("pkgname")),
					cursor.getLong(cursor.getColumnIndex("time")),
					cursor.getString(cursor.getColumnIndex("version")));
			list.add(game);
			cursor.moveToNext();
		}
		cursor.close();
		return list;
	}
	
	/**
	 * Removes every played entry with this package name.
	 */
	public void deleteplayList(String pkgname){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.delete(DBHelper.TABLE_PLAYED, "pkgname=?", new String[]{pkgname});
	}

	/**
	 * Keyed by package name, so a later row with the same package replaces an earlier one.
	 */
	public Map<String, InstalledGame> getInstalledGameMap() {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.query("installed_cy_table", null, null, null,
				null, null, null);
		Map<String, InstalledGame> map = new HashMap<String, InstalledGame>();
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			InstalledGame game = new InstalledGame(
					cursor.getInt(cursor.getColumnIndex("gameid")),
					cursor.getString(cursor.getColumnIndex("name")),
					cursor.getString(cursor
							.getColumnIndex("pkgname")),
					cursor.getLong(cursor.getColumnIndex("time")),
					cursor.getString(cursor.getColumnIndex("version")));
			map.put(game.getPkgName(), game);
			cursor.moveToNext();
		}
		cursor.close();
		return map;
	}

	/**
	 * SELECT * lines the columns up by position, so both tables need the same column order. When
	 * no catalog row has this gameid, nothing is inserted.
	 */
	public void addToDownloadList(int id) {
		Log.v("addToDownloadList", id+"");
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String sql = "replace into downlist_table select * from game_all_table where gameid = ?";
		Object[] bindArgs = { id };
		db.execSQL(sql, bindArgs);
	}

	/**
	 * Reads state from the catalog table, not the download list; a url with no row gives
	 * GAME_STATE_NODOWN.
	 */
	public int getGameState(String url) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String sql = "select state from game_all_table where downurl = ?";
		Cursor cursor = db.rawQuery(sql, new String[] { url });
		if (!cursor.moveToFirst()) { // no row for this url: not downloaded
			cursor.close();
			return GameInfo.GAME_STATE_NODOWN;
		}
		int state = cursor.getInt(cursor.getColumnIndex("state"));
		cursor.close();
		return state;
	}

	/**
	 * Quotes the key as getKeyInfo does, and the value is bound as text. A gameid with no row
	 * changes nothing.
	 */
	public void updateInfo(int gameid, String key, String value) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Column names cannot be bound, so the key is quoted as an identifier.
		String sql = "update game_all_table"
				+ " set \"" + key.replace("\"", "\"\"") + "\" = ? where gameid = ?";
		Object[] bindArgs = { value, gameid};
		db.execSQL(sql, bindArgs);
	}
	/**
	 * Removes every download-list row with this url.
	 */
	public void delete(String downurl) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.delete("downlist_table", "downurl=?", new String[]{downurl});
	}
}
