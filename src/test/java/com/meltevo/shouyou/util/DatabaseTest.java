package com.meltevo.shouyou.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's database when the app is updated over an older one. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

	/** Closes the app's database and deletes it; the next DBHelper.getInstance() opens it anew. */
	@After
	public void forget() throws Exception {
		Field helper = DBHelper.class.getDeclaredField("helper");
		helper.setAccessible(true);
		DBHelper.getInstance().close();
		helper.set(null, null);
		RuntimeEnvironment.getApplication().deleteDatabase(DBHelper.DB_NAME);
	}

	/** Leaves a database of the given version with a download row (game 7), then lets the app open it. */
	private SQLiteDatabase openOver(int version, String... tables) throws Exception {
		forget();
		Context app = RuntimeEnvironment.getApplication();
		SQLiteDatabase old = app.openOrCreateDatabase(DBHelper.DB_NAME, 0, null);
		for (String table : tables) {
			old.execSQL("create table " + table + "(gameid integer primary key, name varchar(20))");
		}
		old.execSQL("insert into downlist_table (gameid, name) values (7, 'kept')");
		old.setVersion(version);
		old.close();
		return DBHelper.getInstance().getWritableDatabase();
	}

	private static int rows(SQLiteDatabase db, String table) {
		Cursor cursor = db.rawQuery("select count(*) from " + table, null);
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();
		return count;
	}

	@Test
	public void updateKeepsTheDownloadsOfVersion2AndAddsTheMissingTables() throws Exception {
		SQLiteDatabase db = openOver(2, "downlist_table", "bbs_mark_table", "table_play", "tb_download_info");
		assertEquals(1, rows(db, "downlist_table"));
		assertEquals(0, new DownloadInfoDao(null).getTotalCompleteSize("http://dl.example/7.apk"));

		db = openOver(1, "downlist_table", "bbs_mark_table");
		assertEquals(0, rows(db, "downlist_table") + rows(db, "tb_download_info") + rows(db, "downinfo_table"));
	}
}
