/*
 * LruCache measured in bitmap bytes that hands every bitmap leaving it to BitmapCache's
 * soft-reference map.
 */
package com.valbelix.xueba.config;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import java.lang.ref.SoftReference;

class MemoryLruCache extends LruCache {
	final BitmapCache cache;

	MemoryLruCache(BitmapCache bit, int maxSize) {
		super(maxSize);
		this.cache = bit;
	}

	@Override
	protected void entryRemoved(boolean evicted, Object key, Object oldValues,
			Object newValues) {
		demoteToSoftCache(evicted, (String) key, (Bitmap) oldValues,
				(Bitmap) newValues);
	}

	@Override
	protected int sizeOf(Object key, Object value) {
		// A 100 by 100 ARGB_8888 bitmap has 400 row bytes, so it costs 40,000 of the byte budget.
		return bitmapSize((String) key, (Bitmap) value);
	}

	protected int bitmapSize(String path, Bitmap value) {
		return value != null ? value.getRowBytes() * value.getHeight() : 0;
	}

	protected void demoteToSoftCache(boolean evicted, String key,
			Bitmap oldValues, Bitmap newValues) {
		// This runs for evictions, explicit removals and replacements alike, since the evicted
		// flag is not checked.
		if (oldValues != null) {
			cache.softCache.put(key, new SoftReference(oldValues));
		}
	}
}
