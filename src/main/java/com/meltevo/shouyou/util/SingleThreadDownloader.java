package com.meltevo.shouyou.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SingleThreadDownloader {

	/**
	 * At most five downloads run at once. Further tasks wait in the pool's queue.
	 */
	private ExecutorService fixedThreadPool = Executors
			.newFixedThreadPool(5);

	SingleThreadDownloader(String url, String path) {
	}

	public int addDownloadTask(String url, String filePath,
			final DownloadListener listener) {
		final File file = new File(filePath);
		return addDownloadTask(url, file, listener);
	}

	public int addDownloadTask(String url, final File file,
			final DownloadListener listener) {
		int ids = -1;
		final String strurl= url;
		fixedThreadPool.execute(new Runnable() {
			// current starts at the bytes already on disk, because the file is opened for append
			// below.
			long current = file.length(), count;
			HttpURLConnection urlConnection = null;
			URL url = null;
			FileOutputStream fos = null;

			@Override
			public void run() {
				try {
					if (file.exists()) {
						fos = new FileOutputStream(file, true);
					} else {
						fos = new FileOutputStream(file);
					}
					url = new URL(strurl);
					urlConnection = (HttpURLConnection) url.openConnection();
					// Only the bytes not yet on disk are asked for.
					urlConnection.setRequestProperty("Range", "bytes=" + current + "-");
					if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK && current > 0) {
						// The server ignored the range and sends the whole file: write it anew.
						fos.close();
						fos = new FileOutputStream(file);
						current = 0;
					}
					// The length of what is sent plus the bytes already on disk. The server's -1
					// for no length is passed to the listener as total.
					count = urlConnection.getContentLength();
					if (count >= 0)
						count += current;
					InputStream is = urlConnection.getInputStream();
					byte[] buffer = new byte[1024];
					int length = -1;
					while ((length = is.read(buffer)) != -1) {
						fos.write(buffer, 0, length);
						current += length;
						// Called on a pool thread after every chunk of up to 1024 bytes.
						listener.downloading(count, current);
					}
				} catch (Exception e) {
					listener.onError(e);
				}
			}
		});

		// Always -1.
		return ids;
	}

	interface DownloadListener {
		void downloading(long total, long recived);

		/** The download stopped on this failure (network, address or file). */
		void onError(Exception e);
	}

}
