/*
 * A background loader that fetches an event's details and one entry's results over HTTP and parses
 * both XML replies with SAX. loadInBackground asks for event info only when no event is cached and
 * keeps the first event returned. It then requests results when that event has a positive id. The
 * lifecycle overrides cache the last ResultData, deliver it again on restart, and reload when
 * content has changed or nothing is cached. Failures are logged, and a partly filled ResultData is
 * returned instead of an exception.
 */
package dk.jaldedex.common.data;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import dk.jaldedex.common.activities.BaseActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class ULTrackerDataLoader extends AsyncTaskLoader<ResultData> {

	final PackageManager mPm;

	BaseActivity mContext;
	
	ResultData mResultData;
	
	int mEventId;
	String mEntryId;
	String mBaseUrl;
	
	/**
	 * Cached across loads; once set, later loads skip the event request.
	 */
	EventData mEventData;
		
	public ULTrackerDataLoader(Context context, int eventId, String entryId, String baseUrl) {
		super(context);
				
		mPm = getContext().getPackageManager();
		// The context must be a BaseActivity, because loadInBackground asks it about connectivity;
		// any other Context fails this cast.
		mContext = (BaseActivity)context;
		
		this.mEventId = eventId;
		this.mEntryId = entryId;
		this.mBaseUrl = baseUrl;
	}

	@Override
	public ResultData loadInBackground() {
		
		// Seeded with the cached event, which is null on the first load.
		ResultData resultData = new ResultData(mEventData, false, false);
		
		try {
			if (mContext.isConnected()) {
				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser sp = spf.newSAXParser();
				// One reader serves both requests, and each request installs its own content
				// handler before parsing.
				XMLReader xr = sp.getXMLReader();
				
				// Event data
				if (resultData.getEventData() == null) {
					EventInfoXMLHandler eventInfoXMLHandler = new EventInfoXMLHandler();
					
					xr.setContentHandler(eventInfoXMLHandler);
					String urlStr = String.format("%s&method=eventinfo&eventid=%d", mBaseUrl, mEventId);
					
					Log.d("DEBUG", "Loading: "+urlStr);
					
					URL sourceUrl = new URL(urlStr);
					InputStream eventStream = downloadUrl(sourceUrl);
					try {
						xr.parse(new InputSource(eventStream));
					} finally {
						if (eventStream != null)
							eventStream.close();
					}

					// Event data fetched?
					if (eventInfoXMLHandler.getEventData() != null && eventInfoXMLHandler.getEventData().getEvents().size() > 0) {
						// Only the first event in the reply is kept.
						mEventData = (EventData) eventInfoXMLHandler.getEventData().getEvents().get(0);
						resultData.setEventData(mEventData);						
					}
				}
				
				// Results
				if (mEventData != null && mEventData.getEventId() > 0) {
					ResultDataXMLHandler resultDataXMLHandler = new ResultDataXMLHandler(mEventData);
					
					xr.setContentHandler(resultDataXMLHandler);
					// Uses the constructor's mEventId rather than the fetched event's id. The
					// entry id is inserted as given, with no URL encoding.
					String urlStr = String.format("%s&eventid=%d&method=resultsinfo&search_entryid=%s", mBaseUrl, mEventId, mEntryId);
					
					Log.d("DEBUG", "Loading: "+urlStr);
					
					URL sourceUrl = new URL(urlStr);
					InputStream resultStream = downloadUrl(sourceUrl);
					try {
						xr.parse(new InputSource(resultStream));
					} finally {
						if (resultStream != null)
							resultStream.close();
					}
	
					resultData.setResults(resultDataXMLHandler.getResultData(false));
				}
			}
		} catch (Exception ex) {
			// Any failure leaves the result holding whatever was set before it.
			ex.printStackTrace();
		}
		
		return resultData;
	}

	/**
	 * Returns the body stream only for HTTP 200. Other codes disconnect and return null, and
	 * connection errors also return null. The read timeout is 10 seconds and the connect timeout
	 * 15 seconds.
	 */
	private InputStream downloadUrl(URL url) throws IOException {
		InputStream is = null;
		
		try
		{
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
	        conn.setReadTimeout(10000 /* milliseconds */);
	        conn.setConnectTimeout(15000 /* milliseconds */);
	        conn.setRequestMethod("GET");
	        conn.setDoInput(true);
	        conn.setUseCaches(true);
	        // Starts the query
	        conn.connect();
	        int response = conn.getResponseCode();
	        // Response OK
	        if (response == 200)
	        	is = conn.getInputStream();
	        else
	        	conn.disconnect();
		}
		catch(Exception ex) {
				
			ex.printStackTrace();
			return null;
		}
	  
	    return is;
	}
	
	//--------------------------------------------------------------------
	// Life cycle management
	//--------------------------------------------------------------------
	
	@Override
	public void deliverResult(ResultData resultData) {
		// After a reset nothing should receive data, so the result is released instead of
		// delivered.
		if (isReset()) {
			// Data has been cleaned up
			if (resultData != null) {
				onReleaseResources(resultData);
			}
			return;
		}

		// Grab current result
		ResultData oldResultData = mResultData;
		mResultData = resultData;
		
		// The result is cached even while stopped, so onStartLoading can hand it over later.
		if (isStarted()) {
			super.deliverResult(resultData);
		}

		// Cleanup old data
		if (oldResultData != null)
			onReleaseResources(oldResultData);
	}
	
	@Override
	protected void onStartLoading() {
		if (mResultData != null)
			deliverResult(mResultData);
		
		// takeContentChanged also clears the changed flag, so one change triggers one reload.
		if (takeContentChanged() || mResultData == null) {
			// If data has changed or the first time
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		// Cancel any running loads
		cancelLoad();
	}
	
	@Override
	public void onCanceled(ResultData resultData) {
		super.onCanceled(resultData);
		
		// A canceled load's result is never delivered, so it is released here.
		onReleaseResources(resultData);
	}
	
	@Override
	protected void onReset() {
		// Stops any running load, then releases and drops the cached result so the next start
		// loads fresh.
		super.onReset();

		// Ensure loader has been stopped
		onStopLoading();
		
		// Clean up when reset
		if (mResultData != null) {
			onReleaseResources(mResultData);
			mResultData = null;
		}
	}

	/**
	 * Helper function to release resources.
	 */
	protected void onReleaseResources(ResultData resultData) {
	}
	
}
