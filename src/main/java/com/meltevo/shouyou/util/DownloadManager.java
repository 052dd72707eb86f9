/*
 * Queues HTTP downloads into one folder on external storage and runs them on a fixed pool of ten
 * threads, resuming partial files with Range requests. addDownloadTask resolves the target file,
 * derives a task id from the url and sets that id's run flag. It then attaches the callback to a
 * task already registered for the same url, or submits a new Downloader. Each Downloader reports
 * progress, success and errors to its url's shared listener list, and checks the run flag after
 * each buffer so pause can stop it. ETags stored through GameInfoDao decide whether bytes already
 * on disk may be kept.
 */
package com.meltevo.shouyou.util;

import android.os.Environment;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.SparseBooleanArray;

import com.meltevo.shouyou.app.AppContext;
import com.meltevo.shouyou.app.Debug;
import com.meltevo.shouyou.bean.GameInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadManager {
	
	/**
	 * Codes passed to onError: 1 for an unknown host or a 404, 2 for other failed responses and
	 * for used-up attempts, -1 for socket errors and timeouts, which are reported on each failed
	 * attempt before the next one.
	 */
	public static final int ERROR_CODE_0 = 0;
	public static final int ERROR_CODE_1 = 1;
	public static final int ERROR_CODE_2 = 2;
	public static final int ERROR_CODE_3 = -1;

	/**
	 * Ends with a slash, so file names are appended to it directly.
	 */
	public static String downloadDir = Environment
			.getExternalStorageDirectory().getAbsolutePath()
			+ "/QuanQuanGame/";
	private static DownloadManager downloader;

	/**
	 * Pool size: at most ten downloads run at once, and further tasks wait in the pool's queue.
	 */
	private static int MaxTaskNum = 10;
	/**
	 * Callbacks per url for running tasks; a second add for the same url joins this list instead
	 * of starting another task.
	 */
	private static Map<String, List<DownloadListener>> listenersByUrl = new HashMap<String, List<DownloadListener>>();
	private static ExecutorService fixedThreadPool = Executors
			.newFixedThreadPool(MaxTaskNum);
	/**
	 * Run flag per task id: true once added, false after pause. A missing id reads as false, and a
	 * Downloader keeps going only while its flag is true.
	 */
	private static SparseBooleanArray downloads = new SparseBooleanArray();

	private DownloadManager() {
	}

	/**
	 * Lazily creates the one instance; all the state it works on is static.
	 */
	public static DownloadManager getInstance() {
		if (downloader == null)
			downloader = new DownloadManager();
		return downloader;
	}
	public int addDownloadTask(String url, String fileName,
			DownloadListener callBack){
		File saveFile;
		if (fileName != null && !fileName.equals(""))
			saveFile = resolveInDownloadDir(fileName);
		else
			saveFile = resolveInDownloadDir(url.substring(url.lastIndexOf("/") + 1));
		return addDownloadTask(url, saveFile, callBack);
	}

	/**
	 * Joins downloadDir and name, then compares canonical paths. A name such as ../x.apk that
	 * resolves outside the folder raises IllegalArgumentException, and so does one whose path
	 * cannot be resolved.
	 */
	private static File resolveInDownloadDir(String name) {
		File target = new File(downloadDir + name);
		try {
			String basePath = new File(downloadDir).getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			if (!targetPath.startsWith(basePath + File.separator))
				throw new IllegalArgumentException(
						"File name outside download directory: " + name);
		} catch (IOException e) {
			throw new IllegalArgumentException(
					"Cannot resolve file name: " + name, e);
		}
		return target;
	}

	/**
	 * Saves to the game name plus .apk.
	 */
	public int addDownloadTask(GameInfo info, DownloadListener callBack) {
		String url = info.getDownurl();
		return addDownloadTask(url, info.getName() + ".apk", callBack);
	}

	/**
	 * Reads the first six characters of Common.MD5(url) in base 16, so ids fall in 0 to 16777215;
	 * e.g. a prefix a1b2c3 gives 10597059. Urls sharing that prefix share one id and one run flag.
	 */
	public static int taskId(String url) {
		return Integer.valueOf(Common.MD5(url).substring(0, 6), 16);
	}

	/**
	 * Sets the run flag first, so adding again also resumes a paused id. A non-null callback gets
	 * prepare() before anything else, and if the url already has listeners it is appended and no
	 * task starts. With a null callback a task is always submitted, with an empty listener list.
	 */
	public int addDownloadTask(String url, File saveFile,
			DownloadListener callBack) {
		int downloadId = taskId(url);
		downloads.put(downloadId, true);
		List<DownloadListener> listeners = new ArrayList<DownloadListener>();
		if (callBack != null) {
			callBack.prepare();
			// The map and its lists are shared with the pool threads that run the downloads.
			synchronized (listenersByUrl) {
				if (listenersByUrl.containsKey(url)) {
					List<DownloadListener> running = listenersByUrl.get(url);
					synchronized (running) {
						running.add(callBack);
					}
					return downloadId;
				} else {
					listeners.add(callBack);
					listenersByUrl.put(url, listeners);
				}
			}
		}
		// Returns at once; the download runs on a pool thread.
		fixedThreadPool.execute(new Downloader(url, saveFile, downloadId, listeners));
		return downloadId;
	}

	/**
	 * Runs one download with up to five attempts, each pass resuming from the bytes counted in
	 * current.
	 */
	class Downloader implements Runnable {
		HttpURLConnection urlConnection = null;
		URL url = null;
		FileOutputStream fos = null;
		long count = 0;
		long current = 0;
		int code;
		int downloadId = -1;
		File file;
		String strurl;
		List<DownloadListener> listeners;

		Downloader(String url, File saveFile, int downloadId,
				List<DownloadListener> listeners) {
			// Bytes already on disk become the resume offset; a missing file gives 0.
			this.current = saveFile.length();
			this.file = saveFile;
			this.strurl = url;
			this.downloadId = downloadId;
			this.listeners = listeners;
		}

		@Override
		public void run() {
			// Checked while at least 0 and decremented at the start of each pass, so passes run
			// with 4, 3, 2, 1 and 0 left: five attempts.
			int retryTime = 4;
			// Each pass resumes from the bytes already on disk; "continue" retries, "return" ends.
			while (downloads.get(downloadId) && retryTime >= 0) {
				try {
					retryTime--;
					try {
						url = new URL(strurl);
						urlConnection = (HttpURLConnection) url
								.openConnection();
						urlConnection.setConnectTimeout(10 * 1000);
						urlConnection.setReadTimeout(15 * 1000);
						urlConnection.setRequestMethod("GET");
						urlConnection.setRequestProperty("Accept-Encoding",
								"identity");
						urlConnection.addRequestProperty("Range", "bytes="
								+ current + "-");
						// Expected total: remaining length plus bytes on disk, e.g. 3000 left
						// after 1000 gives 4000. Reading the length opens the connection.
						count = urlConnection.getContentLength() + current;
						Log.v("Range", "bytes=" + current + "-" + count);
						code = urlConnection.getResponseCode();
						if (code == HttpURLConnection.HTTP_OK) {
							// The server ignored the range and sends the whole file: write it anew.
							current = 0;
							count = urlConnection.getContentLength();
						}
						Debug.log("Code", "code------------>" + code);
						long lastModify = urlConnection.getLastModified();
						Debug.log("Code", "lastModify-------------->"
								+ lastModify);
						String eTag = urlConnection.getHeaderField("eTag");
						GameInfoDao infoDao = null;
						try {
							infoDao = new GameInfoDao(AppContext.getInstance());
						} catch (Exception e) {
						}
						// Null when the download list has no row for this url, which makes a
						// non-empty partial file be discarded below.
						String oldETag = infoDao.getEtag(this.strurl);
						Log.v("ETAG", eTag + "|" + oldETag);

						// A partial file is only resumed when the server still serves the same ETag.
						if (current == 0 || (oldETag != null && oldETag.equals(eTag))) {

							// Appends only when resuming; with current at 0 the file is truncated.
							fos = new FileOutputStream(file, current > 0);
							// Stores the server's ETag so a later resume is checked against it.
							infoDao.setEtag(strurl, eTag);
							Debug.log("RequestCode", "----->" + code);
							Debug.log("LastModified",
									"----->"
											+ DateFormat.format(
													"yyyy-MM-dd hh-mm-ss",
													lastModify));
							Debug.log("eTag", "------>" + eTag);

							InputStream is = urlConnection.getInputStream();
							byte[] buffer = new byte[1024 * 4];
							int len = -1;
							// Reports after every buffer of up to 4096 bytes and stops early once
							// pause clears the flag.
							while ((len = is.read(buffer)) != -1) {
								fos.write(buffer, 0, len);
								current += len;
								synchronized (listeners) {
									for(DownloadListener listener : listeners)
									listener.downloading(count, current);
								}
								if (!downloads.get(downloadId))
									break;
							}
							if (is != null)
								is.close();
							if (fos != null)
								fos.close();
							if (urlConnection != null)
								urlConnection.disconnect();
							// A paused read ends in continue, and the loop head then sees the
							// cleared flag and exits without an error. Other status codes retry.
							if(code == HttpURLConnection.HTTP_PARTIAL || code == HttpURLConnection.HTTP_OK){
								if (downloads.get(downloadId)){
									synchronized (listeners) {
										for(DownloadListener listener : listeners)
										listener.success(file);
									}
									Log.v("DownloadState", "-------->OK");
								}
								else
									continue;
							}
							else
								continue;

						} else {
							// The partial file no longer matches the server, so it is removed and
							// the next pass asks for the whole file; this uses up an attempt.
							file.delete();
							current = 0;
							continue;
						}
					} catch (UnknownHostException e) {
						// No continue here, so the pass ends in the return below and the task
						// stops after this one error.
						Log.v("UnknownHostException", "------>" + e.getMessage());
						synchronized (listeners) {
							for(DownloadListener listener : listeners)
							listener.onError(ERROR_CODE_1);
						}
						e.printStackTrace();
					} catch (FileNotFoundException e) {
						// Status 416 means the requested range starts at or past the end, so the
						// file on disk is taken as complete. This branch and the other two end the
						// task without a retry.
						if(code == 416){
							synchronized (listeners) {
								for(DownloadListener listener : listeners)
								listener.success(file);
							}
						}
						else if (code == HttpURLConnection.HTTP_NOT_FOUND) {
							synchronized (listeners) {
								for(DownloadListener listener : listeners)
								listener.onError(ERROR_CODE_1);
							}
						} else {
							synchronized (listeners) {
								for(DownloadListener listener : listeners)
								listener.onError(ERROR_CODE_2);
							}
						}
					} catch (SocketException e) {
						// Socket errors and timeouts are reported, then retried while attempts
						// remain.
						synchronized (listeners) {
							for(DownloadListener listener : listeners)
							listener.onError(ERROR_CODE_3);
						}
						Log.v("SocketException", "------>" + e.getMessage());
						continue;
					} catch (SocketTimeoutException e) {
						synchronized (listeners) {
							for(DownloadListener listener : listeners)
							listener.onError(ERROR_CODE_3);
						}
						Log.v("SocketTimeoutException", "------>" + e.getMessage());
						continue;
					} catch (IOException e) {
						// Any other I/O error retries without telling listeners.
						e.printStackTrace();
						continue;
					}
				} finally {
					// Drops this url's listener entry so a later add for the url starts a new
					// task.
					synchronized (listenersByUrl) {
						listenersByUrl.remove(strurl);
					}
				}
				// Reached after success or after an error that ends the task.
				return;
			}
			// Only a download that was not paused and used up its attempts gets here.
			if (downloads.get(downloadId)) {
				synchronized (listeners) {
					for(DownloadListener listener : listeners)
					listener.onError(ERROR_CODE_2);
				}
			}
		}
	}

	/**
	 * Only clears the flag. The running task notices after its current buffer or at the next pass,
	 * and the partial file stays for a later resume.
	 */
	public void pause(int downloadId) {
		downloads.put(downloadId, false);
	}

	/**
	 * Apart from prepare, which runs inside addDownloadTask, callbacks run on the pool thread
	 * while it holds the lock on the url's listener list.
	 */
	public interface DownloadListener {
		void prepare();

		void success(File file);

		void downloading(long count, long current);

		void onError(int code);
	}
}
