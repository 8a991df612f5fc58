/*
 * Fetches the list of video streams for one event, in the background. The constructor builds the
 * request URL once from the event. The load downloads that URL and feeds it through
 * VideoInfoXMLHandler, returning the VideoInfo the handler built. The loader callbacks cache the
 * last result in mVideoInfo, hand it back when loading restarts, and clear it on reset.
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

public class VideoInfoLoader extends AsyncTaskLoader<VideoInfo> {
    final PackageManager mPm;

    /**
     * Last delivered result; onStartLoading reuses it, and onReset drops it.
     */
    VideoInfo mVideoInfo;

    BaseActivity mContext;

    String mServiceUrl;

    public VideoInfoLoader(Context context, EventData eventData) {
        super(context);
        mPm = getContext().getPackageManager();
        // The context must be a BaseActivity, or this cast throws.
        mContext = (BaseActivity)context;
        // Built once here, so later changes to the event do not reach the request. With base B and
        // event ID 7 the URL is "B&method=videostreams&eventid=7", so the base must already
        // contain a query string.
        mServiceUrl = String.format("%s&method=videostreams&eventid=%d", eventData.getEventSettings().getBaseUrl(), eventData.getEventId());
    }

    @Override
    public VideoInfo loadInBackground() {
        // Returned as is when offline or when any step throws.
        VideoInfo videoInfo = new VideoInfo();
        try {

            if (mContext.isConnected()) {
                SAXParserFactory spf = SAXParserFactory.newInstance();
                SAXParser sp = spf.newSAXParser();
                XMLReader xr = sp.getXMLReader();

                //  Create handler to handle XML Tags
                VideoInfoXMLHandler handler = new VideoInfoXMLHandler();

                xr.setContentHandler(handler);
                Log.d("DEBUG", "Loading: " + mServiceUrl);
                URL sourceUrl = new URL(mServiceUrl);
                // A null stream, from a non-200 reply or a connection error, makes the parse fail,
                // and the catch below takes over.
                InputStream is = downloadUrl(sourceUrl);
                try {
                    xr.parse(new InputSource(is));
                } finally {
                    if (is != null) {
                        is.close();
                    }
                }
                // This is null if the reply held no "records" element, and that null is what the
                // loader returns.
                videoInfo = handler.getVideoInfo();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return videoInfo;
    }

    private InputStream downloadUrl(URL url) throws IOException {
        HttpURLConnection urlConnection = null;
        InputStream is = null;

        try {
            urlConnection = (HttpURLConnection) url.openConnection();
            // The read timeout is 10 seconds and the connect timeout is 15 seconds.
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
                // A non-200 reply closes the connection and gives null.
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
    public void deliverResult(VideoInfo data) {
        // A result that arrives after a reset is released and never cached.
        if (isReset()) {
            // An async query came in while the loader is stopped
            if (data != null) {
                onReleaseResources(data);
            }
            return;
        }

        // The new result is cached before delivery, and the previous one is released afterwards.
        VideoInfo oldData = mVideoInfo;
        mVideoInfo = data;

        if (isStarted()) {
            super.deliverResult(data);
        }
        if (oldData != null) {
            onReleaseResources(oldData);
        }
    }

    @Override
    protected void onStartLoading() {
        // Hands back the cached result at once, and reloads only when content has changed or
        // nothing is cached.
        if (mVideoInfo != null) {
            deliverResult(mVideoInfo);
        }
        if (takeContentChanged() || mVideoInfo == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    @Override public void onCanceled(VideoInfo data) {
        // A result from a cancelled load is released instead of cached.
        super.onCanceled(data);
        onReleaseResources(data);
    }

    @Override
    protected void onReset() {
        super.onReset();
        // Cancels any load in flight before the cached result is cleared.
        onStopLoading();
        if (mVideoInfo != null) {
            onReleaseResources(mVideoInfo);
            mVideoInfo = null;
        }
    }

    /**
     * Release hook for dropped results; it does nothing here.
     */
    protected void onReleaseResources(VideoInfo data) {
    }
}
