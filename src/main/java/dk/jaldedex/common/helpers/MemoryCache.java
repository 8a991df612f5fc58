package dk.jaldedex.common.helpers;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * In-memory bitmap cache keyed by URL. It holds at most an eighth of the heap, counted in bitmap
 * bytes; the least recently used bitmaps are dropped first.
 */
public class MemoryCache {
	private LruCache<String, Bitmap> mCache;

	public MemoryCache() {
		int maxBytes = (int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE);
		mCache = new LruCache<String, Bitmap>(maxBytes) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getByteCount();
			}
		};
	}

	/**
	 * Returns null when the URL is not cached.
	 */
	public Bitmap get(String url) {
		return mCache.get(url);
	}

	/**
	 * A null bitmap (a failed download) is not kept, so the URL is tried again later.
	 */
	public void put(String url, Bitmap bitmap) {
		if (bitmap != null) {
			mCache.put(url, bitmap);
		}
	}

	public void clear() {
		mCache.evictAll();
	}

}
