package com.meltevo.shouyou.util;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import java.lang.ref.SoftReference;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Two-tier bitmap cache keyed by url: a LruCache bounded to a quarter of the app's memory class,
 * backed by up to SOFT_CACHE_SIZE softly held bitmaps evicted from it. Both tiers are shared by
 * every instance, so a new instance per load still hits earlier entries.
 */
public class ImageMemoryCache {
	private static final int SOFT_CACHE_SIZE = 15;
	private static LruCache<String, Bitmap> mLruCache;
	private static LinkedHashMap<String, SoftReference<Bitmap>> mSoftCache;

	public ImageMemoryCache(Context context) {
		synchronized (ImageMemoryCache.class) {
			if (mLruCache != null) {
				return;
			}
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			int memClass = am != null ? am.getMemoryClass() : 16;
			int cacheSize = 1024 * 1024 * memClass / 4;
			mSoftCache = new LinkedHashMap<String, SoftReference<Bitmap>>(SOFT_CACHE_SIZE, 0.75f, true) {
				private static final long serialVersionUID = 1L;

				@Override
				protected boolean removeEldestEntry(Map.Entry<String, SoftReference<Bitmap>> eldest) {
					return size() > SOFT_CACHE_SIZE;
				}
			};
			mLruCache = new LruCache<String, Bitmap>(cacheSize) {
				@Override
				protected int sizeOf(String key, Bitmap value) {
					return value != null ? value.getRowBytes() * value.getHeight() : 0;
				}

				@Override
				protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
					if (oldValue != null) {
						synchronized (mSoftCache) {
							mSoftCache.put(key, new SoftReference<Bitmap>(oldValue));
						}
					}
				}
			};
		}
	}

	/**
	 * 从缓存中获取图片
	 */
	public Bitmap getBitmapFromCache(String url) {
		Bitmap bitmap;
		synchronized (mLruCache) {
			bitmap = mLruCache.get(url);
			if (bitmap != null) {
				return bitmap;
			}
		}
		synchronized (mSoftCache) {
			SoftReference<Bitmap> ref = mSoftCache.remove(url);
			bitmap = ref != null ? ref.get() : null;
		}
		if (bitmap != null) {
			// A soft hit moves back to the hard tier.
			synchronized (mLruCache) {
				mLruCache.put(url, bitmap);
			}
		}
		return bitmap;
	}

	/**
	 * 将图片加入缓存
	 */
	public void addBitmapToCache(String url, Bitmap bitmap) {
		if (url != null && bitmap != null) {
			synchronized (mLruCache) {
				mLruCache.put(url, bitmap);
			}
		}
	}
}
