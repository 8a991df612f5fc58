package dk.jaldedex.common.data;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;
import android.widget.Toast;

import dk.jaldedex.common.activities.BaseActivity;
import dk.jaldedex.lib.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Loader that builds a participant search URL from the key and event, then fetches and parses the
 * XML result list on a worker thread. While loading it shows either a progress dialog or the
 * title-bar spinner.
 */
public class SearchParticipantDataLoader extends
		AsyncTaskLoader<List<Runner>> implements DialogInterface.OnCancelListener {
	BaseActivity mContext;
	final PackageManager mPm;
	EventData mEvent;
	List<Runner> mResults;
	String mServiceUrl;
	String mSearchKey;
	ProgressDialog mDialog;
	Boolean mEnableProgressDialog;

	Toast mToast = null;

	public SearchParticipantDataLoader(BaseActivity context,
			String searchKey, EventData event, Boolean enableProgressDialog) {
		super(context);
		mContext = context;
		mEvent = event;
		mEnableProgressDialog = enableProgressDialog;

		mPm = getContext().getPackageManager();

		// Digits only means a bib search and anything else means a name/club search. An empty key
		// after trimming also matches the pattern, so it is sent as an empty bib search.
		String searchString = searchKey.trim();
		try {

			// We assume that searches with only numbers is a bib number
			// search
			if (searchString.matches("^[0-9]*$")) {
				String query = URLEncoder.encode(searchString, "UTF-8");
				mServiceUrl = String
						.format("%s&eventid=%d&method=search&records=%d&search_bib=%s",
								mEvent.getEventSettings().getBaseUrl(),
								mEvent.getEventId(), mEvent.getEventSettings()
										.getMaxSearchResultsCount(), query);

				// Fulltext search
			} else {

				String query = "";

				// Post-event search
				if (mEvent.isLive("") == false) {
					if (mEvent.getEventSettings().isEnableWCSearch()) {
						// The wildcard setting chooses between matching on both sides and matching
						// a prefix only. The "%%" is passed as a format argument after URL
						// encoding, not in the pattern, so String.format keeps it. For example
						// "ab" becomes "%%ab%%" and then "%25%25ab%25%25".
						query = "%%" + searchString + "%%";
					} else {
						query = searchString + "%%";
					}
					String encodedQuery = URLEncoder.encode(query, "UTF-8");
					mServiceUrl = String
							.format("%s&eventid=%d&method=search&records=%d&search_bibnameclub=%s",
									mEvent.getEventSettings().getBaseUrl(),
									mEvent.getEventId(), mEvent
											.getEventSettings()
											.getMaxSearchResultsCount(),
									encodedQuery);

					// Live search
				} else {
					// Live events use their own wildcard setting, separate from the post-event
					// one.
					if (mEvent.getEventSettings().isEnableLiveWCSearch()) {
						query = "%%" + searchString + "%%";
					} else {
						query = searchString + "%%";
					}
					String encodedQuery = URLEncoder.encode(query, "UTF-8");
					mServiceUrl = String
							.format("%s&eventid=%d&method=search&records=%d&search_bibnameclub=%s",
									mEvent.getEventSettings().getBaseUrl(),
									mEvent.getEventId(), mEvent
											.getEventSettings()
											.getMaxSearchResultsCount(),
									encodedQuery);
				}
			}
		} catch (Exception ex) {
			// If encoding fails, mServiceUrl stays null, and the later load fails inside its own
			// try block.
			ex.printStackTrace();
		}
	}

	/**
	 * Network, HTTP or parse failures are all caught here. In that case resultData is returned
	 * without setResults ever being called.
	 */
	public List<Runner> loadInBackground() {
		ResultData resultData = new ResultData(mEvent, false, false);

		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			
			ResultDataXMLHandler xmlHandler = new ResultDataXMLHandler(mEvent);
			xr.setContentHandler(xmlHandler);

			Log.d("DEBUG", "Loading: " + mServiceUrl);
			URL sourceUrl = new URL(mServiceUrl);
			// downloadUrl gives null on a non-200 response or a swallowed Exception, so parsing
			// fails and ends in the catch below.
			InputStream inputStream = downloadUrl(sourceUrl);
			try {
				xr.parse(new InputSource(inputStream));
			} finally {
				if (inputStream != null) {
					inputStream.close();
				}
			}
			resultData.setResults(xmlHandler.getResultData(false));

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return resultData.getResults();
	}

	/**
	 * Returns the body stream only for HTTP 200, otherwise null. Exceptions are dropped and other
	 * Throwables rethrown. Timeouts are 20 s to connect and 15 s to read.
	 */
	private InputStream downloadUrl(URL url) throws IOException {
		InputStream inputStream = null;

		try {
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(15000);
			conn.setConnectTimeout(20000);
			conn.setRequestMethod("GET");
			conn.setDoInput(true);
			conn.setUseCaches(true);
			// Starts the query
			conn.connect();
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				inputStream = conn.getInputStream();
			}
		} catch (Exception ex) {
		} catch (Throwable ex) {
			throw ex;
		}

		return inputStream;
	}

	/**
	 * Called when there is new data to deliver to the client. The super class
	 * will take care of delivering it; the implementation here just adds a
	 * little more logic.
	 */
	@Override
	public void deliverResult(List<Runner> result) {

		if (isReset()) {
			// An async query came in while the loader is stopped. We
			// don't need the result.
			if (result != null) {
				onReleaseResources(result);
			}
			return;
		}
		// The previous list is kept until the new one has been handed on, and only then released.
		List<Runner> oldResults = mResults;
		mResults = result;

		if (isStarted()) {
			// If the Loader is currently started, we can immediately
			// deliver its results.
			super.deliverResult(result);

			// Show message if return is empty
			if (mResults != null && mResults.size() == 0) {
				// Shown only for an empty list, not for null. It is kept in a field so onReset can
				// cancel it.
				mToast = Toast
						.makeText(mContext.getApplicationContext(),
								R.string.results_search_no_results_message,
								Toast.LENGTH_LONG);
				mToast.show();
			}
		}

		// At this point we can release the resources associated with
		// the old results if needed; now that the new result is delivered we
		// know that it is no longer in use.
		if (oldResults != null) {
			onReleaseResources(oldResults);
		}

		// Indicators are cleared on every delivery, whether the loader is started or not.
		if (mDialog != null) {
			mDialog.dismiss();
		}

		mContext.setProgressBarIndeterminateVisibility(false);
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

		// Indicators appear only when a load actually starts. A cached result is delivered without
		// one.
		if (takeContentChanged() || mResults == null) {
			// If the data has changed since the last time it was loaded
			// or is not currently available, start a load.
			forceLoad();
			// Must be non-null, since it is unboxed here.
			if (mEnableProgressDialog) {
				mDialog = ProgressDialog.show(
						mContext,
						"",
						mContext.getResources().getString(
								R.string.results_searching_message, true));
				mDialog.setCancelable(true);
				mDialog.setOnCancelListener(this);
			} else {
				mContext.setProgressBarIndeterminateVisibility(true);
			}
		}
	}

	/**
	 * Handles a request to stop the Loader.
	 */
	@Override
	protected void onStopLoading() {
		// Attempt to cancel the current load task if possible.
		cancelLoad();
		if (mDialog != null) {
			mDialog.dismiss();
		}

		mContext.setProgressBarIndeterminateVisibility(false);
	}

	/**
	 * Handles a request to cancel a load.
	 */
	@Override
	public void onCanceled(List<Runner> result) {
		super.onCanceled(result);

		// At this point we can release the resources associated with the
		// results if needed.
		onReleaseResources(result);
	}

	/**
	 * Handles a request to completely reset the Loader.
	 */
	@Override
	protected void onReset() {
		super.onReset();

		// Ensure the loader is stopped
		onStopLoading();

		// Cancel toast
		if (mToast != null) {
			mToast.cancel();
		}

		// At this point we can release the resources associated with the
		// results if needed.
		if (mResults != null) {
			onReleaseResources(mResults);
			mResults = null;
		}
	}

	/**
	 * Helper function to take care of releasing resources associated with an
	 * actively loaded data set.
	 */
	protected void onReleaseResources(List<Runner> apps) {
		// For a simple List<> there is nothing to do. For something
		// like a Cursor, we would close it here.
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancelling the dialog resets the loader, which stops the load, hides the indicators and
		// drops the cached results.
		onReset();
		dialog.dismiss();
	}

}
