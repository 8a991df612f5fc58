/*
 * Loads the news configuration from XML and shows one swipeable tab per content group, each
 * holding a NewsFragment. The XML comes from a stored config file named "news.xml" when ConfigData
 * returns one, otherwise from the bundled raw resource. After parsing, the app language's groups
 * are read through ContentXMLHandler's static content data, and any group whose first row is of
 * type "main" is dropped. The pager, tab strip and refresh menu item then route reload requests to
 * whichever fragment is on screen; NewsFragment also calls back into setRefreshIndeterminate and
 * reload here.
 */
package dk.jaldedex.common.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import com.astuetz.PagerSlidingTabStrip;

import dk.jaldedex.common.data.ConfigData;
import dk.jaldedex.common.data.ContentGroup;
import dk.jaldedex.common.data.ContentLanguage;
import dk.jaldedex.common.data.ContentRow;
import dk.jaldedex.common.data.ContentXMLHandler;
import dk.jaldedex.common.helpers.BLUtils;
import dk.jaldedex.lib.R;

import java.io.BufferedInputStream;
import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class NewsActivity extends BaseDrawerActivity {

    /**
     * Style sheet text from the parsed config's S1 value, handed to every NewsFragment for
     * building item HTML.
     */
    private String mHtmlStyle;
    /**
     * Parsed groups for the current app language; it stays null when parsing throws or the
     * language is absent, and onCreate then finishes the activity.
     */
    private ContentLanguage mConfig;

    private TabPagerAdapter mTabPagerAdapter;
    private ViewPager mViewPager;

    private MenuItem mRefresh;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_tab_pager);

        setDefaultTitle(R.string.news_feed_title);

        // Load configs
        try {

            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            ContentXMLHandler handler = new ContentXMLHandler();

            xr.setContentHandler(handler);

            // A null stream means no stored file, so the raw resource is opened instead; the
            // finally block closes whichever stream was used.
            BufferedInputStream stream = ConfigData.getConfigFile(this, "news.xml");
            InputStream in = stream != null ? stream : getResources().openRawResource(R.raw.news_data);
            try {
                xr.parse(new InputSource(in));
            } finally {
                in.close();
            }

            // The handler keeps its result in static content data, so these reads only work after
            // parse has returned.
            mHtmlStyle = ContentXMLHandler.getContentData().getConfig().getS1();
            mConfig = ContentXMLHandler.getContentData().getLanguage(getString(R.string.app_language));

            /* Do not show the home page as a news tab */
            for(ContentGroup group : mConfig.getGroups()){
                // Takes section 0, row 0 of the group, so each group must have at least one
                // section with one row; the same row feeds TabPagerAdapter.getItem.
                ContentRow row = group.getSection(0).getRow(0);
                if(row.getType().equalsIgnoreCase("main")){
                    mConfig.getGroups().remove(group);
                }
            }

        }catch(Exception e){
            System.out.println(e);
        }

        // A parse failure or a missing language leaves no groups to show.
        if (mConfig == null) {
            finish();
            return;
        }

        // The adapter reads mConfig on every call, so the group list must be final before the
        // pager is given the adapter.
        mTabPagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mTabPagerAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                logElement("news_toggle_group", getScreenTitle(), mTabPagerAdapter.getPageTitle(position).toString());
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,int positionOffsetPixels) { /* Ignore */ }

            @Override
            public void onPageScrollStateChanged(int state) { /* Ignore */ }

        });


        // Initiate tabs
        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        tabs.setViewPager(mViewPager);

        //Adjust tab title text size
        tabs.setTextSize(BLUtils.px(13));

        // The "start_page" intent extra chooses the first tab and defaults to 0.
        int startPage = getIntent().getIntExtra("start_page",0);
        mViewPager.setCurrentItem(startPage);
        // ViewPager only calls onPageSelected when the item changes, so opening on page 0 would
        // log nothing without this explicit call.
        if (startPage == 0) {
            logElement("news_toggle_group", getScreenTitle(), mTabPagerAdapter.getPageTitle(startPage).toString());
        }

        // Only display tab strip if we have more than one
        if(mConfig.getGroups().size() < 2){
            // Zero width and height hide the tab strip while it stays bound to the pager.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 0);
            tabs.setLayoutParams(params);
        }

        // Check if we have internet connection
        if(!isConnected()){
            if(savedInstanceState == null){
                /* Show dialog only if not rotating screen */
                showNoticeDialog(NoticeDialogFragment.APP_DIALOG_NO_NETWORK);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.news_menu, menu);
        // Kept so setRefreshIndeterminate can swap the item's action view; it stays null until the
        // menu is created.
        mRefresh = menu.findItem(R.id.action_refresh);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_refresh) {
            reload();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Passing true shows a progress view in place of the refresh item, and false removes it and
     * dismisses the progress dialog after DEFAULT_PROGRESS_DELAY. The dismissal runs even before
     * the menu exists.
     */
    public void setRefreshIndeterminate(boolean isIndeterminate){
        if(mRefresh != null) {
            if(isIndeterminate){
                mRefresh.setActionView(R.layout.actionbar_progress);
            }else{
                mRefresh.setActionView(null);
            }
        }

        if(!isIndeterminate){
            dismissProgressDialog(DEFAULT_PROGRESS_DELAY);
        }
    }

    public void reload(){
        if(isConnected()){
            // Returns null when the current page's fragment has not been added yet, and then
            // nothing reloads.
            NewsFragment fragment = (NewsFragment) mTabPagerAdapter.getActiveFragment(mViewPager);
            if(fragment != null){
                fragment.reload();
            }
        }else{
            showNoticeDialog(NoticeDialogFragment.APP_DIALOG_NO_NETWORK);
        }


    }

    public class TabPagerAdapter extends FragmentPagerAdapter{

        FragmentManager mFragmentManager;

        public TabPagerAdapter(FragmentManager fm){
            super(fm);
            mFragmentManager = fm;
        }

        @Override
        public Fragment getItem(int position) {
            // Each tab gets the first row of its group as its news source, together with the
            // shared style.
            ContentGroup group = (ContentGroup) mConfig.getGroups().get(position);
            ContentRow row = group.getSection(0).getRow(0);

            return NewsFragment.newInstance(row, mHtmlStyle);
        }

        @Override
        public int getCount() {
            return mConfig.getGroups().size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return ((ContentGroup) mConfig.getGroups().get(position)).getName();
        }

        /**
         * Builds the same tag FragmentPagerAdapter gives the fragments it adds, for example
         * "android:switcher:" + pager id + ":2" for the third tab.
         */
        private String makeFragmentName(int viewId, int index) {
            return "android:switcher:" + viewId + ":" + index;
        }

        /**
         * Looks the current page's fragment up by tag, so it only finds fragments this adapter has
         * already added.
         */
        public Fragment getActiveFragment(ViewPager container) {
            String name = makeFragmentName(container.getId(), container.getCurrentItem());
            return mFragmentManager.findFragmentByTag(name);
        }

    }

}
