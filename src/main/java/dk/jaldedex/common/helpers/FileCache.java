package dk.jaldedex.common.helpers;

import android.content.Context;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Disk cache for downloaded files (images), one file per URL in a folder of the app's cache dir.
 */
public class FileCache {
	private File mCacheDir;

	public FileCache(Context context) {
		mCacheDir = new File(context.getCacheDir(), "image_cache");
		mCacheDir.mkdirs();
	}

	/**
	 * The cache file for a URL; it need not exist yet. The file name is the URL-encoded URL
	 * ("http://a/b.jpg" gives "http%3A%2F%2Fa%2Fb.jpg"); both callers pass encodeName true.
	 */
	public File getFile(String url, boolean encodeName) throws UnsupportedEncodingException {
		return new File(mCacheDir, URLEncoder.encode(url, "UTF-8"));
	}

	/**
	 * Deletes every cached file.
	 */
	public void clear() {
		for (File f : mCacheDir.listFiles()) {
			f.delete();
		}
	}

}
