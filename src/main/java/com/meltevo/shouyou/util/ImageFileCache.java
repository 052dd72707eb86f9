package com.meltevo.shouyou.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Bitmaps saved as files under <external>/QuanQuanGame/imgcache, one file per url named by the
 * url's hash. Nothing is read or written while external storage is not mounted.
 */
public class ImageFileCache {
	private static final String CACHE_DIR = "/QuanQuanGame/imgcache";

	/** 从文件缓存中获取图片 */
	public Bitmap getImage(String url) {
		File file = getFile(url);
		if (file == null || !file.exists()) {
			return null;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
		if (bitmap == null) {
			// An unreadable file is dropped so the next load downloads again.
			file.delete();
		}
		return bitmap;
	}

	/** 将图片存入文件缓存 */
	public void saveBitmap(Bitmap bitmap, String url) {
		File file = getFile(url);
		if (bitmap == null || file == null) {
			return;
		}
		File dir = file.getParentFile();
		if (!dir.exists() && !dir.mkdirs()) {
			return;
		}
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
			file.delete();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
				}
			}
		}
	}

	private File getFile(String url) {
		if (url == null || !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return null;
		}
		File dir = new File(Environment.getExternalStorageDirectory().getPath() + CACHE_DIR);
		return new File(dir, Integer.toHexString(url.hashCode()) + ".cach");
	}
}
