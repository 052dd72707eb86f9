/*
 * Tests the downloaded-package manager reached from the settings screen. The helpers create files
 * of set lengths in the QuanQuanGame folder of external storage, and the test checks that only
 * .apk files are listed with size, name and icon, that the install button starts a package-archive
 * view intent, and that long press, select-all and delete remove the chosen files from disk and
 * list.
 */
package com.meltevo.quanquan.myinfo;

import static com.meltevo.quanquan.myinfo.Accounts.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.meltevo.shouyou.R;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The package manager, reached from settings. */
@RunWith(RobolectricTestRunner.class)
public class PackageManagerTest {

	/**
	 * setLength makes a file of exactly size bytes without writing content; the folder is created
	 * first because RandomAccessFile does not create parent directories.
	 */
	private static File file(String name, long size) throws Exception {
		File f = new File(Environment.getExternalStorageDirectory(), "QuanQuanGame/" + name);
		f.getParentFile().mkdirs();
		try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
			raf.setLength(size);
		}
		return f;
	}

	/**
	 * Looks only at rows the ListView has laid out and fails with AssertionError when none shows
	 * that file name.
	 */
	private static View row(ListView list, String fileName) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (fileName.equals(((TextView) list.getChildAt(i).findViewById(R.id.ApkName)).getText().toString())) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row for " + fileName);
	}

	private static boolean checked(ListView list, String fileName) {
		return ((CheckBox) row(list, fileName).findViewById(R.id.checkBox)).isChecked();
	}

	@Test
	public void listsInstallsAndDeletesApks() throws Exception {
		// Sizes: 5 << 20 is 5,242,880 bytes, shown as 5.00M, and 3 << 19 is 1,572,864 bytes, shown
		// as 1.50M; notes.txt is not an .apk, so three rows are listed.
		File a = file("alpha.apk", 5 << 20), b = file("beta.apk", 3 << 19), c = file("gamma.apk", 10), notes = file("notes.txt", 10);
		ApkManagerActivity manager = follow(open(SettingActivity.class), R.id.myinfo_setting_apk, ApkManagerActivity.class);
		ListView list = (ListView) manager.findViewById(R.id.apkListView);
		assertEquals(3, list.getAdapter().getCount());
		View alpha = row(list, "alpha.apk");
		assertEquals(String.format("%.2fM", 5.0), ((TextView) alpha.findViewById(R.id.ApkSize)).getText().toString());
		assertEquals(String.format("%.2fM", 1.5), ((TextView) row(list, "beta.apk").findViewById(R.id.ApkSize)).getText().toString());
		assertEquals("alpha.apk", ((TextView) alpha.findViewById(R.id.AppName)).getText().toString());
		assertNotNull(((ImageView) alpha.findViewById(R.id.ApkIcon)).getDrawable());

		alpha.findViewById(R.id.InstallBtn).performClick();
		// The install intent is recorded on the application, not on the activity, so it is read
		// from the application's shadow.
		Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(a), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());

		// a long press selects that file only; delete removes it from disk and list
		row(list, "beta.apk").performLongClick();
		// Idling the main looper before each check lets the UI work queued by the click run first.
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, manager.findViewById(R.id.operate).getVisibility());
		assertTrue(checked(list, "beta.apk") && !checked(list, "gamma.apk"));
		manager.findViewById(R.id.deleteAll).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(b.exists());
		assertTrue(a.exists() && c.exists());
		assertEquals(2, list.getAdapter().getCount());

		// "all" selects the rest, and delete empties the list
		manager.findViewById(R.id.allChoose).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(checked(list, "alpha.apk") && checked(list, "gamma.apk"));
		manager.findViewById(R.id.deleteAll).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(a.exists() || c.exists());
		assertTrue(notes.exists());
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(View.GONE, manager.findViewById(R.id.operate).getVisibility());
	}
}
