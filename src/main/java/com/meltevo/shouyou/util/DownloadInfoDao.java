/*
 * Keeps per-thread download progress in the download info table, one row per thread of a url.
 * saveInfos writes the rows, updateInfo moves one thread's completed size, getInfos reads the rows
 * back, isHasInfors tells whether any exist, and getTotalCompleteSize sums progress across
 * threads. Every method uses the shared DBHelper singleton.
 */
package com.meltevo.shouyou.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.meltevo.shouyou.bean.DownloadThreadInfo;

import java.util.ArrayList;
import java.util.List;

public class DownloadInfoDao {

	private DBHelper dbHelper = null;

	public DownloadInfoDao(Context context) {
		// The context argument is not used; the singleton supplies the database.
		dbHelper = DBHelper.getInstance();
	}

	public int getTotalCompleteSize(String url) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String sql = "select sum(compelete_size) from "
				+ dbHelper.TABLE_DOWNLOAD_INFO + "  where url=?";
		// sum() without GROUP BY yields one row, e.g. threads at 100, 250 and 0 give 350.
		Cursor cursor = db.rawQuery(sql, new String[] { url });
		int result = 0;
		if (cursor.moveToFirst()) {
			result = cursor.getInt(0);

		}
		cursor.close();
		return result;
	}

	public boolean isHasInfors(String urlstr) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String sql = "select count(*)  from " + dbHelper.TABLE_DOWNLOAD_INFO
				+ " where url=?";
		Cursor cursor = db.rawQuery(sql, new String[] { urlstr });
		// count(*) always yields one row, so the move is not checked; 0 means nothing is saved for
		// the url.
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();
		return count != 0;
	}

	public void saveInfos(List<DownloadThreadInfo> infos) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// One transaction: if any insert throws, the error is printed and no row of the batch is
		// kept. A second call for the same url adds another set of rows.
		db.beginTransaction();
		try {
			for (DownloadThreadInfo info : infos) {
				String sql = "insert into "
						+ dbHelper.TABLE_DOWNLOAD_INFO
						+ " (threadid, start_pos, end_pos,compelete_size,url,filepath) values (?,?,?,?,?,?)";
				Object[] bindArgs = { info.getThreadId(), info.getStartPos(),
						info.getEndPos(), info.getCompeleteSize(),
						info.getUrl(), info.getFilepath() };
				db.execSQL(sql, bindArgs);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}

	}

	public List<DownloadThreadInfo> getInfos(String url) {
		List<DownloadThreadInfo> downloadThreadInfos = new ArrayList<DownloadThreadInfo>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String sql = "select * from " + dbHelper.TABLE_DOWNLOAD_INFO
				+ "  where url=?";
		Cursor cursor = db.rawQuery(sql, new String[] { url });
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			// Columns by position: 0 is the generated id and is skipped, then threadid, start_pos,
			// end_pos, compelete_size, url and filepath.
			DownloadThreadInfo info = new DownloadThreadInfo(
					cursor.getInt(1),
					cursor.getInt(2),
					cursor.getInt(3),
					cursor.getInt(4),
					cursor.getString(5),
					cursor.getString(6));
			downloadThreadInfos.add(info);
			cursor.moveToNext();
		}
		cursor.close();
		return downloadThreadInfos;

	}
	
	public void updateInfo(int threadid, int compeleteSize, String urlstr) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String sql = "update " + dbHelper.TABLE_DOWNLOAD_INFO
				+ " set compelete_size=? where url=? and threadid = ?";
		Object[] bindArgs = { compeleteSize, urlstr, threadid };
		db.execSQL(sql, bindArgs);
	}

}
