package dk.jaldedex.common.data;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.AsyncTaskLoader;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Read top news XML data from network
 * 
 */
public class TopNewsDataLoader extends
		AsyncTaskLoader<List<NewsData.NewsItem>> {
	final PackageManager mPm;

	private String mUrlString;
	private String mEncoding;
	private List<NewsData.NewsItem> mNewsItems;

	public TopNewsDataLoader(Context context, String urlString, String encoding) {
		super(context);
		this.mPm = getContext().getPackageManager();
		this.mUrlString = urlString;
		this.mEncoding = encoding;
	}

	/**
	 * Runs on a worker thread. Any network or parse failure is printed and swallowed, and the
	 * items of a fresh NewsData are returned instead.
	 */
	@Override
	public List<NewsData.NewsItem> loadInBackground() {
		NewsData newsData = new NewsData();
		InputStream stream = null;
		try {
			SAXParserFactory spfactory = SAXParserFactory.newInstance();
			SAXParser parser = spfactory.newSAXParser();
			XMLReader xmlparser = parser.getXMLReader();

			// Do not resolve external entities in downloaded XML
			try {
				// A parser that rejects these features throws. The empty catch lets parsing
				// continue with its defaults.
				xmlparser.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xmlparser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception ignored) {
			}

			NewsXMLHandler xmlhandler = new NewsXMLHandler();

			xmlparser.setContentHandler(xmlhandler);
			URL url = new java.net.URL(mUrlString);

			stream = downloadUrl(url);
			InputSource ins = new InputSource(stream);

			if (mEncoding.length() > 0) {
				ins.setEncoding(mEncoding);
			}

			xmlparser.parse(ins);
			if (xmlhandler.newsData != null)
				newsData = xmlhandler.newsData;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException ignored) {
				}
			}
		}
		return newsData.getNewsItems();
	}

	/**
	 * Returns null for any response other than 200 and for any connection error. Waits up to 15 s
	 * to connect and 10 s per read.
	 */
	private InputStream downloadUrl(URL url) throws IOException {
		InputStream is = null;
		try {
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(10000 /* milliseconds */);
			conn.setConnectTimeout(15000 /* milliseconds */);
			conn.setRequestMethod("GET");
			conn.setDoInput(true);
			conn.setUseCaches(true);
			// Starts the query
			conn.connect();
			int response = conn.getResponseCode();
			if (response == HttpURLConnection.HTTP_OK) {
				is = conn.getInputStream();
			}
		} catch (Exception ex) {
			// failures yield a null stream
		}
		return is;
	}

	/**
	 * Called when there is new data to deliver to the client. The superclass
	 * will deliver it to the registered listener (i.e. the LoaderManager), which
	 * will forward the results to the client through a call to onLoadFinished.
	 */
	@Override
	public void deliverResult(List<NewsData.NewsItem> newsItems) {
		if (isReset()) {
			// An async query came in while the loader is reset. We
			// don't need the result.
			if (newsItems != null) {
				onReleaseResources(newsItems);
			}
			return;
		}
		List<NewsData.NewsItem> oldNewsItems = this.mNewsItems;
		this.mNewsItems = newsItems;

		if (isStarted()) {
			// If the Loader is in a started state, deliver the results to the
			// client. The superclass method does this for us.
			super.deliverResult(newsItems);
		}

		// Invalidate the old data as we don't need it any more.
		if (oldNewsItems != null) {
			onReleaseResources(oldNewsItems);
		}
	}

	/**
	 * Handles a request to start the Loader.
	 */
	@Override
	protected void onStartLoading() {
		if (mNewsItems != null) {
			// If we currently have a result available, deliver it
			// immediately.
			deliverResult(mNewsItems);
		}

		if (takeContentChanged() || mNewsItems == null) {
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
		cancelLoad();
	}

	/**
	 * Handles a request to cancel a load.
	 */
	@Override
	public void onCanceled(List<NewsData.NewsItem> newsItems) {
		super.onCanceled(newsItems);

		// At this point we can release the resources associated with newsItems.
		onReleaseResources(newsItems);
	}

	/**
	 * Handles a request to completely reset the Loader.
	 */
	@Override
	protected void onReset() {
		// Stops first, so a running load is cancelled before the cached list is released and
		// cleared.
		super.onReset();

		// Ensure the loader is stopped
		onStopLoading();

		// At this point we can release the resources associated with newsItems.
		if (mNewsItems != null) {
			onReleaseResources(mNewsItems);
			mNewsItems = null;
		}
	}

	/**
	 * Helper function to take care of releasing resources associated with an
	 * actively loaded data set.
	 */
	protected void onReleaseResources(List<NewsData.NewsItem> newsItems) {
		// For a simple List<> there is nothing to do.
	}
}
