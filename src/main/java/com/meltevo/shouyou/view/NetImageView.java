/*
 * Loads a bitmap from a URL into an ImageView on an AsyncTask, trying a memory cache, then a file
 * cache, then an HTTP download. A download fills both caches, and a file hit fills the memory
 * cache. The view's tag holds the most recently requested URL, and a result is shown only if the
 * tag still matches it. A reused view therefore never shows an image from an earlier request.
 */
package com.meltevo.shouyou.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.meltevo.shouyou.util.ImageFileCache;
import com.meltevo.shouyou.util.ImageGetFromHttp;
import com.meltevo.shouyou.util.ImageMemoryCache;

public class NetImageView extends ImageView {
	private Context context;

	public NetImageView(Context context) {
		super(context);
		this.context = context;
	}
	
	public NetImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public NetImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	/**
	 * 为Imageview 设置 Image Url 即根据 url下载 图片资源
	 * 
	 * @param strUrl
	 * @param resId
	 *            默认图片
	 */
	public void setImageURL(String strUrl, Integer resId) {
		// The placeholder is shown only when the URL changes, so asking for the same URL again
		// keeps the current image. A null resId throws when it is unboxed.
		if (getTag() == null || !getTag().equals(strUrl)) {
			setImageResource(resId);
		}
		setTag(strUrl);
		new LoadImageTask(this).execute(strUrl);
	}

	class LoadImageTask extends AsyncTask<String, Integer, Bitmap> {
		String url = null;
		ImageView imageView = null;
		ImageMemoryCache memoryCache = null;
		ImageFileCache fileCache = null;

		public LoadImageTask(ImageView imageView) {
			this.imageView = imageView;
			memoryCache = new ImageMemoryCache(context);
			fileCache = new ImageFileCache();
		}

		public Bitmap getBitmap(String url) {
			this.url = url;
			// 从缓存中获取图片
			Bitmap result = memoryCache.getBitmapFromCache(url);
			if (result == null) {
				Log.v("memoryCache", "null");
				result = fileCache.getImage(url);

				if (result == null) {
					Log.v("fileCache", "null");

					result = ImageGetFromHttp.downloadBitmap(url);
					if (result != null) {
						fileCache.saveBitmap(result, url);
						memoryCache.addBitmapToCache(url, result);
					}

				} else {
					memoryCache.addBitmapToCache(url, result);
				}
			}

			return result;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			// Runs off the UI thread, so every cache lookup and the download happen in the
			// background.
			return getBitmap(params[0]);
		}

		@Override
		protected void onPostExecute(Bitmap result) {

			// Checking the tag drops a result whose request has been replaced by a newer
			// setImageURL call on the same view.
			if (result != null && imageView.getTag() != null && imageView.getTag().equals(url)) {
				imageView.setImageBitmap(result);
				imageView.setTag(url);
			}

			super.onPostExecute(result);
		}
	}

}
