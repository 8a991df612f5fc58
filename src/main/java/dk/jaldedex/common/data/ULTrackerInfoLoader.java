/*
 * Loads tracking details for one tracker at one event, in the background, by making two XML
 * requests in a row. First it fetches the upcoming event list and picks the event whose code
 * matches mEventCode. Then it asks for tracker authorisation for that event and tracker ID. Both
 * requests share one SAX reader, which gets a new content handler before each parse. The loader
 * callbacks keep the last result in mTrackerInfo, hand it back again when loading restarts, and
 * drop it on reset.
 */
package dk.jaldedex.common.data;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import dk.jaldedex.common.activities.BaseActivity;
import dk.jaldedex.common.helpers.FIRConfig;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class ULTrackerInfoLoader extends AsyncTaskLoader<TrackerInfo> {
    final PackageManager mPm;

    /**
     * Last result passed through deliverResult; onStartLoading hands it back instead of loading
     * again, and onReset clears it.
     */
    TrackerInfo mTrackerInfo;

    BaseActivity mContext;

    String mEventCode;
    String mTrackerId;
    String mBaseUrl;

    public ULTrackerInfoLoader(Context context, String eventCode, String trackerID, String baseUrl) {
        super(context);
        mPm = getContext().getPackageManager();
        // The context must be a BaseActivity, or this cast throws; its isConnected check gates all
        // network work.
        mContext = (BaseActivity)context;
        mEventCode = eventCode;
        mTrackerId = trackerID;
        mBaseUrl = baseUrl;
    }

    @Override
    public TrackerInfo loadInBackground() {
        // Stays the returned value when offline, when no event matches, or when any step throws.
        TrackerInfo trackerInfo = new TrackerInfo();
        try {

            if (mContext.isConnected()) {
                SAXParserFactory spf = SAXParserFactory.newInstance();
                SAXParser sp = spf.newSAXParser();
                XMLReader xr = sp.getXMLReader();

                //  Create handler to handle XML Tags
                EventInfoXMLHandler eventInfoHandler = new EventInfoXMLHandler();
                xr.setContentHandler(eventInfoHandler);
                // Parameters are joined with "&", so mBaseUrl must already carry a query string.
                // For a base B and company C this gives
                // "B&method=eventlist_upcoming&eventlist=true&company=C".
                String eventListUrlString = String.format("%s&method=eventlist_upcoming&eventlist=true&company=%s", mBaseUrl, FIRConfig.getStringValue("UL_COMPANY"));
                Log.d("DEBUG", "Loading: " + eventListUrlString);
                URL eventListUrl = new URL(eventListUrlString);
                // downloadUrl returns null for any non-200 reply or connection error, so the parse
                // then fails and control goes to the outer catch.
                InputStream eventListStream = downloadUrl(eventListUrl);
                try {
                    xr.parse(new InputSource(eventListStream));
                } finally {
                    if (eventListStream != null) {
                        eventListStream.close();
                    }
                }
                EventData eventData = null;

                // Find the event matching the event code
                if (eventInfoHandler.getEventData() != null) {
                    eventData = eventInfoHandler.getEventData().getEventForCode(mEventCode);
                }

                // An event ID of 0 or less counts as no match, so the second request only runs for
                // a real event.
                if (eventData != null && eventData.getEventId() > 0) {
                    // The handler gets the raw offset of the matched event's time zone, for use
                    // while it reads the reply.
                    ULTrackerAuthXMLHandler authHandler = new ULTrackerAuthXMLHandler(eventData.getTimeZone().getRawOffset());
                    xr.setContentHandler(authHandler);
                    // For example, event ID 42 and tracker T give
                    // "B&method=trackerauth&eventid=42&trackerid=T".
                    String url = String.format("%s&method=trackerauth&eventid=%d&trackerid=%s", mBaseUrl, eventData.getEventId(), mTrackerId);
                    Log.d("DEBUG", "Loading: " + url);
                    URL sourceUrl = new URL(url);
                    InputStream authStream = downloadUrl(sourceUrl);
                    try {
                        xr.parse(new InputSource(authStream));
                    } finally {
                        if (authStream != null) {
                            authStream.close();
                        }
                    }
                    // Replaces the default result with whatever the handler built, including null,
                    // which is then returned unchanged.
                    trackerInfo = authHandler.getTrackerInfo();
                    // The matched event is attached only when the reply gave a non-empty tracker
                    // ID.
                    if (trackerInfo != null && trackerInfo.getTrackerId().length() > 0) {
                        trackerInfo.setConnectedEvent(eventData);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return trackerInfo;
    }

    private InputStream downloadUrl(URL url) throws IOException {
        HttpURLConnection urlConnection = null;
        InputStream is = null;

        try {
            urlConnection = (HttpURLConnection) url.openConnection();
            // The read timeout is 10 seconds and the connect timeout is 15 seconds, so a stalled
            // server fails the load within those limits.
            urlConnection.setReadTimeout(10000 /* milliseconds */);
            urlConnection.setConnectTimeout(15000 /* milliseconds */);
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);
            urlConnection.setUseCaches(true);
            urlConnection.connect();

            // Retrieve the response body as an InputStream.
            if (urlConnection.getResponseCode() == 200) {
                is = urlConnection.getInputStream();
            } else {
                // For a non-200 reply the connection is closed and null is returned; the caller
                // cannot tell this from a network error.
                urlConnection.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return is;
    }

    /* Runs on the UI thread */
    @Override
    public void deliverResult(TrackerInfo data) {
        // After a reset, a late result is released and not cached, so nothing outlives the reset.
        if (isReset()) {
            // An async query came in while the loader is stopped
            if (data != null) {
                onReleaseResources(data);
            }
            return;
        }

        // The new result is cached before delivery, and the old one is released only after it has
        // been swapped out.
        TrackerInfo oldData = mTrackerInfo;
        mTrackerInfo = data;

        if (isStarted()) {
            super.deliverResult(data);
        }
        if (oldData != null) {
            onReleaseResources(oldData);
        }
    }

    @Override
    protected void onStartLoading() {
        // A cached result is delivered at once, and a new load runs only when content has changed
        // or nothing is cached yet.
        if (mTrackerInfo != null) {
            deliverResult(mTrackerInfo);
        }
        if (takeContentChanged() || mTrackerInfo == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    /**
     * A result from a cancelled load is released instead of cached.
     */
    @Override public void onCanceled(TrackerInfo data) {
        super.onCanceled(data);
        onReleaseResources(data);
    }

    @Override
    protected void onReset() {
        super.onReset();
        // Stopping first cancels any load in flight before the cached result is dropped.
        onStopLoading();
        if (mTrackerInfo != null) {
            onReleaseResources(mTrackerInfo);
            mTrackerInfo = null;
        }
    }

    /**
     * Hook called for each result that is dropped; it does nothing here.
     */
    protected void onReleaseResources(TrackerInfo data) {
    }
}
