/*
 * Least-recently-used cache of bitmaps keyed by URL, with size counted in kilobytes against an
 * eighth of the app's maximum heap.
 */
package com.mc.online.sg.custom;

import android.graphics.Bitmap;
import android.util.LruCache;

public class BitmapCache extends LruCache<String, Bitmap> {
	private static final int cacheSize;
	static {
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
		// Budget in KB: a 256 MB heap limit gives 262144 / 8 = 32768 KB.
		cacheSize = maxMemory / 8;
	}

	public BitmapCache() {
		this(cacheSize);
	}

	public BitmapCache(int maxSize) {
		super(maxSize);
	}

	public Bitmap getBitmap(String url) {
		return get(url);
	}

	public void putBitmap(String url, Bitmap bitmap) {
		// Keeps the first bitmap stored for a URL; later puts for that key are ignored.
		if (get(url) == null) {
			put(url, bitmap);
		}
	}

	@Override
	protected int sizeOf(String key, Bitmap value) {
		return sizeOfBitmap(key, value);
	}

	protected int sizeOfBitmap(String key, Bitmap value) {
        // The cache size will be measured in kilobytes rather than
        // number of bitmaps.
        return value.getByteCount() / 1024;
	}
}
