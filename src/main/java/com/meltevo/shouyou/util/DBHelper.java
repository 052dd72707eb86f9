/*
 * Opens the app's SQLite file through one lazily made SQLiteOpenHelper at schema version 3. A new
 * file gets five tables from onCreate; an older file goes through onUpgrade, which rebuilds the
 * version 1 tables and adds the download-task and per-thread download tables. The DAOs call
 * getInstance and share the one helper and the table-name constants.
 */
package com.meltevo.shouyou.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.meltevo.shouyou.app.AppContext;

public class DBHelper extends SQLiteOpenHelper {

	public static String DB_NAME = "game_db.db";

	public static final String TABLE_DOWNLOAD_LIST = "downlist_table";

	public static final String TABLE_DOWNLOAD_INFO = "downinfo_table";
	
	//未分类游戏库
	public static final String TABLE_MY_GAME = "game_all_table";
	
	//畅游的安装游戏库
	public static final String TABLE_INSTALLED_CY = "installed_cy_table";
	
	//游戏的安装游戏库
	public static final String TABLE_INSTALLED_ALL = "installed_all_table";
	
	//游戏的玩游戏库
	public static String TABLE_PLAYED = "table_play";
	
	//书签的bbs库
	public static final String TABLE_BBS_MARK = "bbs_mark_table";
	
	public static final String TABLE_DOWNLOAD_TASK = "tb_download_info";
	
	public static final Object DB_LOCKER = new Object();

	// One helper, and one open database that the DAOs share across threads and so never close.
	private static DBHelper helper = null;

	/**
	 * gameid is the primary key, so two rows can't share a game id.
	 */
	private static final String SQL_CREATE_DOWNLOADING_TABLE = "create table "
			+ TABLE_DOWNLOAD_LIST
			+ "(gameid 	integer primary	key,"
			+ "name		varchar(20),"
			+ "iconurl	varchar(50),"
			+ "downno		integer,"
			+ "type		varchar(20),"
			+ "version	varchar(20),"
			+ "score		real,"
			+ "downurl	varchar(50),"
			+ "eTag		varchar(20),"
			+ "totalSize		integer,"
			+ "completeSize		integer,"
			+ "description		varchar(50),"
			+ "pkgname 	varchar(50),"
			+ "apksize 	integer,"
			+ "state 		integer," + "localpath 	varchar(50))";
			
	/**
	 * The column order id, title, url, content is what BBSMarkDao relies on when it reads by
	 * position.
	 */
	private static final String SQL_CREATE_BBSMARK_TABLE = "create table " + TABLE_BBS_MARK + "("
			+ "id 			" + "integer primary key autoincrement, "
			+ "title 		" + "    varchar(20), "
			+ "url 		" + "    varchar(30), "
			+ "content 	" + "   varchar(50))";
	
	private static final String SQL_CREATE_GAME_PLAYED_TABLE = "create table "
			+ TABLE_PLAYED
			+ "(gameid 	integer primary	key,"
			+ "name		varchar(20),"
			+ "iconurl	varchar(50),"
			+ "pkgname 	varchar(50),"
			+ "version		varchar(20),"
			+ "time		integer)";
	
	// "if not exists": a version 2 install that onCreate made already has it.
	private static final String SQL_CREATE_TABLE_DOWNLOADTASK = "create table if not exists " + TABLE_DOWNLOAD_TASK + 
			"(gid " + "integer primary key," + 
	                "url " + "varchar(50)," + 
	                "count " + "integer," +
	                "current " + "integer," + 
	                "eTag " + "varchar(16)," +
	                "path " + "varchar(50)," +
	                " state " + "integer)";
	
	// One row per download thread, as DownloadInfoDao reads and writes it.
	private static final String SQL_CREATE_TABLE_DOWNLOADINFO = "create table if not exists " + TABLE_DOWNLOAD_INFO +
			"(id integer primary key autoincrement, threadid integer, start_pos integer, end_pos integer,"
			+ " compelete_size integer, url varchar(50), filepath varchar(50))";
	
	public static DBHelper getInstance() {
		// 双重检查加锁创建单例
		if (helper == null) {
			// The first null check skips locking once the helper exists; the second, under the
			// lock, stops two threads that both saw null from each creating one.
			synchronized (DBHelper.class) {
				if (helper == null) {
					// At version 3 the framework calls onCreate for a new file and onUpgrade when
					// the stored version is lower.
					helper = new DBHelper(AppContext.getInstance(), 3);
				}
			}
		}
		return helper;
	}

	private DBHelper(Context context, int version) {
		super(context, DB_NAME, null, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// All five create statements run, so a new install starts at version 3 with no upgrade
		// step.
		db.execSQL(SQL_CREATE_DOWNLOADING_TABLE);
		db.execSQL(SQL_CREATE_BBSMARK_TABLE);
		db.execSQL(SQL_CREATE_GAME_PLAYED_TABLE);
		db.execSQL(SQL_CREATE_TABLE_DOWNLOADTASK);
		db.execSQL(SQL_CREATE_TABLE_DOWNLOADINFO);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Trace from 1 to 3: the three old tables are dropped, losing their rows, and created
		// again, then the block below adds the two download tables. From 2 to 3 only that block
		// runs, and its if-not-exists keeps tables that already exist.
		if(oldVersion == 1){
			// The tables of version 1 are made anew (the file itself is open here and can't be deleted).
			for (String table : new String[] { TABLE_DOWNLOAD_LIST, TABLE_BBS_MARK, TABLE_PLAYED })
				db.execSQL("drop table if exists " + table);
			db.execSQL(SQL_CREATE_DOWNLOADING_TABLE);
			db.execSQL(SQL_CREATE_BBSMARK_TABLE);
			db.execSQL(SQL_CREATE_GAME_PLAYED_TABLE);
		}
		// Keyed on the target version, not the old one, so it runs for any upgrade that ends at 3.
		if(newVersion == 3){
			db.execSQL(SQL_CREATE_TABLE_DOWNLOADTASK);
			db.execSQL(SQL_CREATE_TABLE_DOWNLOADINFO);
		}
	}

}
