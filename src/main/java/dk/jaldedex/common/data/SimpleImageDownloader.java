/*
 * Downloads one image on a background thread and passes the decoded bitmap to an optional listener
 * once the task finishes. doInBackground keeps the result in the bmp field, and onPostExecute
 * reads it from there. The static getBitmapFromURL does the actual fetch and can also be called on
 * its own.
 */
package dk.jaldedex.common.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A class for downloading images from a HTTP url
 */
public class SimpleImageDownloader extends AsyncTask<Void, Integer, Void> {

    private String url;
    private ImageLoaderListener listener;
    private Bitmap bmp;

    public interface ImageLoaderListener {
        public void onImageDownloaded(Bitmap icon);
    }
    
    public SimpleImageDownloader(Context context, String url, Bitmap bmp, ImageLoaderListener listener) {
        this.url = url;
        this.bmp = bmp;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Log.d("DEBUG", "Starting download: "+url);
    }

    @Override
    protected Void doInBackground(Void... params) {
    	// The task's result type is Void, so the bitmap travels to onPostExecute through this
    	// field, replacing whatever bitmap the constructor received.
    	bmp = getBitmapFromURL(url);
    	return null;
    }

    @Override
    protected void onPostExecute(Void bmp) {
        super.onPostExecute((Void)bmp);
        if (listener!=null) {
            // Receives null if the download or decoding failed, so listeners must handle a missing
            // image.
            listener.onImageDownloaded(this.bmp);
        }
        Log.d("DEBUG", "Download complete: "+url);
    }

    public static Bitmap getBitmapFromURL(String src_url) {
        HttpURLConnection connection = null;
        InputStream input = null;
        try {
            URL url = new URL(src_url);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            input = connection.getInputStream();
            // BitmapFactory returns null when the bytes cannot be decoded as an image.
            return BitmapFactory.decodeStream(input);

        } catch (IOException e) {
        	e.printStackTrace();
        	if(e.getMessage()!=null)
        		Log.e("DEBUG", "getBmpFromUrl error: " + e.getMessage().toString());
            else
            	Log.e("DEBUG", "getBmpFromUrl unknown error");
           // Network failures are logged and turned into a null result instead of being thrown to
           // the caller.
           return null;
        } finally {
            // This runs after the return as well, so the stream and connection are released
            // whether decoding succeeded or failed.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    Log.e("DEBUG", "getBmpFromUrl close error");
                }
            }
            if (connection != null)
                connection.disconnect();
        }
    }
}
