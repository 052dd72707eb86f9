/*
 * Keeps JSON strings in memory in two tiers keyed by URL. A size-bounded LruCache holds strong
 * references, and any value it drops moves into a small access-ordered map of soft references that
 * the garbage collector may clear. Lookups try the strong tier first, then the soft one, and a
 * soft hit is promoted back into the strong tier. Both maps are static, so each construction
 * replaces the tiers that every instance reads.
 */
package com.meltevo.shouyou.CacheUtils;

import android.app.ActivityManager;
import android.content.Context;
import android.support.v4.util.LruCache;
import android.util.Log;

import java.lang.ref.SoftReference;
import java.util.LinkedHashMap;
import java.util.Map;

public class JsonMemoryCache
{
	private static final int SOFT_CACHE_SIZE = 15; 
	private static LruCache<String, String> mLruCache; 
	private static LinkedHashMap<String, SoftReference<String>> mSoftCache;

	@SuppressWarnings("deprecation")
	public JsonMemoryCache(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		int memClass = am.getMemoryClass(); 
		// The budget is a quarter of the app's memory class in MB times 1024*1024, counted in
		// characters by sizeOf; a memory class of 64 gives 16,777,216 characters.
		int cacheSize = 1024 * 1024 * memClass / 4; 
		mLruCache = new LruCache<String, String>(cacheSize) { 
			@Override
			protected int sizeOf(String key, String value) { 
				return (value != null) ? value.length() : 0; 
			}

			@Override
			protected void entryRemoved(boolean evicted, String key, String oldValue, String newValue) { 
				if (oldValue != null) { 
					mSoftCache.put(key, new SoftReference<String>(oldValue)); 
				}
			}
		};
		// Access order true makes get move an entry to the end, so removeEldestEntry drops the
		// least recently read entry once more than 15 exist.
		mSoftCache = new LinkedHashMap<String, SoftReference<String>>(SOFT_CACHE_SIZE, 0.75f, true) { 

			private static final long serialVersionUID = 6040103833179403725L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<String, SoftReference<String>> eldest) { 
				if (size() > SOFT_CACHE_SIZE) {
					return true; 
				}
				return false;
			}

		};
	}

	/** 
	 * 从缓存中获取字符串 
	 */
	public String getStringFromCache(String url) {
		String json = null;
		synchronized (mLruCache) {
			json = mLruCache.get(url);
			if (json != null) {
				mLruCache.remove(url);
				mLruCache.put(url, json);					// 如果命中，则将它移到队头，这拿先进后出相反的顺序删除 
				Log.v("getStringFromCache", "hard");
				return json;
			}
		}
		synchronized (mSoftCache) {
			SoftReference<String> jsonReference = mSoftCache.get(url);
			if (jsonReference != null) {
				json = jsonReference.get();
				if (json != null) {
					mLruCache.put(url, json);
					mSoftCache.remove(url);
					Log.v("getStringFromCache", "soft");
					return json;
				} else {
					// The collector has cleared the referent, so the dead entry is dropped and the
					// lookup falls through to null.
					mSoftCache.remove(url);
				}
			}
		}
		return null;
	}

	/** 
	 * 将字符串加入缓存 
	 */
	public void addStringToCache(String url, String json) {
		Log.v("ImageMemoryCache", "addStringToCache");
		if (json != null) {
			synchronized (mLruCache) {
				mLruCache.put(url, json);
			}
		}
	}

	/** 
	 * 清除cache，建议在application的onLowMemory()或者onTrimMemory()中调用;
	 */
	public void clearCache() { 
		mSoftCache.clear();
	}
}
