/*
 * Opens the download list screen and checks its storage label and space bar against the sizes that
 * the external storage directory reports.
 */
package com.meltevo.shouyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

	@Test
	public void showsUsedAndTotalStorage() {
		DownloadListActivity screen = Robolectric.buildActivity(DownloadListActivity.class).setup().get();
		File sd = Environment.getExternalStorageDirectory();
		long total = sd.getTotalSpace(), free = sd.getFreeSpace();
		// The label is expected to start with SD卡已使用：, then give used megabytes, then "M/" and the
		// total in whole gigabytes. The total is divided as a long before the float cast, so a
		// 16.5 GiB disk reads "16.0G".
		String text = ((TextView) screen.findViewById(R.id.textView3)).getText().toString();
		// The disk is shared with other tests, so the used amount may move a little meanwhile.
		assertTrue(text, text.startsWith("SD卡已使用：") && text.endsWith("M/" + (float) (total / (1024 * 1024 * 1024)) + "G"));
		// The used figure is the text between the full-width colon and "M/", parsed as a float.
		float used = Float.parseFloat(text.substring(text.indexOf("：") + 1, text.indexOf("M/")));
		// The 200 MB tolerance absorbs what other tests write between the screen's reading and
		// this one.
		assertEquals((total - free) / (1024 * 1024), used, 200);
		ProgressBar bar = (ProgressBar) screen.findViewById(R.id.spaceProgressBar);
		// The bar's maximum is the total in whole megabytes, truncated by the long division.
		assertEquals((int) (total / (1024 * 1024)), bar.getMax());
	}
}
