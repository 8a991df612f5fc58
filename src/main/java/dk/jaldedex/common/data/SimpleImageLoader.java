/*
 * Loads images by URL through three levels: an in-memory cache, a file cache on disk, and an HTTP
 * download that is written into that file cache. Every image is downsampled toward a pixel size
 * derived from the dp value given to the constructor. loadImage answers synchronously from memory
 * when it can; otherwise it queues a task on a five-thread pool shared by all instances. The task
 * fetches through getBitmap, stores the result in the memory cache and notifies the listener. As a
 * result, the listener may be called either on the caller's thread or on a pool thread.
 */
package dk.jaldedex.common.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import dk.jaldedex.common.helpers.BLUtils;
import dk.jaldedex.common.helpers.FileCache;
import dk.jaldedex.common.helpers.MemoryCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SimpleImageLoader {

	private MemoryCache memoryCache=new MemoryCache();
    private FileCache fileCache;
	/**
	 * Keys are held weakly, so an entry disappears once its bitmap is no longer referenced
	 * elsewhere.
	 */
	private Map<Bitmap, String> images=Collections.synchronizedMap(new WeakHashMap<Bitmap, String>());
    private ExecutorService executorService; 
    /**
     * Static, so every loader shares the same five worker threads.
     */
    private static final ExecutorService sExecutorService = Executors.newFixedThreadPool(5);
    private SimpleImageLoaderListener listener;
    private int requiredSize;
    
    public interface SimpleImageLoaderListener {
    	public void onImageDownloaded(String url, Bitmap bmp);
    }
    
    /**
     * @param context The context
     * @param requiredSizeDP the required size in dp
     * @param listener the listener
     */
	public SimpleImageLoader(Context context, int requiredSizeDP, SimpleImageLoaderListener listener){
        this.listener = listener;
        // Converted to pixels once; decodeFile compares image dimensions against this value.
        this.requiredSize = BLUtils.px(requiredSizeDP);
		fileCache = new FileCache(context);
		executorService = sExecutorService;
    }
    
    public void loadImage(String url, Bitmap bmp) {
    	images.put(bmp, url);
        Bitmap image = memoryCache.get(url);
        // On a memory hit the listener is called right away, on the calling thread.
        if(image!=null) {
        	if (listener!=null) {
        		listener.onImageDownloaded(url, image);
        	}
        } else {
            queueImage(url, bmp);
        }
    }
    
    private void queueImage(String url, Bitmap bmp) {
    	// An empty URL is dropped, and the listener is never called for it.
    	if (url.length()>0) {
    		ImageToLoad p = new ImageToLoad(url, bmp);
    		executorService.submit(new ImagesLoader(p));
    	}
    }
    
    private Bitmap getBitmap(String url) {
        try {
	        // If the cached file does not exist, decodeFile returns null, and the image is
	        // downloaded instead.
	        File f = fileCache.getFile(url, true);

			//from SD cache
	        Bitmap b = decodeFile(f);
	        if(b!=null)
	            return b;
	
	        //from web
	        try {
	        	// Only the last path segment is re-encoded, and URL punctuation is restored
	        	// afterwards. For example ".../my photo.jpg" becomes ".../my%20photo.jpg".
	        	int lastSlash = url.lastIndexOf("/");
	        	// Only URLs with a non-empty segment after a slash beyond position zero are
	        	// re-encoded.
	        	if (lastSlash>0 && lastSlash+1<url.length()) {
	        		String file = url.substring(lastSlash+1);
        			String encFile = URLEncoder.encode(file, "utf-8");
        			encFile = encFile.replaceAll("\\+", "%20");
        			encFile = encFile.replaceAll("%3A", ":");
        			encFile = encFile.replaceAll("%2F", "/");
        			encFile = encFile.replaceAll("%3F", "?");
        			encFile = encFile.replaceAll("%3D", "=");
        			encFile = encFile.replaceAll("%26", "&");
        			// Restoring %25 last keeps names that were already encoded intact: "a%20b.jpg"
        			// encodes to "a%2520b.jpg" and returns to "a%20b.jpg".
        			encFile = encFile.replaceAll("%25", "%");
    				url = url.substring(0, lastSlash+1) + encFile;
	        	}
	        	
	            Bitmap bitmap = null;
	            URL imageUrl = new URL(url);
	            HttpURLConnection conn= (HttpURLConnection)imageUrl.openConnection();
	            conn.setConnectTimeout(15000);
	            conn.setReadTimeout(15000);
	            conn.setInstanceFollowRedirects(true);
	            // The response body is streamed straight into the cache file rather than decoded
	            // in memory.
	            InputStream is=conn.getInputStream();
	            try {
	                OutputStream os = new FileOutputStream(f);
	                try {
	                    byte[] buffer = new byte[1024];
	                    int count;
	                    while ((count = is.read(buffer)) != -1) {
	                        os.write(buffer, 0, count);
	                    }
	                } finally {
	                    os.close();
	                }
	            } catch (Throwable t) {
	                // A partly written file is removed so that a later call does not decode a
	                // truncated image; the outer catch then returns null.
	                f.delete();
	                throw t;
	            } finally {
	                is.close();
	                conn.disconnect();
	            }
	            // Decoding from the saved file lets the same downsampling apply as for cache hits.
	            bitmap = decodeFile(f);
	            return bitmap;
	        	
	        }
	        catch (Throwable ex){
	        	ex.printStackTrace();
	        	// Clearing the memory cache frees the held bitmaps after running out of memory.
	        	if(ex instanceof OutOfMemoryError)
	        		memoryCache.clear();
	        	return null;
	        }
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return null;
    }

    private Bitmap decodeFile(File f){
    	try {
            //decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            // This first pass reads only the image dimensions and allocates no pixels.
            o.inJustDecodeBounds = true;
            FileInputStream fis = new FileInputStream(f);
            try {
                BitmapFactory.decodeStream(fis,null,o);
            } finally {
                closeQuietly(fis);
            }
            
    	    //Find the correct scale value. It should be the power of 2.
            int width_tmp=o.outWidth, height_tmp=o.outHeight;
            int scale=1;
            // Halves the size until one more halving would take either side below requiredSize.
            // With requiredSize 100, an 800x600 image gives 400x300 and then 200x150, and the loop
            // stops because 75 < 100, so scale is 4.
            while(true){
                if(width_tmp/2<requiredSize || height_tmp/2<requiredSize)
                    break;
                width_tmp/=2;
                height_tmp/=2;
                scale*=2;
            }
            
            //decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize=scale;
            // A new stream is needed because the bounds pass has already consumed the first one.
            fis = new FileInputStream(f);
            try {
                return BitmapFactory.decodeStream(fis, null, o2);
            } finally {
                closeQuietly(fis);
            }
            
    	} catch (FileNotFoundException e) {}
        
        // A missing file ends up here as null.
        return null;
    }

    private static void closeQuietly(InputStream s) {
        try {
            s.close();
        } catch (IOException e) {}
    }
    
    //Task for the queue
    private class ImageToLoad
    {
        public String url;
        
        public ImageToLoad(String u, Bitmap bmp){
            // Only the URL is kept; the bitmap argument is not stored.
            url = u;
        }
    }
    
    class ImagesLoader implements Runnable {
        ImageToLoad imageToLoad;
        
        ImagesLoader(ImageToLoad imageToLoad){
            this.imageToLoad = imageToLoad;
        }
        
        @Override
        public void run() {
            // Runs on a pool thread, and a failed load yields null.
            Bitmap bmp = getBitmap(imageToLoad.url);
            // Caching under the URL lets later loadImage calls for it be answered without
            // queueing.
            memoryCache.put(imageToLoad.url, bmp);
            if (listener!=null) {
            	// Called on the worker thread, not the UI thread.
            	listener.onImageDownloaded(imageToLoad.url, bmp);
            }
        }
    }
    
    public void clearCache() {
        // Empties both the memory and the disk cache, so every later request downloads again.
        memoryCache.clear();
        fileCache.clear();
    }

}
