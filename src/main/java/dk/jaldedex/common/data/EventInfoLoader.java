/*
 * Loads EventInfo in a support-library AsyncTaskLoader: loadInBackground downloads the XML at
 * mServiceUrl, parses it with a SAX handler, and in test mode puts three demo events in front. The
 * last delivered result is cached in mEventInfo and delivered again on start, and a new load is
 * forced only when nothing is cached or the content changed. Failed loads raise mErrorCount and a
 * successful parse resets it. The context must be a BaseActivity, since it is cast to one and used
 * for the connectivity check and the notice dialog.
 */
package dk.jaldedex.common.data;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import dk.jaldedex.common.activities.BaseActivity;
import dk.jaldedex.common.activities.NoticeDialogFragment;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Event Infomation loaders
 * <p/>
 * Download Event Information data from web service
 */
public class EventInfoLoader extends AsyncTaskLoader<EventInfo> {

  EventInfo mEventInfo;

  String mServiceUrl;

  boolean mTestMode = false;
  /**
   * Counts consecutive failed loads; the notice is shown only when it reaches exactly 3.
   */
  int mErrorCount = 0;

  final PackageManager mPm;


  int mResultType;

  BaseActivity mContext;

  /**
   * Constructor taking the context and setting the event url
   */
  public EventInfoLoader(Context context, String url) {
    super(context);

    mPm = getContext().getPackageManager();
    mContext = (BaseActivity) context;
    mServiceUrl = url;
  }

  /**
   * Constructor taking the context, event url and test mode option
   */
  public EventInfoLoader(Context context, String url, boolean testMode) {
    super(context);

    mPm = getContext().getPackageManager();
    mContext = (BaseActivity) context;
    mServiceUrl = url;
    mTestMode = testMode;
  }

  public void setServiceUrl(String serviceUrl) {
    mServiceUrl = serviceUrl;
  }


  /**
   * Each demo event is inserted at index 0, so the list ends up starting 9999996, 9999998,
   * 9999999, followed by the downloaded events. All are dated at load time.
   */
  private void insertTestModeEvents(EventInfo eventinfo) {
    if (mTestMode) {
      final EventData event1 = new EventData(eventinfo.getEventSettings());
      event1.setEventId("9999999");
      event1.setTitle("USS Demo Event (9999999)");
      event1.setSport("4");
      event1.setDate(new Date());
      event1.setNation("DEN");
      event1.setNationName("Denmark");
      event1.setLocation("København");
      eventinfo.getEvents().add(0, event1);

      final EventData event2 = new EventData(eventinfo.getEventSettings());
      event2.setEventId("9999998");
      event2.setTitle("USS Demo Event (9999998)");
      event2.setSport("1");
      event2.setDate(new Date());
      event2.setNation("DEN");
      event2.setNationName("Denmark");
      event2.setLocation("København");
      eventinfo.getEvents().add(0, event2);

      final EventData event3 = new EventData(eventinfo.getEventSettings());
      event3.setEventId("9999996");
      event3.setTitle("USS Demo Event (9999996)");
      event3.setSport("1");
      event3.setDate(new Date());
      event3.setNation("DEN");
      event3.setNationName("Denmark");
      event3.setLocation("København");
      eventinfo.getEvents().add(0, event3);
    }
  }

  @Override
  public EventInfo loadInBackground() {
    // This empty EventInfo is what gets returned when there is no connection, or when the download
    // or the parse throws before the handler's result is taken.
    EventInfo info = new EventInfo();

    try {
      if (mContext.isConnected()) {
        SAXParserFactory sp = SAXParserFactory.newInstance();
        SAXParser saxpar = sp.newSAXParser();
        XMLReader xmlReader = saxpar.getXMLReader();
        // Never resolve external entities from downloaded documents
        xmlReader.setEntityResolver(new EntityResolver() {
          public InputSource resolveEntity(String publicId, String systemId) {
            return new InputSource(new StringReader(""));
          }
        });
        EventInfoXMLHandler handler = new EventInfoXMLHandler();
        xmlReader.setContentHandler(handler);

        Log.d("DEBUG", "Loading: " + mServiceUrl);

        URL url = new URL(mServiceUrl);
        // downloadUrl returns null instead of throwing on a non-200 status; the finally block
        // closes the stream only when one was opened.
        InputStream stream = downloadUrl(url);
        try {
          xmlReader.parse(new InputSource(stream));
        } finally {
          if (stream != null) {
            stream.close();
          }
        }

        info = handler.getEventData();

        insertTestModeEvents(info);

        // A successful load resets the failure streak, so the notice can appear again after three
        // more failures.
        mErrorCount = 0;
      }
    } catch (Exception e) {
      e.printStackTrace();
      mErrorCount += 1;

      // Equality rather than a threshold means a fourth or later consecutive failure does not show
      // the notice again.
      if (mErrorCount == 3) {
        NoticeDialogFragment.showDialog(mContext.getSupportFragmentManager(),
            12);
      }
    }

    return (info != null) ? info : null;
  }

  /**
   * Opens a GET request with a 15 s connect timeout and a 10 s read timeout and returns the body
   * stream only for HTTP 200. Errors are printed and swallowed, so callers must expect null.
   */
  private InputStream downloadUrl(URL url) throws IOException {

    InputStream stream = null;
    try {
      HttpURLConnection connection = (HttpURLConnection) url.openConnection();
      connection.setReadTimeout(10000 /* milliseconds */);
      connection.setConnectTimeout(15000 /* milliseconds */);
      connection.setRequestMethod("GET");
      connection.setDoInput(true);
      connection.setUseCaches(true);

      // Start the query
      connection.connect();
      int response = connection.getResponseCode();

      if (response == 200) {
        stream = connection.getInputStream();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return stream;
  }

  /**
   * Called when there is new data to deliver to the client.
   */
  @Override
  public void deliverResult(EventInfo eventInfo) {

    // After a reset the result is not delivered, only released.
    if (isReset()) {
      if (eventInfo != null) {
        onReleaseResources(eventInfo);
      }
      return;
    }

    // The previous result is swapped out before delivery and released only afterwards, so the
    // client never holds a released object.
    final EventInfo oldEventInfo = mEventInfo;
    mEventInfo = eventInfo;

    if (isStarted()) {
      super.deliverResult(eventInfo);
    }

    if (oldEventInfo != null) {
      onReleaseResources(oldEventInfo);
    }
  }

  @Override
  protected void onStartLoading() {

    // A cached result is delivered at once, and a background load starts only when nothing is
    // cached or a content change was flagged.
    if (mEventInfo != null) {
      deliverResult(mEventInfo);
    }

    if (takeContentChanged() || mEventInfo == null) {
      forceLoad();
    }
  }

  @Override
  protected void onStopLoading() {

    // Attempt to cancel the current load task if possible.
    cancelLoad();
  }

  @Override
  public void onCanceled(EventInfo eventInfo) {
    super.onCanceled(eventInfo);

    onReleaseResources(eventInfo);
  }

  @Override
  protected void onReset() {
    super.onReset();

    // Ensure the loader is stopped
    onStopLoading();

    if (mEventInfo != null) {
      onReleaseResources(mEventInfo);
      mEventInfo = null;
    }
  }

  /**
   * Hook for freeing a result; nothing needs releasing here.
   */
  protected void onReleaseResources(EventInfo apps) {
  }
}
