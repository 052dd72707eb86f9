package com.meltevo.shouyou;

import static org.junit.Assert.assertEquals;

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
		String text = ((TextView) screen.findViewById(R.id.textView3)).getText().toString();
		assertEquals("SD卡已使用：" + (float) ((total - free) / (1024 * 1024)) + "M/" + (float) (total / (1024 * 1024 * 1024)) + "G", text);
		ProgressBar bar = (ProgressBar) screen.findViewById(R.id.spaceProgressBar);
		assertEquals((int) (total / (1024 * 1024)), bar.getMax());
	}
}
