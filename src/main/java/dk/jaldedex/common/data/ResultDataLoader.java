package dk.jaldedex.common.data;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import dk.jaldedex.common.activities.NoticeDialogFragment;
import dk.jaldedex.common.activities.ResultActivity;
import dk.jaldedex.common.activities.ResultFragment;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Loader that downloads the result XML from mServiceUrl and parses it into ResultData for a
 * ResultActivity.
 */
public class ResultDataLoader
        extends AsyncTaskLoader<ResultData> {

    ResultData mResults;
    int mResultType;
    int mErrorCount = 0;
    final PackageManager mPm;
    ResultActivity mContext;
    String mServiceUrl;
    EventData mEvent;

    public ResultDataLoader(Context context, int resultType, String serviceUrl, EventData event) {
        super(context);
        mPm = getContext().getPackageManager();
        // The context must be a ResultActivity, otherwise this cast throws ClassCastException.
        mContext = (ResultActivity) context;
        mResultType = resultType;
        mServiceUrl = serviceUrl;
        mEvent = event;
    }

    public void setServiceUrl(String serviceUrl) {
        mServiceUrl = serviceUrl;
    }

    @Override
    public ResultData loadInBackground() {
        // Runs on a background thread: downloads and parses the result XML.
        ResultData data = new ResultData(mEvent, false, true);
        try {
            // When offline or the URL is empty, the empty ResultData is returned and the error
            // count is left unchanged.
            if (mContext.isConnected() && mServiceUrl.length() > 0) {
                SAXParserFactory spf = SAXParserFactory.newInstance();
                SAXParser sp = spf.newSAXParser();
                XMLReader xr = sp.getXMLReader();
                ResultDataXMLHandler xh = new ResultDataXMLHandler(mEvent);
                xr.setContentHandler(xh);
                Log.d("DEBUG", "Loading: " + mServiceUrl);
                URL url = new URL(mServiceUrl);
                // downloadUrl returns null for a non-200 response or a connection error, so that
                // case ends up in the catch below.
                InputStream in = downloadUrl(url);
                try {
                    xr.parse(new InputSource(in));
                } finally {
                    if (in != null) {
                        in.close();
                    }
                }

                data.setResults(xh.getResultData(mResultType == ResultFragment.RESULT_FRAGMENT_TYPE_FAVORITES));
                // A success resets the counter, so only consecutive failures lead to the dialog.
                mErrorCount = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            mErrorCount++;
            // Notify the user after three consecutive failures
            if (mErrorCount == 3) {
                // Uses == rather than >=, so the dialog appears once per failure streak and not on
                // every later failure.
                NoticeDialogFragment.showDialog(mContext.getSupportFragmentManager(), NoticeDialogFragment.RESULT_DIALOG_SOAP_ERROR);
            }
        }

        return data;
    }

    private InputStream downloadUrl(URL url) throws IOException {
        try {
            InputStream contentStream = null;
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) url.openConnection();
                // Reads may stall for at most 10 s, and connecting may take at most 15 s.
                conn.setReadTimeout(10000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                conn.setUseCaches(true);
                conn.connect();
                int response = conn.getResponseCode();
                if (response == 200) {
                    // Retrieve the response body as an InputStream.
                    contentStream = conn.getInputStream();
                } else {
                    conn.disconnect();
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (conn != null) {
                    conn.disconnect();
                }
            }
            // Null unless the server answered 200.
            return contentStream;
        } catch (Throwable ex) {
            throw ex;
        }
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

        // takeContentChanged also clears the changed flag, so one change triggers exactly one
        // reload.
        if (takeContentChanged() || mResults == null) {
            // If the data has changed since the last time it was loaded
            // or is not currently available, start a load.
            forceLoad();
        }
    }

    /**
     * Handles a request to stop the Loader.
     */
    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        super.onStopLoading();
        // Cancels any running load, and onCanceled then releases that load's result.
        cancelLoad();
    }

    /**
     * Handles a request to cancel a load.
     */
    @Override
    public void onCanceled(ResultData oldResults) {
        super.onCanceled(oldResults);
        onReleaseResources(oldResults);
    }

    /**
     * Handles a request to completely reset the Loader.
     */
    @Override
    protected void onReset() {
        super.onReset();
        // make sure loader is stopped.
        onStopLoading();
        // Release the resources associated with Results.
        if (mResults != null) {
            onReleaseResources(mResults);
            // Clearing the cache makes the next onStartLoading force a fresh download.
            mResults = null;
        }

    }

    /**
     * Helper function to take care of releasing resources associated
     * with an actively loaded data set.
     */
    protected void onReleaseResources(ResultData oldResults) {
        // Nothing to release for this data set.
    }

}
