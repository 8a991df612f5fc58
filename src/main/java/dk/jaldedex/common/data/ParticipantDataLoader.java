package dk.jaldedex.common.data;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import dk.jaldedex.common.activities.BaseActivity;
import dk.jaldedex.common.activities.NoticeDialogFragment;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/** A custom {@link AsyncTaskLoader} implementation that loads the result
 * information of a single participant of an event.
 */
public class ParticipantDataLoader extends AsyncTaskLoader<ResultData> {
	
    BaseActivity mContext;
    
    EventData mEvent;
    
    String mPIN;
    
    String mServiceUrl;
    
    ResultData mResults;

    int mErrorCount = 0;
    
    final PackageManager mPm;

    /**
     * context must be a BaseActivity. The base URL must already hold a query string, since the
     * parameters start with '&'. For example, "BASE" with event 7, entry "123" and pin "9" gives
     * "BASE&eventid=7&method=resultsinfo&search_entryid=123&publicpin=9". entryID and pin go in
     * unencoded, and %d needs an integral event id.
     */
    public ParticipantDataLoader(Context context, EventData event, String entryID, String pin) {
        super(context);
        mPm = getContext().getPackageManager();
        mEvent = event;
        mPIN = pin;
        mContext = (BaseActivity) context;
        // A null or empty pin leaves out the publicpin parameter.
        if (mPIN != null && mPIN.length() > 0) {
        	mServiceUrl = String.format("%s&eventid=%d&method=resultsinfo&search_entryid=%s&publicpin=%s", mEvent.getEventSettings().getBaseUrl(), mEvent.getEventId(), entryID, mPIN);
        } else {
        	mServiceUrl = String.format("%s&eventid=%d&method=resultsinfo&search_entryid=%s", mEvent.getEventSettings().getBaseUrl(), mEvent.getEventId(), entryID);
        }
    }

    @Override 
    public ResultData loadInBackground() {
    	
    	ResultData results = new ResultData(mEvent, false, false);
    	
    	try {
    		if (mContext.isConnected()) {
	    		SAXParserFactory spf = SAXParserFactory.newInstance();
	    		SAXParser sp = spf.newSAXParser();
	    		XMLReader xr = sp.getXMLReader();
	    		try {
	    			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    		} catch (Exception e) {
	    			// feature not supported by this parser
	    		}
	    		ResultDataXMLHandler resultDataXMLHandler = new ResultDataXMLHandler(mEvent);
	    		xr.setContentHandler(resultDataXMLHandler);

	    		Log.d("DEBUG", "Loading: " + mServiceUrl);
	    		
	    		// Parse the event results information
	    		URL url = new URL(mServiceUrl);
	    		// downloadUrl returns null for a non-200 response or an error.
	    		InputStream in = downloadUrl(url);
	    		try {
	    			xr.parse(new InputSource(in));
	    		} finally {
	    			if (in != null) {
	    				in.close();
	    			}
	    		}
	    		
	    		results.setResults(resultDataXMLHandler.getResultData(false));
	    		// Any successful parse resets the count of failures in a row.
	    		mErrorCount = 0;
    		}
		} catch (Exception e) {
			e.printStackTrace();
			// The count lives as long as this loader, across loads. The dialog appears only on
			// exactly the third failure, not the fourth or later. Offline loads do not count.
			mErrorCount++;
			if (mErrorCount == 3 && mContext.getSupportFragmentManager() != null) {
				NoticeDialogFragment.showDialog(mContext.getSupportFragmentManager(), NoticeDialogFragment.RESULT_DIALOG_SOAP_ERROR);
			}
		}
    	
    	// With no results this returns null, so mResults stays null and every onStartLoading
    	// starts another load.
    	if (results.isResults()) {
    		return results;
    	} else {
    		return null;
    	}
    }
     
    private InputStream downloadUrl(URL url) throws IOException {
		InputStream stream = null;
		try {
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			// Reads time out after 10 s and connects after 15 s.
			conn.setReadTimeout(10000);// milliseconds
			conn.setConnectTimeout(15000);// milliseconds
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
		return stream;
	}

    /**
     * Called when there is new data to deliver to the client.  The
     * super class will take care of delivering it; the implementation
     * here just adds a little more logic.
     */
    @Override 
    public void deliverResult(ResultData results) {
        if (isReset()) {
            // An async query came in while the loader is stopped.  We
            // don't need the result.
            if (results != null) {
                onReleaseResources(results);
            }
            return;
        }
        ResultData oldResults = mResults;
        mResults = results;
 
        if (isStarted()) {
            // If the Loader is currently started, we can immediately
            // deliver its results.
            super.deliverResult(results);
        }
 
        // At this point we can release the resources associated with
        // 'oldResults' if needed; now that the new result is delivered we
        // know that it is no longer in use.
        if (oldResults != null) {
            onReleaseResources(oldResults);
        }
    }
 
    /**
     * Handles a request to start the Loader.
     */
    @Override 
    protected void onStartLoading() {
        if (mResults != null) {
            // If we currently have a result available, deliver it
            // immediately.
            deliverResult(mResults);
        }
 
        // If the data has changed since the last time it was loaded
        // or is not currently available, start a load.
        if (takeContentChanged() || mResults == null) {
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
    @Override public void onCanceled(ResultData results) {
        super.onCanceled(results);
 
        // At this point we can release the resources associated with 'results'
        // if needed.
        onReleaseResources(results);
    }
 
    /**
     * Handles a request to completely reset the Loader.
     */
    @Override protected void onReset() {
        super.onReset();
 
        // Ensure the loader is stopped
        onStopLoading();
 
        // At this point we can release the resources associated with
        // 'mResults' if needed.
        if (mResults != null) {
            onReleaseResources(mResults);
            mResults = null;
        }
    }
 
    /**
     * Helper function to take care of releasing resources associated
     * with an actively loaded data set.
     */
    protected void onReleaseResources(ResultData results) {
    }
}
