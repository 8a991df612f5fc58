package dk.jaldedex.common.data;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import dk.jaldedex.common.activities.NewsActivity;
import dk.jaldedex.common.activities.NoticeDialogFragment;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/** A custom {@link AsyncTaskLoader} implementation that loads the news items
 * of an RSS feed.
 */
public class NewsDataLoader extends AsyncTaskLoader<List<NewsData.NewsItem>> {
	
	NewsActivity mContext;
    
    private List<NewsData.NewsItem> mNewsItems;
    
    private String mUrlString;
    private String mEncoding;
    
    final PackageManager mPm;

    /**
     * context must be a NewsActivity, or the cast throws.
     */
    public NewsDataLoader(Context context, String urlString, String encoding) {
        super(context);
        mPm = getContext().getPackageManager();
        mUrlString = urlString;
        mEncoding = encoding;
        mContext = (NewsActivity) context;
    }

    @Override 
    public List<NewsData.NewsItem> loadInBackground() {
    	
    	NewsData newsData = new NewsData();
    	
		try {
	    	// When offline, no request is made and no dialog is shown; an empty list is returned.
	    	if (mContext.isConnected()) {
	    		SAXParserFactory spf = SAXParserFactory.newInstance();
	    		SAXParser sp = spf.newSAXParser();
	    		XMLReader xr = sp.getXMLReader();
	    		try {
	    			// Turns off external entity loading. A parser that rejects these features
	    			// still parses, with its defaults.
	    			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    		} catch (Exception e) {
	    			// feature not supported by this parser
	    		}
	    		NewsXMLHandler newsXMLHandler = new NewsXMLHandler();
	    		xr.setContentHandler(newsXMLHandler);
	    		
	    		// Load the news feed
        		URL url = new URL(mUrlString);
        		Log.d("DEBUG", "DownLoading: " + url.toString());
        		// downloadUrl returns null for a non-200 response or a connection error, so this
        		// source can carry no stream.
        		InputStream in = downloadUrl(url);
        		InputSource inputSource = new InputSource(in);
        		// An empty encoding lets the parser work out the charset itself. mEncoding must
        		// not be null.
        		if (mEncoding.length() > 0) {
        			inputSource.setEncoding(mEncoding);
        		}
        		try {
        			xr.parse(inputSource);
        		} finally {
        			if (in != null) {
        				in.close();
        			}
        		}
        		
        		if (newsXMLHandler.getNewsData() != null) {
        			newsData = newsXMLHandler.getNewsData();
        		}
	    	}
		} catch (final Exception e) {
			e.printStackTrace();
			NoticeDialogFragment.showDialog(mContext.getSupportFragmentManager(), NoticeDialogFragment.NEWS_DIALOG_PARSER_ERROR);
		}
    	
        // Never null: an empty list on offline, failure or an empty feed.
        return newsData.getNewsItems();
    }
     
    private InputStream downloadUrl(URL url) throws IOException {
		InputStream stream = null;
		try {
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(10000);// milliseconds
			conn.setConnectTimeout(15000);// milliseconds
			conn.setRequestMethod("GET");
			// Every feed request sends this fixed User-agent header.
			conn.setRequestProperty("User-agent", "mozilla");
			conn.setDoInput(true);
			conn.setUseCaches(true);
			conn.connect(); // makes the request
			int response = conn.getResponseCode();
			Log.d("DEBUG", "The response is: " + response);
			if (response == 200) {
				stream = conn.getInputStream();
			}
		} catch (Exception e) {
			// ignore
		}
		return stream;
	}

    /**
     * Called when there is new data to deliver to the client.  The
     * super class will take care of delivering it; the implementation
     * here just adds a little more logic.
     */
    @Override 
    public void deliverResult(List<NewsData.NewsItem> newsItems) {
        if (isReset()) {
            // An async query came in while the loader is stopped.  We
            // don't need the result.
            if (newsItems != null) {
                onReleaseResources(newsItems);
            }
            return;
        }
        List<NewsData.NewsItem> oldNewsItems = mNewsItems;
        mNewsItems = newsItems;
 
        if (isStarted()) {
            // If the Loader is currently started, we can immediately
            // deliver its results.
            super.deliverResult(newsItems);
        }
 
        // At this point we can release the resources associated with
        // 'oldNewsItems' if needed; now that the new result is delivered we
        // know that it is no longer in use.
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
 
        // If the data has changed since the last time it was loaded
        // or is not currently available, start a load.
        if (takeContentChanged() || mNewsItems == null) {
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
    @Override public void onCanceled(List<NewsData.NewsItem> apps) {
        super.onCanceled(apps);
 
        // At this point we can release the resources associated with 'apps'
        // if needed.
        onReleaseResources(apps);
    }
 
    /**
     * Handles a request to completely reset the Loader.
     */
    @Override protected void onReset() {
        super.onReset();
 
        // Ensure the loader is stopped
        onStopLoading();
 
        // At this point we can release the resources associated with
        // 'mNewsItems' if needed.
        if (mNewsItems != null) {
            onReleaseResources(mNewsItems);
            mNewsItems = null;
        }
    }
 
    /**
     * Helper function to take care of releasing resources associated
     * with an actively loaded data set.
     */
    protected void onReleaseResources(List<NewsData.NewsItem> apps) {
    }
}
