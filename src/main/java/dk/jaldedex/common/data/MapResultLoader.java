/*
 * Loads race results for the map on a background thread and caches the last result for redelivery.
 * loadInBackground works only when the hosting activity reports a connection and the event has a
 * base URL. With a runner it fetches that runner's result; otherwise it fetches the stored
 * favorites and the leading man and woman, depending on bits in the selection mask, parsing each
 * XML response with a SAX handler into one ResultData. Failures return null and are counted, and
 * the third consecutive failure shows an error dialog. The lifecycle overrides deliver a cached
 * result on start, cancel on stop and drop the cache on reset.
 */
package dk.jaldedex.common.data;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import dk.jaldedex.common.activities.BaseActivity;
import dk.jaldedex.common.activities.NoticeDialogFragment;
import dk.jaldedex.common.helpers.FileUtils;
import dk.jaldedex.lib.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class MapResultLoader extends AsyncTaskLoader<ResultData>
{
    /**
     * Bit mask of what to load when no runner is given; it is tested against the favorite and
     * front-group bits.
     */
    long                mSelection = MapData.ANNOTATION_TYPE_FAVORITE;
    /**
     * Consecutive failed loads; set back to 0 after a successful online load, and left unchanged
     * when offline or when the base URL is empty.
     */
    int                 mErrorCount;
    EventData           mEvent;
    Runner              mRunner;
    boolean             mReplayMode = false;
    /**
     * The constructor casts the passed context, so the loader must be created with a BaseActivity;
     * it serves the connection check, the favorites file read and the error dialog.
     */
    BaseActivity        mContext;
    final PackageManager mPm;
    /**
     * Last delivered result, kept so onStartLoading can hand it back at once.
     */
    ResultData          mResults;

    public MapResultLoader(Context context, EventData event, Runner runner, long selection, boolean replayMode) {
        super(context);
        mErrorCount = 0;
        mPm = getContext().getPackageManager();
        mContext = (BaseActivity)context;
        mEvent = event;
        mRunner = runner;
        mSelection = selection;
        mReplayMode = replayMode;
    }

    public void setSelection(long value) {
        mSelection = value;
    }

    @Override
    public ResultData loadInBackground() {
        // When offline or without a base URL the method returns this empty ResultData rather than
        // null.
        ResultData results = new ResultData(mEvent, mReplayMode, false);
        try {
            if(mContext.isConnected() && mEvent.getEventSettings().getBaseUrl().length() > 0) {
                SAXParserFactory spf = SAXParserFactory.newInstance();
                SAXParser sp = spf.newSAXParser();
                XMLReader xr = sp.getXMLReader();

                ResultDataXMLHandler resultDataXMLHandler = new ResultDataXMLHandler(mEvent);
                xr.setContentHandler(resultDataXMLHandler);

                // A given runner takes precedence, and the selection mask is then ignored.
                if (mRunner != null) {
                    String strURL = String.format("%s&eventid=%d&method=resultsinfo&search_entryid=%s", mEvent.getEventSettings().getBaseUrl(), mEvent.getEventId(), mRunner.getIdentityId(false));

                    URL url = new URL(strURL);
                    InputStream in = downloadUrl(url);
                    try {
                        xr.parse(new InputSource(in));
                    } finally {
                        if (in != null) {
                            in.close();
                        }
                    }
                    List<Runner> runner = resultDataXMLHandler.getResultData(false);
                    results.setResults(runner);
                }
                else {
                    // Favorites
                    if ((mSelection & MapData.ANNOTATION_TYPE_FAVORITE) > 0) {
                        // The favorites file text is passed unchanged as search_entryid, so its
                        // content decides which entries are requested; an empty file skips this
                        // request.
                        String strFavorites = FileUtils.readTextFile(mContext, mEvent.getFavoritesFileName());
                        if (strFavorites.length() > 0) {
                            String strURL = String.format("%s&eventid=%d&method=resultsinfo&search_entryid=%s", mEvent.getEventSettings().getBaseUrl(), mEvent.getEventId(), strFavorites);
                            Log.d("DEBUG", "Loading: " + strURL);
                            URL url = new URL(strURL);
                            InputStream in = downloadUrl(url);
                            try {
                                xr.parse(new InputSource(in));
                            } finally {
                                if (in != null) {
                                    in.close();
                                }
                            }
                            List<Runner> runner = resultDataXMLHandler.getResultData(true);
                            results.setResults(runner);
                        }
                    }

                    // Front runners
                    if ((mSelection & MapData.ANNOTATION_TYPE_FRONTGROUP) > 0) {

                        // %% in the format string produces a literal percent sign in the URL.
                        String strURL = String.format("%s&eventid=%d&method=resultsinfo&search_entryid=leaders&leaders=1:1%%7cS_M*1%%7cS_W", mEvent.getEventSettings().getBaseUrl(), mEvent.getEventId());

                        Log.d("DEBUG", "Loading: " + strURL);

                        URL url = new URL(strURL);
                        // A fresh handler is installed before this parse, so getResultData below
                        // reads only what this response produced and not the favorites parse.
                        resultDataXMLHandler = new ResultDataXMLHandler(mEvent);
                        xr.setContentHandler(resultDataXMLHandler);
                        InputStream in = downloadUrl(url);
                        try {
                            xr.parse(new InputSource(in));
                        } finally {
                            if (in != null) {
                                in.close();
                            }
                        }
                        List<Runner> runner = resultDataXMLHandler.getResultData(false);

                        // Only the first runner with gender code "M" and the first with "W" are
                        // used. Each is relabelled with the front number and label resources, gets
                        // an empty last name and is marked as a front runner.
                        Runner mensFront = null;
                        Runner womensFront = null;
                        if (runner != null) {
                            for (Runner sportsman : runner) {
                                if (mensFront == null && sportsman.getGenderCode().equals("M")) {
                                    sportsman.setRaceNo(App.getStringRessource(R.string.tracker_mens_front_no));
                                    sportsman.setFirstName(App.getStringRessource(R.string.tracker_mens_front_label));
                                    sportsman.setLastName("");
                                    sportsman.setFrontRunner(true);

                                    mensFront = sportsman;
                                    // Inserted ahead of any favorites. If the woman was found
                                    // first she sits at 0 and this insert pushes her to 1, so the
                                    // man always ends up before the woman.
                                    results.addResult(0, sportsman);
                                }
                                else if (womensFront == null && sportsman.getGenderCode().equals("W")) {
                                    sportsman.setRaceNo(App.getStringRessource(R.string.tracker_womens_front_no));
                                    sportsman.setFirstName(App.getStringRessource(R.string.tracker_womens_front_label));
                                    sportsman.setLastName("");
                                    sportsman.setFrontRunner(true);
                                    womensFront = sportsman;

                                    // Goes right after the man when he is already in place,
                                    // otherwise at index 0.
                                    results.addResult(mensFront != null ? 1 : 0, sportsman);
                                }
                            }
                        }
                    }
                }

                mErrorCount = 0;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // The dialog fires only when the count reaches exactly 3, so further failures without
            // a success in between do not show it again.
            mErrorCount++;

            if (mErrorCount == 3) {
                NoticeDialogFragment.showDialog(mContext.getSupportFragmentManager(), NoticeDialogFragment.RESULT_DIALOG_SOAP_ERROR);
            }
            // Null instead of partial results: favorites already added are discarded when the
            // front-runner request fails.
            return null;
        }
        return results;
    }

    /**
     * Opens a GET connection with a 15 s connect timeout and a 10 s read timeout. It returns the
     * body stream only for HTTP 200, and null for any other status or any exception, which is
     * printed instead of thrown.
     */
    private InputStream downloadUrl(URL url) throws IOException {
        InputStream stream = null;
        try {
            HttpURLConnection conn = ( HttpURLConnection )url.openConnection();
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.setUseCaches(true);
            conn.connect();
            int response = conn.getResponseCode();
            if(response == HttpURLConnection.HTTP_OK) {
                stream = conn.getInputStream();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return stream;
    }

    /**
     * Called when there is new data to deliver to the client.  The
     * super class will take care of delivering it
     * (or dropping it) to the associated observer.
     */
    @Override
    public void deliverResult(ResultData data) {
        if (isReset()) {
            // An async query came in while the loader is stopped.  We
            // don't need the result.
            if (data != null) {
                onReleaseResources(data);
            }
            return;
        }
        // The previous result is released only after the new one is stored and delivered.
        ResultData oldResults = mResults;
        mResults = data;

        if (isStarted()) {
            /**
             * If the Loader is in a started state, have the superclass deliver the
             * results to the client.
             */
            super.deliverResult(data);
        }

        /**
         * Invalidate the old data as we don't need it any more.
         */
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
            /**
             * If we currently have a result available, deliver it
             * immediately.
             */
            deliverResult(mResults);
        }

        // takeContentChanged also clears the changed flag, so a load is forced once per content
        // change or whenever nothing is cached.
        if (takeContentChanged() || mResults == null) {
            /**
             * If the data has changed since the last time it was loaded
             * or is not currently available, start a load.
             */
            forceLoad();
        }
    }

    /**
     * Handles a request to stop the Loader.
     */
    @Override
    protected void onStopLoading() {
        /** Attempt to cancel the current load task if possible */
        cancelLoad();
    }

    /**
     * Handles a request to cancel a load.
     */
    @Override
    public void onCanceled(ResultData results) {
        super.onCanceled(results);
        onReleaseResources(results);
    }

    /**
     * Handles a request to completely reset the Loader.
     */
    @Override
    protected void onReset() {
        super.onReset();
        /**
         * Ensure the loader is stopped.
         */
        onStopLoading();
        /**
         * At this point we can release the resources associated with 'results'.
         */
        if (mResults != null) {
            onReleaseResources(mResults);
            mResults = null;
        }
    }

    /**
     * Releases the resources associated with the given data.
     */
    protected void onReleaseResources(ResultData results) {
        // Nothing to do
    }
}
