package dk.jaldedex.common.data;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import dk.jaldedex.common.activities.NoticeDialogFragment;
import dk.jaldedex.common.activities.PhotoSetActivity;
import dk.jaldedex.common.helpers.FIRConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads the photos of one Flickr photo set into a SocialStream.
 */
public class PhotoSetDataLoader extends AsyncTaskLoader<SocialStream> {
	
	ContentRow mConfig;
	PhotoSetActivity mContext;
	SocialRecord mPhotoSetInfo;
	SocialStream mPhotoData;

	final PackageManager mPm;

	/**
	 * context must be a PhotoSetActivity.
	 */
	public PhotoSetDataLoader(Context context, ContentRow config, SocialRecord photoSetInfo) {
        super(context);
        mPm = getContext().getPackageManager();
        mContext= (PhotoSetActivity) context;
        mConfig = config;
        mPhotoSetInfo = photoSetInfo;
    }

	/* Runs on a worker thread */
    @Override 
    public SocialStream loadInBackground() {
    	mPhotoData = readFlickrPhotoSet(mPhotoSetInfo);
        return mPhotoData;
    }
    
    /**
     * Called when there is new data to deliver to the client.  The
     * super class will take care of delivering it; the implementation
     * here just adds a little more logic.
     */
    @Override 
    public void deliverResult(SocialStream photoData) {
        if (isReset()) {
            // An async query came in while the loader is stopped.  We
            // don't need the result.
            if (photoData != null) {
                onReleaseResources(photoData);
            }
            return;
        }
        SocialStream oldPhotoData = mPhotoData;
        mPhotoData = photoData;
 
        if (isStarted()) {
            // If the Loader is currently started, we can immediately
            // deliver its results.
            super.deliverResult(photoData);
        }
 
        // At this point we can release the resources associated with
        // 'oldPhotoData' if needed; now that the new result is delivered we
        // know that it is no longer in use.
        if (oldPhotoData != null) {
            onReleaseResources(oldPhotoData);
        }
    }
 
    /**
     * Handles a request to start the Loader.
     */
    @Override 
    protected void onStartLoading() {
        if (mPhotoData != null) {
            // If we currently have a result available, deliver it
            // immediately.
            deliverResult(mPhotoData);
        }
 
        // If the data has changed since the last time it was loaded
        // or is not currently available, start a load.
        if (takeContentChanged() || mPhotoData == null) {
            forceLoad();
        }
    }
 
    /**
     * Handles a request to stop the Loader.
     */
    @Override 
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }
 
    /**
     * Handles a request to cancel a load.
     */
    @Override public void onCanceled(SocialStream photoData) {
        super.onCanceled(photoData);
 
        // At this point we can release the resources associated with 'photoData'
        // if needed.
        onReleaseResources(photoData);
    }
 
    /**
     * Handles a request to completely reset the Loader.
     */
    @Override protected void onReset() {
        super.onReset();
 
        // Ensure the loader is stopped
        onStopLoading();
 
        // At this point we can release the resources associated with
        // 'mPhotoData' if needed.
        if (mPhotoData != null) {
            onReleaseResources(mPhotoData);
            mPhotoData = null;
        }
    }
 
    /**
     * Helper function to take care of releasing resources associated
     * with an actively loaded data set.
     */
    protected void onReleaseResources(SocialStream photoData) {
    }
    
    /* Download contents of URL and return as string */
    private String downloadUrl(URL url) throws IOException {
    	String data = "";
    	InputStream stream = null;
    	try {
    		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
    		conn.setReadTimeout(10000); // milliseconds
    		conn.setConnectTimeout(10000); // milliseconds
    		conn.setRequestMethod("GET");
    		conn.setDoInput(true);
    		conn.setUseCaches(true);
    		conn.connect(); // makes the request
    		int response = conn.getResponseCode();
    		if (response == 200) {
    			stream = conn.getInputStream();
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	if (stream != null) {
    		try {
    			String code_page = "utf-8";
    			if (mConfig.getEncoding().length() > 0) {
    				code_page = mConfig.getEncoding();
    			}
    			BufferedReader reader = new BufferedReader(new InputStreamReader(stream, code_page), 8);
    			StringBuilder sb = new StringBuilder();
    			String line = null;
    			while ((line = reader.readLine()) != null) {
    				sb.append(line + "\n");
    			}
    			stream.close();
    			data = sb.toString();
    		} catch (Exception e) {
    			Log.e("StringBuilding & BufferedReader", "Error converting result " + e.toString());
    		} finally {
    			try { stream.close(); } catch (IOException ignored) { }
    		}
    	}
    	return data;
    }

    private SocialStream readFlickrPhotoSet(SocialRecord photoSetInfo) {
    	
    	SocialStream flickrStream = new SocialStream(SocialStream.STREAM_TYPE_FLICKR);
    	
		try {
			JSONArray posts;
			// String.replace changes every occurrence, so any other "FLK" or "PID" in the
			// configured URL is substituted too. The template "FLK?photoset_id=PID" with post id
			// "456" becomes the BL_FLK_URL value followed by "?photoset_id=456".
			String urlString = mConfig.getUrl().replace("FLK", FIRConfig.getKeyValue("BL_FLK_URL")).replace("PID", photoSetInfo.getPostId());
			URL url = new URL(urlString);
			Log.d("DEBUG", "Loading Flickr PhotoSet info: " + urlString);
			String JSON = downloadUrl(url);
			
			// An empty download makes this throw. The outer catch then shows dialog 61 and returns
			// the empty stream.
			JSONObject jsonResult = new JSONObject(JSON);
			JSONObject jsonPhotoSet = jsonResult.getJSONObject("photoset");
			
			posts = jsonPhotoSet.getJSONArray("photo");
			
			for (int idx = 0; idx < posts.length(); idx++) {
    			JSONObject photo = posts.getJSONObject(idx);
    			// A photo lacking ownername, title, url_m, id or views is skipped; the other
    			// photos are still added.
    			try {
    				SocialRecord photoRecord = new SocialRecord(SocialStream.STREAM_TYPE_FLICKR);
    				photoRecord.setAuther(photo.getString("ownername"));
    				photoRecord.setTitle(photo.getString("title"));
    				photoRecord.setPictureUrl(photo.getString("url_m"));
    				photoRecord.setPictureId(photo.getString("id"));
    				// The owner name is lowercased for the path, so "RunClub" becomes "runclub".
    				// It is not URL-encoded.
    				photoRecord.setLink(String.format("https://www.flickr.com/photos/%s/%s/in/set-%s", photoRecord.getAuther().toLowerCase(), photoRecord.getPictureId(), photoSetInfo.getPostId()));
    				photoRecord.setViewCount(photo.getInt("views"));
    				flickrStream.addStreamRecord(photoRecord);
    			} catch (Exception e){
    				Log.d("DEBUG", "Error parsing JSONObject for Flickr");
    			}
    		}
		} catch (Exception e) {
			Log.d("DEBUG", "Error loading FLickr stream");
			e.printStackTrace();
			NoticeDialogFragment.showDialog(mContext.getSupportFragmentManager(), NoticeDialogFragment.SOCIAL_DIALOG_PARSER_ERROR);
		}
		
		// Never null; it is empty when loading or parsing fails before any photo.
		return flickrStream;
    }
}
