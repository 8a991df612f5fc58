package dk.jaldedex.common.helpers;

import android.content.Context;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Disk cache for downloaded files (images), one file per URL in a folder of the app's cache dir.
 * The system may empty that folder when storage runs low.
 */
public class FileCache {
	private static final String CACHE_DIR = "image_cache";

	private File mCacheDir;

	public FileCache(Context context) {
		mCacheDir = new File(context.getCacheDir(), CACHE_DIR);
		if (!mCacheDir.exists()) {
			mCacheDir.mkdirs();
		}
	}

	/**
	 * The cache file for a URL; it need not exist yet. With encodeName the file name is the
	 * URL-encoded URL ("http://a/b.jpg" gives "http%3A%2F%2Fa%2Fb.jpg"), otherwise the URL's hash
	 * code.
	 */
	public File getFile(String url, boolean encodeName) throws UnsupportedEncodingException {
		String fileName;
		if (encodeName) {
			fileName = URLEncoder.encode(url, "UTF-8");
		} else {
			fileName = String.valueOf(url.hashCode());
		}
		// The folder may have been emptied by the system since the constructor ran.
		if (!mCacheDir.exists()) {
			mCacheDir.mkdirs();
		}
		return new File(mCacheDir, fileName);
	}

	/**
	 * Deletes every cached file.
	 */
	public void clear() {
		File[] files = mCacheDir.listFiles();
		if (files == null) return;
		for (File f : files) {
			f.delete();
		}
	}

}
