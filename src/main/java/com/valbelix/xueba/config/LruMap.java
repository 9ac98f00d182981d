/*
 * Map that drops its eldest entry once an insertion takes it past 32 entries; BitmapCache builds
 * it in access order, so the eldest entry is the least recently used.
 */
package com.valbelix.xueba.config;

import java.util.LinkedHashMap;
import java.util.Map;

class LruMap extends LinkedHashMap {
	final BitmapCache cache;

	LruMap(BitmapCache bit, int initialCapacity, float loadFactor,
			boolean accessOrder) {
		super(initialCapacity, loadFactor, accessOrder);
		this.cache = bit;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry eldest) {
		return size() > 32;
	}
}
