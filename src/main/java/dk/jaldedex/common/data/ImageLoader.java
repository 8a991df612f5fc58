package dk.jaldedex.common.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import dk.jaldedex.common.helpers.BLUtils;
import dk.jaldedex.common.helpers.MemoryCache;
import dk.jaldedex.common.helpers.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows images from URLs in ImageViews. A view shows the stub drawable (or nothing) until its
 * bitmap is loaded in the background; a view that was bound to another URL meanwhile (recycled
 * list rows) is left alone. Bitmaps are kept in a memory cache.
 * <p/>
 * With the disk cache on, loading goes through SimpleImageLoader (memory cache, FileCache,
 * download, five worker threads), so the downloaded file stays in the FileCache, where
 * PhotoSetBrowserActivity picks it up for sharing. With the disk cache off, images are downloaded
 * into memory only, on five worker threads of this class.
 */
public class ImageLoader {
	/**
	 * Thumbnails are decoded with the largest power-of-2 inSampleSize that keeps both sides at
	 * least this size.
	 */
	private static final int THUMB_SIZE_DP = 100;

	private int mStubRes = 0;
	private boolean mScaleDown;

	/**
	 * The request each view shows now. Only touched on the main thread.
	 */
	private Map<ImageView, Request> mImageViews = new WeakHashMap<ImageView, Request>();
	private Handler mHandler = new Handler(Looper.getMainLooper());

	// disk cache on
	private SimpleImageLoader mDiskLoader;

	// disk cache off
	private MemoryCache mMemoryCache;
	private ExecutorService mExecutorService;
	private static final ExecutorService sExecutorService = Executors.newFixedThreadPool(5);

	private static class Request {
		String url;
		String altUrl;
		int stubRes;

		Request(String url, String altUrl, int stubRes) {
			this.url = url;
			this.altUrl = altUrl;
			this.stubRes = stubRes;
		}
	}

	/**
	 * @param scaleDown       decode smaller bitmaps, for list thumbnails; the one caller with the
	 *                        disk cache on (the photo browser) shows full size
	 * @param enableDiskCache keep the downloaded files in the FileCache
	 */
	public ImageLoader(Context context, boolean scaleDown, boolean enableDiskCache) {
		mScaleDown = scaleDown;
		if (enableDiskCache) {
			// So large a size that SimpleImageLoader never halves the image
			mDiskLoader = new SimpleImageLoader(context, Integer.MAX_VALUE,
					new SimpleImageLoader.SimpleImageLoaderListener() {
						@Override
						public void onImageDownloaded(String url, Bitmap bmp) {
							onImageLoaded(url, bmp);
						}
					});
		} else {
			mMemoryCache = new MemoryCache();
			mExecutorService = sExecutorService;
		}
	}

	/**
	 * @param stubRes drawable shown while loading and when loading fails
	 */
	public ImageLoader(Context context, int stubRes, boolean scaleDown, boolean enableDiskCache) {
		this(context, scaleDown, enableDiskCache);
		mStubRes = stubRes;
	}

	public void DisplayImage(String url, ImageView imageView) {
		bind(imageView, new Request(url, null, mStubRes));
	}

	public void DisplayImage(String url, int stubRes, ImageView imageView) {
		bind(imageView, new Request(url, null, stubRes));
	}

	/**
	 * @param altUrl loaded instead when url is empty or fails
	 */
	public void DisplayImage(String url, String altUrl, ImageView imageView) {
		bind(imageView, new Request(url, altUrl, mStubRes));
	}

	private void bind(ImageView imageView, Request request) {
		mImageViews.put(imageView, request);
		showStub(imageView, request.stubRes);
		if (StringUtils.isNullOrEmpty(request.url)) {
			if (!useAltUrl(request)) return;
		}
		// A cached bitmap arrives at once, through onImageLoaded, and replaces the stub.
		load(request.url);
	}

	/**
	 * Switches the request to its alternative URL, once. False when there is none.
	 */
	private boolean useAltUrl(Request request) {
		if (StringUtils.isNullOrEmpty(request.altUrl)) {
			return false;
		}
		request.url = request.altUrl;
		request.altUrl = null;
		return true;
	}

	private void showStub(ImageView imageView, int stubRes) {
		if (stubRes != 0) {
			imageView.setImageResource(stubRes);
		} else {
			imageView.setImageDrawable(null);
		}
	}

	private void load(final String url) {
		if (mDiskLoader != null) {
			mDiskLoader.loadImage(url, null);
			return;
		}
		Bitmap bitmap = mMemoryCache.get(url);
		if (bitmap != null) {
			onImageLoaded(url, bitmap);
			return;
		}
		mExecutorService.submit(new Runnable() {
			@Override
			public void run() {
				Bitmap bmp = downloadBitmap(url);
				mMemoryCache.put(url, bmp);
				onImageLoaded(url, bmp);
			}
		});
	}

	/**
	 * Called on any thread with the bitmap, or null when loading failed. Views still waiting for
	 * this URL get the bitmap; on failure they try their alternative URL or keep the stub.
	 */
	private void onImageLoaded(final String url, final Bitmap bmp) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					onImageLoaded(url, bmp);
				}
			});
			return;
		}

		List<ImageView> views = new ArrayList<ImageView>();
		for (Map.Entry<ImageView, Request> entry : mImageViews.entrySet()) {
			if (url.equals(entry.getValue().url)) {
				views.add(entry.getKey());
			}
		}
		for (ImageView imageView : views) {
			if (bmp != null) {
				imageView.setImageBitmap(bmp);
			} else {
				Request request = mImageViews.get(imageView);
				if (useAltUrl(request)) {
					load(request.url);
				}
			}
		}
	}

	/**
	 * Downloads into memory (no disk cache). Returns null on any failure.
	 */
	private Bitmap downloadBitmap(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int count;
			while ((count = is.read(buffer)) != -1) {
				os.write(buffer, 0, count);
			}
			is.close();
			return decodeBytes(os.toByteArray());
		} catch (Throwable ex) {
			Log.d("DEBUG", "ImageLoader " + url + ": " + ex);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * For thumbnails the same power-of-2 rule as SimpleImageLoader: halve while both sides stay at
	 * least THUMB_SIZE_DP.
	 */
	private Bitmap decodeBytes(byte[] data) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		if (mScaleDown) {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, bounds);

			int requiredSize = BLUtils.px(THUMB_SIZE_DP);
			int width = bounds.outWidth, height = bounds.outHeight;
			int scale = 1;
			while (width / 2 >= requiredSize && height / 2 >= requiredSize) {
				width /= 2;
				height /= 2;
				scale *= 2;
			}
			options.inSampleSize = scale;
		}
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

}
