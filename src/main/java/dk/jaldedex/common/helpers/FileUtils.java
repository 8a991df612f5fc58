package dk.jaldedex.common.helpers;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.util.Log;

import dk.jaldedex.common.data.App;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
	/**
	 * Sub folder of the cache dir for images to share. It must match the cache-path of
	 * res/xml/file_paths.xml, which the FileProvider of the manifest serves.
	 */
	private static final String IMAGE_CACHE_DIR = "images";

	/**
	 * Reads a private app file as UTF-8 text. A missing or unreadable file gives "".
	 */
	public static String readTextFile(Context context, String fileName) {
		FileInputStream in = null;
		try {
			in = context.openFileInput(fileName);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			CopyStream(in, out);
			return out.toString("UTF-8");
		} catch (IOException e) {
			return "";
		} finally {
			close(in);
		}
	}

	/**
	 * Writes text (UTF-8) to a private app file, replacing what was there.
	 */
	public static void writeTextFile(Context context, String text, String fileName) {
		FileOutputStream out = null;
		try {
			out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			out.write(text.getBytes("UTF-8"));
		} catch (IOException e) {
			Log.d("DEBUG", "writeTextFile " + fileName + ": " + e);
		} finally {
			close(out);
		}
	}

	/**
	 * Saves a bitmap in the images folder of the app's cache dir, from where getCachedFileUri
	 * shares it.
	 */
	public static void writeImageToCache(Bitmap bitmap, String fileName, Bitmap.CompressFormat format) {
		File dir = new File(App.getContext().getCacheDir(), IMAGE_CACHE_DIR);
		dir.mkdirs();
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(new File(dir, fileName));
			bitmap.compress(format, 100, out);
		} catch (IOException e) {
			Log.d("DEBUG", "writeImageToCache " + fileName + ": " + e);
		} finally {
			close(out);
		}
	}

	/**
	 * A content:// Uri for a file written by writeImageToCache, for Intent.EXTRA_STREAM.
	 */
	public static Uri getCachedFileUri(String fileName) {
		Context context = App.getContext();
		File file = new File(new File(context.getCacheDir(), IMAGE_CACHE_DIR), fileName);
		return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
	}

	public static boolean isAppInstalled(String packageName, Context context) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Copies until the end of the input. Neither stream is closed; a read or write error ends
	 * the copy early.
	 */
	public static void CopyStream(InputStream is, OutputStream os) {
		final int bufferSize = 1024;
		try {
			byte[] bytes = new byte[bufferSize];
			int count;
			while ((count = is.read(bytes, 0, bufferSize)) != -1) {
				os.write(bytes, 0, count);
			}
		} catch (IOException e) {
			Log.d("DEBUG", "CopyStream: " + e);
		}
	}

	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				// nothing to do
			}
		}
	}

}
