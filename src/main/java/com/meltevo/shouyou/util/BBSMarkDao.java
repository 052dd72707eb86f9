/*
 * Stores forum bookmarks in the bookmark table of the shared DBHelper database: saveMark writes
 * one row, getMarks reads every row back in table order, and deleteMark removes rows by url.
 */
package com.meltevo.shouyou.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.meltevo.shouyou.app.Debug;
import com.meltevo.shouyou.bean.BBSMark;

import java.util.ArrayList;
import java.util.List;

public class BBSMarkDao {

    public static final String TAG = "BBSMarkDao";
	
	public static void saveMark(BBSMark mark){
		DBHelper dbHelper = DBHelper.getInstance();
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// replace into inserts a row, or replaces one that clashes on a unique column; the values
		// bind url, title and content in that order.
		String sql = "replace into " + dbHelper.TABLE_BBS_MARK + " (url, title, content)"
				+ "values(?,?,?)";
		db.execSQL(sql, new Object[]{mark.getUrl(), mark.getTitle(), mark.getContent()});
		Debug.log(TAG, "savaMark------>");
	}
	
	public static List<BBSMark> getMarks(){
		DBHelper dbHelper = DBHelper.getInstance();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.query(dbHelper.TABLE_BBS_MARK, null, null, null, null, null, null, null);
		List<BBSMark> bbsMarks = new ArrayList<BBSMark>();
		if(cursor.moveToFirst()){
			while (!cursor.isAfterLast()) {
				// Columns are read by position in create order: 0 is the id and is skipped, then
				// title, url and content.
				String title = cursor.getString(1);
				String url = cursor.getString(2);
				String content = cursor.getString(3);
				BBSMark bbsMark = new BBSMark(title, url, content);
				bbsMarks.add(bbsMark);
				cursor.moveToNext();
			}
		}
		cursor.close();
		return bbsMarks;
	}
	
	public static void deleteMark(String url){
		DBHelper dbHelper = DBHelper.getInstance();
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Removes every row whose url matches; if none matches, nothing changes.
		db.delete(dbHelper.TABLE_BBS_MARK, "url=?", new String[]{url});
	}
}
