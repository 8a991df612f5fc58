/*
 * Shows social-media feeds in tabs, one tab per group from a parsed XML config, falling back to a
 * raw resource when no config file is found. Each group whose first row names a single service
 * starts a loader whose id is that service's stream type. onLoadFinished merges each result into
 * one shared mixed stream, sorted newest first, replacing the older records of that service.
 * Flickr results need an extra lookup per record, done with AsyncTasks, and redraws wait for those
 * lookups. The pager adapter gives the shared stream to each fragment and refreshes existing
 * fragments through getItemPosition when notifyDataSetChanged is called.
 */
package dk.jaldedex.common.activities;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import com.astuetz.PagerSlidingTabStrip;

import dk.jaldedex.common.data.ConfigData;
import dk.jaldedex.common.data.ContentGroup;
import dk.jaldedex.common.data.ContentLanguage;
import dk.jaldedex.common.data.ContentRow;
import dk.jaldedex.common.data.ContentSection;
import dk.jaldedex.common.data.ContentXMLHandler;
import dk.jaldedex.common.data.SocialDataLoader;
import dk.jaldedex.common.data.SocialRecord;
import dk.jaldedex.common.data.SocialStream;
import dk.jaldedex.common.helpers.BLUtils;
import dk.jaldedex.common.helpers.ClassUtils;
import dk.jaldedex.lib.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class SocialActivity extends BaseDrawerActivity implements LoaderManager.LoaderCallbacks<SocialStream> {

    private ViewPager mViewPager;
    private TabPagerAdapter mTabPagerAdapter;

    /**
     * Language-specific content from the config; each group's first section's first row names the
     * service for that tab.
     */
    private ContentLanguage mConfig;

    /**
     * Merged stream shown by every tab; onLoadFinished replaces it with a new object instead of
     * changing it.
     */
    private SocialStream mStreamData;

    /**
     * Count of finished Flickr lookups in the current batch and the batch size, used by
     * photoSetInfoLoaded to decide when to redraw.
     */
    private int mPhotoSetInfoProgress = 0;
    private int mPhotoSetInfoCount = 0;

    // Stream types: 0 facebook, 1 twitter, 2 instagram, 3 youtube, 4 flickr, 6 all/mixed
    private int mInitialStreamType = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_tab_pager);
        setDefaultTitle(R.string.social_title);

        try {

            // Get the XMLReader of the SAXParser we created
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            // Turns off resolving of external general and parameter entities while the config is
            // parsed.
            xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

            // Create a new ContentHandler and apply it to the XML-Reader
            ContentXMLHandler contentXMLHandler = new ContentXMLHandler();
            xr.setContentHandler(contentXMLHandler);

            // Parse the xml-data from the config file
            String configFileName = getIntent().getStringExtra("social.xml");
            // The config name is read from an intent extra whose key is also "social.xml"; without
            // it the default name is used, and the photo config also changes the title.
            if (configFileName == null) {
                configFileName = "social.xml";
            } else if (configFileName.equals("photo.xml")) {
                setTitle(R.string.photos_title);
            }
            InputSource is = null;
            // A config file from ConfigData takes priority; otherwise the bundled raw resource
            // matching the config name is parsed.
            BufferedInputStream configFile = ConfigData.getConfigFile(this, configFileName);
            if (configFile != null) {
                is = new InputSource(configFile);
            } else if (configFileName.equals("photo.xml")) {
                is = new InputSource(getResources().openRawResource(R.raw.photo_data));
            } else {
                is = new InputSource(getResources().openRawResource(R.raw.social_data));
            }
            try {
                xr.parse(is);
            } finally {
                // The stream is closed even when parsing throws; the outer catch then handles the
                // exception.
                is.getByteStream().close();
            }

            // Get language data specific for this App session
            mConfig = ContentXMLHandler.getContentData().getLanguage(getString(R.string.app_language));

        } catch (Exception e) {
            // Any failure here leaves mConfig null, which the check below handles by closing the
            // activity.
            System.out.println(e);
        }

        // A parse failure or a missing language leaves no groups to show.
        if (mConfig == null) {
            // Returning right away keeps the code below, which all reads mConfig, from running.
            finish();
            return;
        }

        mTabPagerAdapter = new TabPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mTabPagerAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Each tab switch is logged with the screen title and the group name of the new
                // tab.
                logElement("social_toggle_group", getScreenTitle(), mTabPagerAdapter.getPageTitle(position).toString());
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
        });

        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        tabs.setViewPager(mViewPager);
        tabs.setTextSize(BLUtils.px(13));
        tabs.setIndicatorColorResource(R.color.colorPrimary);

        int startPage = getIntent().getIntExtra("start_page", 0);
        mViewPager.setCurrentItem(startPage);
        // The pager already shows page 0, so selecting it again fires no onPageSelected; the first
        // page is logged here by hand.
        if (startPage == 0) {
            logElement("social_toggle_group", getScreenTitle(), mTabPagerAdapter.getPageTitle(startPage).toString());
        }

        // The no-network notice appears only on first creation, not when the activity is recreated
        // with saved state.
        if (!isConnected() && (savedInstanceState == null)) {
            showNoticeDialog(NoticeDialogFragment.APP_DIALOG_NO_NETWORK);
        }

        // The first group's service decides which loader result closes the progress dialog (see
        // onLoadFinished and photoSetInfoLoaded).
        if (mConfig.getGroups().size() > 0) {
            ContentGroup group = mConfig.getGroup(0);
            ContentSection section = group.getSection(0);
            ContentRow row = section.getRow(0);
            mInitialStreamType = getStreamTypeForStreamName(row.getType());
        }

        // Start with an empty mixed stream, so the merge in onLoadFinished always has a base.
        mStreamData = new SocialStream(SocialStream.STREAM_TYPE_MIX);
        for (ContentGroup group : mConfig.getGroups()) {
            ContentSection section = group.getSection(0);
            ContentRow row = section.getRow(0);
            int streamType = getStreamTypeForStreamName(row.getType());
            // Mixed groups (6) start no loader here; they show the merged results of the others.
            // initLoader returns the existing loader for an id already used, so two groups of the
            // same service share one loader.
            if (streamType != 6) {
                ((SocialDataLoader) getSupportLoaderManager().initLoader(streamType, null, this)).setContext(this);
            }
        }

        // With fewer than two groups the tab strip gets zero size, since there is nothing to
        // switch between.
        if (mConfig.getGroups().size() < 2) {
            tabs.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.social_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        // The share action opens ImageShareActivity with a fade-in and logs the event.
        if (id == R.id.action_image_share) {
            Intent i = ClassUtils.createIntent(this, ImageShareActivity.class);
            startActivity(i);
            overridePendingTransition(R.anim.fade_in, R.anim.hold);
            logElement("social_share_default", null, null);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        getLoaderManager().destroyLoader(0);
        super.onBackPressed();
    }

    @Override
    public Loader<SocialStream> onCreateLoader(int id, Bundle args) {

        // The progress dialog appears only while nothing has been loaded, so later reloads do not
        // cover data already shown.
        if ((mStreamData == null) || (mStreamData.getStream().size() == 0)) {
            showProgressDialog(getString(R.string.app_loading_message));
        }

        // Returns null when no group is configured for this stream type.
        ContentSection section = getConfigForStreamType(id);
        if (section != null) {
            return new SocialDataLoader(this, section);
        } else {
            return null;
        }
    }

    @Override
    public void onLoadFinished(Loader<SocialStream> loader, SocialStream data) {

        boolean doPhotoset = false;
        boolean doRefresh  = false;

        // The progress dialog is closed by the result of the first tab's service, or by any result
        // when the first tab is mixed.
        if ((mInitialStreamType == SocialStream.STREAM_TYPE_MIX) || (loader.getId() == mInitialStreamType)) {
            doRefresh = true;
        }

        // Results that are null, empty, or the same object as the current stream leave mStreamData
        // unchanged, but the adapter is still refreshed below.
        if ((data != null) && (data != mStreamData) && (data.getStream().size() > 0)) {
            // Cache and compare pictures to avoid extra request if nothing is changed
            // This is done because Flickr requires an extra request to get the primary picture

            if (data.getStreamType() == SocialStream.STREAM_TYPE_FLICKR) {
                // A Flickr record whose post id already exists is replaced by the old record,
                // which already holds its looked-up picture data. A single unmatched id starts the
                // lookup for the whole result.
                for (int i = 0; i < data.getStream().size(); i ++) {
                    boolean findMatch = false;
                    SocialRecord record = data.getStream().get(i);
                    for (SocialRecord oldRecord : mStreamData.getStream()) {
                        if (oldRecord.getPostId().equals(record.getPostId())) {
                            data.replaceStreamRecord(i, oldRecord);
                            findMatch = true;
                            break;
                        }
                    }
                    if (!findMatch) {
                        doPhotoset = true;
                    }
                }
            }

            // The merge builds a new stream: first the records of all other services, in their
            // current order, then the records of this service, sorted in.
            SocialStream newStream = new SocialStream(SocialStream.STREAM_TYPE_MIX);

            // Add the records for the other services
            for (SocialRecord record : mStreamData.getStream()) {
                if (record.getStreamType() != data.getStreamType()) {
                    newStream.addStreamRecord(record);
                }
            }

            // Insert the records for the changed service
            for (SocialRecord record : data.getStream()) {
                boolean done = false;
                // Each new record goes before the first record with an older date. Example: dates
                // 5, 3, 1 plus a new 4 gives 5, 4, 3, 1. A record with an equal or older date than
                // all others goes at the end.
                for (int i = 0; i < newStream.getStream().size(); i++) {
                    final SocialRecord record2 = newStream.getStream().get(i);
                    if (record.getPubDate().after(record2.getPubDate())) {
                        newStream.insertStreamRecord(i, record);
                        done = true;
                        break;
                    }
                }
                if (!done) {
                    newStream.addStreamRecord(record);
                }
            }

            mStreamData = newStream;
        }

        // When lookups start, the redraw and closing the progress dialog move to
        // photoSetInfoLoaded.
        if (doPhotoset) {
            getFlickrPhotoSetInfo(data);
            doRefresh = false;
        } else {
            mTabPagerAdapter.notifyDataSetChanged();
        }

        if (doRefresh) {
            setRefreshIndeterminate(false);
        }

    }

    @Override
    public void onLoaderReset(Loader<SocialStream> loader) {
        // A reset loader only triggers a redraw; mStreamData keeps its records.
        mTabPagerAdapter.notifyDataSetChanged();
    }

    /**
     * Only false has an effect: it closes the progress dialog after the default delay.
     */
    public void setRefreshIndeterminate(boolean refresh) {
        if (!refresh) {
            dismissProgressDialog(DEFAULT_PROGRESS_DELAY);
        }
    }

    /**
     * Type 6 reloads every group, including mixed ones. restartLoader replaces an existing loader
     * with the same id, so the stream is fetched again.
     */
    public void reload(int streamType) {
        // Offline, nothing reloads and the no-network notice appears instead.
        if (isConnected()) {
            if (streamType == SocialStream.STREAM_TYPE_MIX) {
                for (ContentGroup group : mConfig.getGroups()) {
                    ContentSection section = group.getSection(0);
                    ContentRow row = section.getRow(0);
                    int streamTypeSingle = getStreamTypeForStreamName(row.getType());

                    // For a mixed group this restarts loader 6, which onCreateLoader connects to
                    // the group whose type is "mix".
                    getSupportLoaderManager().restartLoader(streamTypeSingle, null, this);

                }
            } else {
                getSupportLoaderManager().restartLoader(streamType, null, this);
            }
        } else {
            showNoticeDialog(NoticeDialogFragment.APP_DIALOG_NO_NETWORK);
        }
    }

    private ContentSection getConfigForStreamType(int streamType) {
        // Turns a stream type into a service name and returns the first group whose first row has
        // that type, ignoring case; unknown types look for "mix".
        String section = "";

        switch (streamType) {
            case SocialStream.STREAM_TYPE_FB:
                section = "facebook";
                break;
            case SocialStream.STREAM_TYPE_TWITTER:
                section = "twitter";
                break;
            case SocialStream.STREAM_TYPE_INSTAGRAM:
                section = "instagram";
                break;
            case SocialStream.STREAM_TYPE_YOUTUBE:
                section = "youtube";
                break;
            case SocialStream.STREAM_TYPE_FLICKR:
                section = "flickr";
                break;
            default:
                section = "mix";
        }

        for (ContentGroup group : mConfig.getGroups()) {
            ContentSection itemConfig = group.getSection(0);
            ContentRow row = itemConfig.getRow(0);

            if (row.getType().toLowerCase().equals(section)) {
                return itemConfig;
            }
        }

        return null;
    }

    /**
     * Reverse of getConfigForStreamType, ignoring case; any unknown name maps to the mixed type 6.
     */
    private int getStreamTypeForStreamName(String streamName) {
        if (streamName.toLowerCase().equals("facebook")) {
            return SocialStream.STREAM_TYPE_FB;
        } else if (streamName.toLowerCase().equals("twitter")) {
            return SocialStream.STREAM_TYPE_TWITTER;
        } else if (streamName.toLowerCase().equals("instagram")) {
            return SocialStream.STREAM_TYPE_INSTAGRAM;
        } else if (streamName.toLowerCase().equals("youtube")) {
            return SocialStream.STREAM_TYPE_YOUTUBE;
        } else if (streamName.toLowerCase().equals("flickr")) {
            return SocialStream.STREAM_TYPE_FLICKR;
        } else {
            return SocialStream.STREAM_TYPE_MIX;
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void getFlickrPhotoSetInfo(SocialStream data) {

        // Type 4 is Flickr. Row 1 of the Flickr section holds the lookup URL, key and encoding;
        // the section exists because the data came from a Flickr loader.
        ContentSection section = getConfigForStreamType(4);
        ContentRow config = section.getRow(1);

        // The counters start again for each batch, and the batch size is every record in the
        // result, including reused ones.
        mPhotoSetInfoProgress = 0;
        mPhotoSetInfoCount = data.getStream().size();
        for (SocialRecord record : data.getStream()) {
            FlickrPhotosetInfoLoader task = new FlickrPhotosetInfoLoader(record, config);
            // From Honeycomb on, the thread pool runs the lookups in parallel; older platforms run
            // execute.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                task.execute();
            }
        }

    }

    /**
     * Called from onPostExecute, so on the main thread, once for each finished lookup, whether it
     * succeeded or failed.
     */
    private void photoSetInfoLoaded() {
        mPhotoSetInfoProgress++;

        // Redraw after every sixth finished lookup, and once all lookups started for the Flickr
        // result are done. 14 lookups redraw at 6, 12 and 14.
        boolean refresh = (mPhotoSetInfoProgress >= mPhotoSetInfoCount) || (mPhotoSetInfoProgress % 6 == 0);

        if (refresh) {
            mTabPagerAdapter.notifyDataSetChanged();
            // When the first tab is Flickr, the progress dialog closes here, since onLoadFinished
            // skipped that step once lookups began.
            if (mInitialStreamType == SocialStream.STREAM_TYPE_FLICKR) {
                setRefreshIndeterminate(false);
            }
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    // AsyncTask to load the Flickr photo set info needed for showing the photo set information
    /////////////////////////////////////////////////////////////////////////////////////////////

    public class FlickrPhotosetInfoLoader extends AsyncTask<Void, Void, Void> {
        private ContentRow mConfig;
        private SocialRecord mStreamRecord;

        public FlickrPhotosetInfoLoader(SocialRecord record, ContentRow config) {
            super();
            mConfig = config;
            mStreamRecord = record;
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Runs on a background thread and fills in fields of the given record.
            mStreamRecord = readFlickrPhotoSetInfo(mStreamRecord);

            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            super.onPostExecute(result);
            // Reports completion even when the lookup failed, so the batch count still reaches its
            // total.
            photoSetInfoLoaded();
        }

        private SocialRecord readFlickrPhotoSetInfo(SocialRecord streamRecord) {

            try {
                // The configured URL template has its "FLK" placeholder replaced by the configured
                // key value and "PID" by the record's post id.
                String url = mConfig.getUrl().replace("FLK", mConfig.getKey("BL_FLK_URL")).replace("PID", streamRecord.getPostId());
                URL parseUrl = new URL(url);
                String srResults = downloadUrl(parseUrl);

                // An empty or malformed download makes this throw; the catch below logs it and
                // returns the record unchanged.
                JSONObject jObject = new JSONObject(srResults);

                JSONObject json_datarecord = jObject.getJSONObject("photoset");
                if (json_datarecord != null) {
                    streamRecord.setAuther(json_datarecord.getString("username"));
                    // The picture id is the primary photo id and secret joined by an underscore;
                    // it makes up the last part of the picture URL below.
                    String pictureId = String.format("%s_%s", json_datarecord.getString("primary"), json_datarecord.getString("secret"));
                    streamRecord.setPictureId(pictureId);
                    String pictureUrl = String.format("http://farm%s.staticflickr.com/%s/%s.jpg", json_datarecord.getString("farm"), json_datarecord.getString("server"), pictureId);
                    streamRecord.setPictureUrl(pictureUrl);
                    // The set link uses the lowercased user name set just above and the post id.
                    String link = String.format("https://www.flickr.com/photos/%s/sets/%s", streamRecord.getAuther().toLowerCase(), streamRecord.getPostId());
                    streamRecord.setLink(link);

                    streamRecord.setPhotoCount(json_datarecord.getInt("count_photos"));
                    streamRecord.setViewCount(json_datarecord.getInt("count_views"));
                    // The API gives seconds and Date takes milliseconds, so 1500 becomes 1500000.
                    long timestamp = json_datarecord.getLong("date_create") * 1000;
                    streamRecord.setPubDate(new Date(timestamp));
                }

            } catch (final Exception e) {
                Log.d("DEBUG", "Error loading FLickr stream");
                e.printStackTrace();
            }
            return streamRecord;
        }

        private String downloadUrl(URL parseUrl) throws IOException {

            // Returns an empty string when the connection fails, the response is not 200, or
            // reading fails.
            String result = "";
            InputStream incomingStream = null;

            try {
                HttpURLConnection urlConnection = (HttpURLConnection) parseUrl.openConnection();
                // Connecting and reading each give up after 10 seconds.
                urlConnection.setReadTimeout(10000);
                urlConnection.setConnectTimeout(10000);
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoInput(true);
                urlConnection.setUseCaches(true);

                // Starts the query
                urlConnection.connect();

                if (urlConnection.getResponseCode() == 200) {
                    incomingStream = urlConnection.getInputStream();
                }
            } catch (final Exception e) {
                e.printStackTrace();
            }

            if (incomingStream != null) {
                try {
                    String strEncoding = mConfig.getEncoding();
                    // An empty configured encoding falls back to UTF-8.
                    if (strEncoding.length() <= 0) {
                        strEncoding = "utf-8";
                    }
                    // Every line gets a newline added back, so the text passed to the JSON parser
                    // keeps its line breaks.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(incomingStream, strEncoding), 8);
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    incomingStream.close();
                    result = sb.toString();
                } catch (Exception e) {
                    Log.e("StringBuilding & BufferedReader", "Error converting result " + e.toString());
                } finally {
                    // The stream is closed here as well, for when reading throws; an error from
                    // closing it a second time is ignored.
                    try { incomingStream.close(); } catch (IOException ignored) { }
                }
            }

            return result;
        }
    }

    /**
     * A {@link android.support.v4.app.FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class TabPagerAdapter extends FragmentPagerAdapter {
        FragmentManager mFragmentManager;

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
            mFragmentManager = fm;
        }

        @Override
        public Fragment getItem(int position) {

            // The position indexes the config groups; FragmentPagerAdapter calls this only when no
            // fragment exists yet for that position.
            ContentGroup group = mConfig.getGroups().get(position);

            return SocialFragment.newInstance(group, mStreamData);
        }

        @Override
        public int getItemPosition(Object object) {

            // Update the stream data of the existing fragments
            SocialFragment fragment = (SocialFragment) object;
            // notifyDataSetChanged calls this for each existing fragment. It passes the current
            // merged stream and keeps the position, so fragments are updated, not recreated.
            fragment.setStreamData(mStreamData);

            return POSITION_UNCHANGED;
        }

        @Override
        public int getCount() {
            return mConfig.getGroups().size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mConfig.getGroups().get(position).getName();
        }

        private String makeFragmentName(int viewId, int position) {
            // Builds the same tag FragmentPagerAdapter uses for its fragments, so
            // getActiveFragment can find the fragment on the current page.
            return "android:switcher:" + viewId + ":" + position;
        }

        public Fragment getActiveFragment(ViewPager container) {
            String name = makeFragmentName(container.getId(), container.getCurrentItem());
            return mFragmentManager.findFragmentByTag(name);
        }

    }
}
