/*
 * Two-level bitmap cache shared through a lazily created singleton: a byte-bounded LruCache holds
 * strong references, and whatever leaves it is demoted by MemoryLruCache into an access-ordered
 * map of at most 32 soft references. Lookups check the strong level first, then promote a
 * surviving soft entry back into it and drop it from the soft map.
 */
package com.valbelix.xueba.config;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.valbelix.lib.util.Logger;

import java.lang.ref.SoftReference;
import java.util.LinkedHashMap;

public class BitmapCache {
	private LruCache memoryCache;
	LinkedHashMap softCache;
	private final int maxEntries = 32;
	
	private static volatile BitmapCache instance;
	
	private BitmapCache() {
		// The budget is one sixteenth of the heap limit, counted in bytes by
		// MemoryLruCache.sizeOf; a 256 MB limit gives 16 MB.
		int memoryBitmapCacheSize = (int) (Runtime.getRuntime().maxMemory() / 16);
		memoryCache = new MemoryLruCache(this, memoryBitmapCacheSize);

		softCache = new LruMap(this, 50, 0.75f, true);

	}

	public static BitmapCache getInstance() {
		if (instance == null) {
			synchronized (BitmapCache.class) {
				if (instance == null) {
					instance = new BitmapCache();
				}
			}
		}
		return instance;
	}

	public void put(String key, Bitmap bitmap) {
		if (bitmap == null || key == null) {
			return;
		}

		synchronized (memoryCache) {
			Logger.debug("ImageMemoryCache", "addBitmapToMemory");
			memoryCache.put(key, bitmap);
		}
	}

	public Bitmap get(String key) {
		Bitmap bitmap = null;
		if (key == null) {
			return bitmap;
		}

		synchronized (memoryCache) {
			bitmap = (Bitmap) memoryCache.get(key);
			if (bitmap != null) {
				// 将记录移动到最前
				memoryCache.remove(key);
				// The remove above fired entryRemoved, so a soft reference to this same bitmap is
				// also written into softCache.
				memoryCache.put(key, bitmap);
				return bitmap;
			}
		}

		synchronized (softCache) {
			SoftReference bitmapReference = (SoftReference) softCache.get(key);
			if (bitmapReference != null) {
				// 如果找到的话，把元素放到LruCache的第一个，并删除第二级缓存中的对象
				bitmap = (Bitmap) bitmapReference.get();
				if (bitmap != null) {
					memoryCache.put(key, bitmap);
					softCache.remove(key);
					return bitmap;
				} else {
					// 软引用已经被释放掉
					softCache.remove(key);
				}
			}
		}
		return null;
	}

	public void remove(String key) {
		if (key == null) {
			return;
		}

		// Removing from memory demotes the bitmap into softCache, so the soft removal has to come
		// after it.
		memoryCache.remove(key);
		synchronized (softCache) {
			softCache.remove(key);
		}
	}
}
