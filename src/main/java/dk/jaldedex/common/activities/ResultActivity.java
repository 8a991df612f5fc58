/*
 * Shows the results for one selected event as tabbed pages of result fragments, and holds the
 * event data those pages read. onCreate takes the event info and the selected event from App, or
 * parses a configured or bundled event XML, and starts a loader only when the selected event has
 * no distances yet. A load that passes validateEventConfig replaces mSelectedEvent with the first
 * event returned. On its first pass it may restart the loader for map tracking and fetch the share
 * logo and splash images, then it rebinds the adapter and tab strip; a failed load posts a notice
 * through dialogHandler instead. A reload timer and a splash countdown are cancelled in onStop and
 * started again in onRestart, and a participant requested by intent extras waits in
 * mPendingEntryId until distances exist.
 */
package dk.jaldedex.common.activities;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.astuetz.PagerSlidingTabStrip;

import dk.jaldedex.common.data.App;
import dk.jaldedex.common.data.ConfigData;
import dk.jaldedex.common.data.EventData;
import dk.jaldedex.common.data.EventInfo;
import dk.jaldedex.common.data.EventInfoLoader;
import dk.jaldedex.common.data.EventInfoXMLHandler;
import dk.jaldedex.common.data.Runner;
import dk.jaldedex.common.data.SimpleImageDownloader;
import dk.jaldedex.common.helpers.AssertUtils;
import dk.jaldedex.common.helpers.BLUtils;
import dk.jaldedex.common.helpers.ClassUtils;
import dk.jaldedex.common.helpers.DateUtils;
import dk.jaldedex.common.helpers.FileUtils;
import dk.jaldedex.common.helpers.MenuUtils;
import dk.jaldedex.lib.R;

import java.io.BufferedInputStream;
import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * The activity is its own loader callback for EventInfo and its own listener for the dialog that
 * offers to open the event's app URL.
 */
public class ResultActivity extends BaseDrawerActivity implements
        LoaderManager.LoaderCallbacks<EventInfo>, ActionDialogFragment.ActionDialogListener {
    /**
     * Request id given to ActionDialogFragment when the open-app dialog is shown from onCreate.
     */
    public static final int SHOW_APP_DIALOG_ID = 100;

    /**
     * Holds the full event list and event settings; it is read by the adapter, the reload timer
     * and the version check.
     */
    private EventInfo mEventInfo;
    /**
     * The event now shown. It is replaced by each valid load (through validateLayout and
     * onLoadFinished) and by changeEvent, and each change is also stored in App.
     */
    private EventData mSelectedEvent;
    /**
     * Stays null until the menu is created; setRefreshIndeterminate checks for null, so calls made
     * before then only affect the progress dialog.
     */
    private MenuItem mRefresh;
    private CountDownTimer mReloadTimer = null;
    private CountDownTimer mSplashTimer = null;
    /**
     * Records in onStop whether the splash countdown was running, so that onRestart resumes it
     * only in that case.
     */
    private boolean mSplashPaused = false;
    private ViewPager mViewPager;
    private TabPagerAdapter mTabPagerAdapter;
    /**
     * Stays null until the share logo download succeeds; navigateToParticipant adds it to the
     * intent only when it is set.
     */
    private Bitmap mShareLogo = null;

    /**
     * The participant id and message from the launching intent. A non-zero id waits here until the
     * selected event has distances.
     */
    private int mPendingEntryId = 0;
    private String mPendingMessage = null;

    /**
     * These two flags step together in validateEventConfig. After the first valid load
     * isEventInfoloaded is true and isFullInfoLoaded is false; after the second, both are true.
     */
    private boolean isFullInfoLoaded = false;
    private boolean isEventInfoloaded = false;

    /**
     * onLoadFinished does not open notice dialogs itself; it posts a message here and the dialog
     * is shown from the handler. Message 11 shows the no-results notice and 16 the wrong-config
     * notice. Other values return false, so they are left to default handling.
     */
    Handler dialogHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 11) {
                showNoticeDialog(NoticeDialogFragment.RESULT_DIALOG_NO_RESULTS);
                return true;
            } else if (msg.what == 16) {
                showNoticeDialog(NoticeDialogFragment.RESULT_DIALOG_WRONG_CONFIG);
                return true;
            }

            return false;
        }
    });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Passing null instead of the saved state stops the FragmentManager from restoring old
        // fragments, so the pager builds its tabs from the current event data.
        super.onCreate(null);

        // The splash image, layout and close button used later are looked up only when this same
        // flag is on, so the two settings must agree.
        if (getResources().getBoolean(R.bool.config_enableUltimateLiveSplashScreen))
            setContentView(R.layout.fragment_tab_pager_splash);
        else
            setContentView(R.layout.fragment_tab_pager);

        // Any NullPointerException while getting the event info or the selected event closes the
        // activity before any view is bound.
        try {
            getEventInfo();
        } catch (NullPointerException e) {
            finish();
            return;
        }

        // Data from App that already has distances is used as it is; without distances the loader
        // must fetch the event before the tabs have content.
        if (mSelectedEvent.getDistances().size() == 0) {
            getSupportLoaderManager().initLoader(0, null, this);
        }

        // Set the default title
        setDefaultTitle(R.string.results_title);

        // With a toolbar the action bar is used without a null check; without one it may be
        // absent, so it is checked.
        if (getResources().getBoolean(R.bool.config_enableResultSubtitles)) {
            if (toolbar != null) {
                getSupportActionBar().setSubtitle(mSelectedEvent.getTitle());
            } else {
                ActionBar actionBar = getSupportActionBar();

                if (actionBar != null)
                    actionBar.setSubtitle(mSelectedEvent.getTitle());
            }
        }

        // Create our pager adapter
        mTabPagerAdapter = new TabPagerAdapter(getSupportFragmentManager());

        // Add the adapter and page limit to the ViewPager
        mViewPager = (ViewPager)findViewById(R.id.pager);
        mViewPager.setAdapter(mTabPagerAdapter);
        // With at most three tabs, a limit of two keeps every page alive, so getActiveFragment can
        // always find the page by tag and switching tabs does not recreate it.
        mViewPager.setOffscreenPageLimit(2);
        // Log each selected tab
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {}

            @Override
            public void onPageScrolled(
                    int position, float positionOffset, int positionOffsetPixels) { }

            @Override
            public void onPageSelected(int position) {
                logElement("results_toggle_group", getScreenTitle(),
                        mTabPagerAdapter.getPageTitle(position).toString());
            }
        });

        // ViewPager does not call onPageSelected for the page shown first, so tab 0 is logged here
        // by hand.
        logElement("results_toggle_group", getScreenTitle(),
                mTabPagerAdapter.getPageTitle(0).toString());

        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        tabs.setViewPager(mViewPager);
        tabs.setTextSize(BLUtils.px(13));
        tabs.setDividerColorResource(R.color.lightgrey);
        tabs.setUnderlineColorResource(R.color.darkgrey);
        tabs.setUnderlineHeight(1);
        tabs.setIndicatorColorResource(R.color.colorPrimary);

        if (getResources().getBoolean(R.bool.config_enableUltimateLiveAppMessage)) {
            // The dialog is offered only when the event has a non-empty app URL; a positive click
            // opens that URL.
            if (mSelectedEvent.getAppUrl().length() > 0) {
                ActionDialogFragment.showDialog(this.getSupportFragmentManager(),
                        SHOW_APP_DIALOG_ID,
                        getResources().getString(R.string.events_show_app_alert_title),
                        getResources().getString(R.string.events_show_app_alert_message));
            }
        }

        // Check to see if we have any "pending" messages
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            mPendingMessage = extras.getString("dk.jaldedex.message");
            mPendingEntryId = extras.getInt("dk.jaldedex.extra_participant_id", 0);

            // A message with no participant is shown at once and cleared. A message that comes
            // with a participant is kept and passed on by navigateToParticipant.
            if (mPendingMessage != null && mPendingEntryId == 0) {
                showAlertDialog("AthleteTRACKER", mPendingMessage);
                mPendingMessage = null;
            }

            // Only on a fresh start, so a recreated activity does not open the participant again.
            // If distances are not loaded yet, the id is stored and onLoadFinished tries again.
            if (savedInstanceState == null && mPendingEntryId > 0)
                navigateToParticipant(mPendingEntryId);
        }

        // The checks run in order and only the first failure shows a notice: no network, then no
        // valid event id, then an app version that is too old.
        if (savedInstanceState == null) {
            if (!isConnected()) {
                showNoticeDialog(NoticeDialogFragment.APP_DIALOG_NO_NETWORK);
            } else if (mSelectedEvent == null || mSelectedEvent.getEventId() == 0) {
                showNoticeDialog(NoticeDialogFragment.RESULT_DIALOG_NO_RESULTS);
            } else if (!validateAppVersion()) {
                showNoticeDialog(NoticeDialogFragment.RESULT_DIALOG_WRONG_VERSION);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.results_menu, menu);

        MenuUtils.tintAllIcons(this, menu, R.color.actionBarTintColor);
        mRefresh = menu.findItem(R.id.action_refresh);
        // The menu can be created while the loader is still running, so the refresh item starts in
        // the matching spinner state.
        setRefreshIndeterminate(getSupportLoaderManager().hasRunningLoaders());

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_refresh) {
            // Non-silent reload that also asks the active fragment to reload events.
            reloadResults(false, true);
        } else if (item.getItemId() == R.id.action_search) {
            // Search is ignored while the splash countdown runs, but the tap is still logged
            // below.
            if (mSplashTimer == null) {
                if (!isConnected()) {
                    showNoticeDialog(NoticeDialogFragment.APP_DIALOG_NO_NETWORK);
                } else if (mSelectedEvent == null || mSelectedEvent.getEventId() == 0) {
                    showNoticeDialog(NoticeDialogFragment.RESULT_DIALOG_NO_RESULTS);
                } else {
                    startActivity(new Intent(getApplicationContext(), SearchParticipantActivity.class));
                    overridePendingTransition(R.anim.fade_in, R.anim.hold);
                }
            }

            logElement("results_search", null, null);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Timers are cancelled while stopped so they never touch views in the background.
        // onRestart then reloads or rearms the reload timer, and resumes a running splash countdown.
        clearReloadTimer();
        mSplashPaused = mSplashTimer != null;
        clearSplashTimer();
    }

    @Override
    public void onRestart() {
        super.onRestart();

        if (mSplashPaused) {
            mSplashPaused = false;
            checkSplashTimer();
        }

        // When connected, the active fragment reloads straight away. When offline, only the reload
        // timer is armed, so returning to the screen shows no network notice.
        if (isConnected()) {
            reloadResults(false, false);
        } else {
            checkReloadTimer();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (getResources().getBoolean(R.bool.config_enableResultSubtitles)) {
            if (toolbar != null) {
                getSupportActionBar().setSubtitle(mSelectedEvent.getTitle());
            } else {
                ActionBar actionBar = getSupportActionBar();

                if (actionBar != null)
                    actionBar.setSubtitle(mSelectedEvent.getTitle());
            }
        }

        // In landscape the subtitle is dropped when there is more than one event, and it comes
        // back in portrait. With a single event the subtitle set just above stays.
        if (getResources().getBoolean(R.bool.config_enableResultSubtitles)) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (mEventInfo.getEvents().size() > 1)
                    getSupportActionBar().setSubtitle(null);
            } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (mEventInfo.getEvents().size() > 1) {
                    getSupportActionBar().setSubtitle(mSelectedEvent.getTitle());
                }
            }
        }
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog, int button) {
        super.onDialogPositiveClick(dialog, button);

        // Exceptions from starting the view intent, for example when no app can handle the URL,
        // are printed and otherwise ignored.
        if (mSelectedEvent.getAppUrl().length() > 0) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(mSelectedEvent.getAppUrl())));
                overridePendingTransition(R.anim.fade_in, R.anim.hold);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDialogCancelClick(DialogFragment dialog, int button) {}

    @Override
    public Loader<EventInfo> onCreateLoader(int id, Bundle args) {
        // Only the first load shows a progress dialog; the follow-up map-tracking load runs in the
        // background.
        if (!isEventInfoloaded)
            showProgressDialog(getString(R.string.results_loading_message));

        // The second argument is true only for a map-tracking event after a first valid load, so
        // the restart in onLoadFinished requests a different URL.
        return new EventInfoLoader(this, mEventInfo.getEventInfoUrl(mSelectedEvent.getEventId(),
                ((mSelectedEvent.useMapTracker() && isEventInfoloaded))));
    }

    @Override
    public void onLoadFinished(Loader<EventInfo> loader, EventInfo eventInfo) {
        // validateEventConfig has already set mSelectedEvent through validateLayout; the next two
        // lines repeat it for the first event.
        if (validateEventConfig(eventInfo)) {
            mSelectedEvent = eventInfo.getEvents().get(0);
            App.setSelectedEvent(mSelectedEvent);

            // First valid load: isFullInfoLoaded is false, so this block may restart the loader
            // and starts the image downloads. Second load: validateEventConfig has set it to true,
            // the block is skipped, and the loader does not restart again.
            if (!isFullInfoLoaded) {
                if (getResources().getBoolean(R.bool.config_enableUltimateLiveTracking)) {
                    if (mSelectedEvent.useMapTracker()) {
                        getSupportLoaderManager().restartLoader(0, getIntent().getExtras(), this);
                    }
                }

                if (mSelectedEvent.getConfig() != null && mSelectedEvent.getConfig().getShareLogoUrl().length() > 0) {
                    // A downloaded logo is kept for participant screens and cached under the event
                    // id; for event 42 the file is share_logo_42.jpg.
                    SimpleImageDownloader imageDownloader = new SimpleImageDownloader(this,
                            mSelectedEvent.getConfig().getShareLogoUrl(),
                            mShareLogo, new SimpleImageDownloader.ImageLoaderListener() {
                                @Override
                                public void onImageDownloaded(Bitmap bitmap) {
                                    if (bitmap != null) {
                                        mShareLogo = bitmap;
                                        FileUtils.writeImageToCache(bitmap,
                                                String.format("share_logo_%s.jpg", mSelectedEvent.getEventId()),
                                                Bitmap.CompressFormat.JPEG);
                                    } else {
                                        Log.e("ERROR", "Error downloading image: " + mSelectedEvent.getConfig().getShareLogoUrl());
                                    }
                                }
                            });

                    imageDownloader.execute();
                }

                if (getResources().getBoolean(R.bool.config_enableUltimateLiveSplashScreen)) {
                    if (mSelectedEvent.getSplashUrl().length() > 0) {
                        // The splash overlay becomes visible and its countdown starts only after
                        // the image arrives; a failed download leaves it hidden.
                        SimpleImageDownloader imageDownloader = new SimpleImageDownloader(this,
                                mSelectedEvent.getSplashUrl(),
                                null, new SimpleImageDownloader.ImageLoaderListener() {
                            @Override
                            public void onImageDownloaded(Bitmap bitmap) {
                                if (bitmap != null) {
                                    ((ImageView)findViewById(R.id.splashImage)).setImageBitmap(bitmap);
                                    ((RelativeLayout)findViewById(R.id.splashLayout)).setVisibility(View.VISIBLE);
                                    checkSplashTimer();
                                } else {
                                    Log.e("ERROR", "Error downloading image: " + mSelectedEvent.getSplashUrl());
                                }
                            }
                        });

                        imageDownloader.execute();
                    }
                }
            }

            // Distances now exist, so a participant deferred by navigateToParticipant can be
            // opened.
            if (mPendingEntryId > 0) navigateToParticipant(mPendingEntryId);
            // notifyDataSetChanged makes the adapter call getItemPosition for each live fragment,
            // and that call passes the new event data into the fragment.
            mTabPagerAdapter.notifyDataSetChanged();
            // The tab count may have changed (the national tab needs the distances' NC categories).
            ((PagerSlidingTabStrip) findViewById(R.id.tabs)).notifyDataSetChanged();
        } else {
            // A failed load keeps the previous mSelectedEvent. The notice depends on the sign of
            // the time interval to that event's date: positive posts 11, zero or negative posts
            // 16.
            setRefreshIndeterminate(false);

            if (DateUtils.getTimeIntervalSinceNow(mSelectedEvent.getDate()) > 0) {
                dialogHandler.sendEmptyMessage(11);
            } else {
                dialogHandler.sendEmptyMessage(16);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<EventInfo> loader) {
        mTabPagerAdapter.notifyDataSetChanged();
    }

    /*
    Event handlers
     */
    public void onSplashCloseButtonClick(View view) {
        // The close button only responds once the countdown's onFinish has made it clickable.
        RelativeLayout splashLayout = (RelativeLayout) findViewById(R.id.splashLayout);
        splashLayout.setVisibility(View.GONE);
        clearSplashTimer();
    }

    /*
    Local methods
     */
    public void setRefreshIndeterminate(boolean refreshing) {
        // The spinner replaces the refresh icon while refreshing. Stopping also dismisses any
        // progress dialog after DEFAULT_PROGRESS_DELAY.
        if (mRefresh != null) {
            if (refreshing) {
                mRefresh.setActionView(R.layout.actionbar_progress);
            } else {
                mRefresh.setActionView(null);
            }
        }

        if (!refreshing)
            dismissProgressDialog(DEFAULT_PROGRESS_DELAY);
    }

    public void clearSplashTimer() {
        if (mSplashTimer != null)
            mSplashTimer.cancel();

        mSplashTimer = null;
    }

    /**
     * With a splash time of 3 the timer runs 3500 ms and ticks each second. Each tick shows the
     * stored value and lowers it by one, never below zero, so the button counts down and then
     * shows X. A timer resumed after onStop continues from the seconds left.
     */
    public void checkSplashTimer() {
        clearSplashTimer();
        long totalSplashTime = mSelectedEvent.getSplashTime() * 1000 + 500;

        // The added 500 ms means a splash time of zero still gives a half-second run with the
        // close button disabled.
        if (totalSplashTime > 0) {
            final Button splashCloseButton = (Button)findViewById(R.id.splashCloseButton);
            splashCloseButton.setText(String.format("%d", mSelectedEvent.getSplashTime()));
            splashCloseButton.setClickable(false);

            mSplashTimer = new CountDownTimer(totalSplashTime, 1000) {
                public void onTick(long millisLeft) {
                    long splashTime = mSelectedEvent.getSplashTime();

                    ((Button) findViewById(R.id.splashCloseButton)).setText(String.format("%d", splashTime));

                    if (splashTime > 0) {
                        mSelectedEvent.setSplashTime(splashTime - 1);
                    }
                }

                public void onFinish() {
                    Button splashCloseButton = (Button)findViewById(R.id.splashCloseButton);
                    splashCloseButton.setText("X");
                    splashCloseButton.setClickable(true);

                    clearSplashTimer();
                }
            }.start();
        }
    }

    public void clearReloadTimer() {
        if (mReloadTimer != null)
            mReloadTimer.cancel();

        mReloadTimer = null;
    }
    /**
     * Runs only when the reload interval is positive and the event is live. With a reload interval
     * of 60000 and a refresh interval of 10000, the timer lasts 60500 ms. The first tick comes at
     * about 60500 left and is skipped; later ticks refresh the results, and onFinish does a full
     * reload.
     */
    public void checkReloadTimer() {
        clearReloadTimer();

        int reloadInterval = mEventInfo.getEventSettings().getReloadInterval();
        int refreshInterval = mEventInfo.getEventSettings().getRefreshInterval();

        if (reloadInterval > 0 && mSelectedEvent.isLive("")) {
            mReloadTimer = new CountDownTimer(reloadInterval + 500, refreshInterval) {
                public void onTick(long millisLeft) {
                    if (millisLeft < mEventInfo.getEventSettings().getReloadInterval())
                        refreshResults();
                }

                public void onFinish() {
                    // reloadResults arms this timer again by itself only when offline.
                    reloadResults(false, false);
                }
            }.start();
        }
    }

    public void loadMoreResults() {
        // Returns without action when the current page has not been added to the FragmentManager
        // yet.
        ResultFragment fragment = (ResultFragment)mTabPagerAdapter.getActiveFragment(mViewPager);

        if (fragment != null) {
            fragment.loadMore();
        }
    }

    /**
     * eventIndex follows the order of getEventNames, and an index outside the event list throws.
     * Clearing isFullInfoLoaded makes later getItemPosition calls use setEventData with the new
     * index.
     */
    public void changeEvent(int eventIndex) {
        mSelectedEvent = mEventInfo.getEvents().get(eventIndex);
        App.setSelectedEvent(mSelectedEvent);

        isFullInfoLoaded = false;

        getSupportActionBar().setSubtitle(mSelectedEvent.getTitle());

        // An event without distances goes back through the loader; clearing isEventInfoloaded
        // brings back the progress dialog and the basic URL.
        if (mSelectedEvent.getDistances().size() == 0) {
            isEventInfoloaded = false;
            getSupportLoaderManager().restartLoader(0, null, this);
        } else {
            // A new adapter still finds the old fragments by their switcher tags and reuses them,
            // and its notifyDataSetChanged passes them the new event.
            mTabPagerAdapter = null;
            mViewPager.setAdapter(null);
            mTabPagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
            mViewPager.setAdapter(mTabPagerAdapter);

            PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
            tabs.setViewPager(mViewPager);
            tabs.notifyDataSetChanged();

            mTabPagerAdapter.notifyDataSetChanged();
        }
    }

    public void reloadResults(boolean silent, boolean reloadEvents) {
        // fragment can be null before the current page is attached; each branch checks it.
        ResultFragment fragment = (ResultFragment)mTabPagerAdapter.getActiveFragment(mViewPager);

        if (isConnected()) {
            // With no usable event id there is nothing to reload, so only the fragment's refresh
            // state is ended.
            if (mSelectedEvent == null || mSelectedEvent.getEventId() <= 0) {
                if (fragment != null)
                    fragment.setRefreshComplete();
            } else if (fragment != null) {
                fragment.reload(silent, reloadEvents);
            }
        } else {
            // Offline: the notice is shown and the reload timer is armed so a reload is tried
            // later; the fragment's refresh state ends as well.
            showNoticeDialog(NoticeDialogFragment.APP_DIALOG_NO_NETWORK);
            checkReloadTimer();

            if (fragment != null)
                fragment.setRefreshComplete();
        }
    }

    public void refreshResults() {
        ResultFragment fragment = (ResultFragment)mTabPagerAdapter.getActiveFragment(mViewPager);

        if (fragment != null)
            fragment.refreshResults();
    }

    public EventData getSelectedEvent() {
        return mSelectedEvent;
    }

    public Bitmap getShareLogo() {
        return mShareLogo;
    }

    public String[] getEventNames() {
        // Titles follow the order of the event list, so a chosen index can be passed straight to
        // changeEvent.
        String[] eventNames = new String[mEventInfo.getEvents().size()];

        for (int i = 0; i < eventNames.length; i++) {
            eventNames[i] = mEventInfo.getEvents().get(i).getTitle();
        }

        return eventNames;
    }

    public String getShortEventName(int eventIndex) {
        return mEventInfo.getEvents().get(eventIndex).getShortTitle();
    }

    /*
    Inner classes
     */
    public class TabPagerAdapter extends FragmentPagerAdapter {
        /**
         * Kept for getActiveFragment, which looks up pages by the tag FragmentPagerAdapter gives
         * them.
         */
        FragmentManager mFragmentManager;

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
            mFragmentManager = fm;
        }

        /**
         * Gender tabs map 0 to men, 1 to women and 2 to favorites; otherwise the map is
         * leaderboard, favorites, national. Any other position gives 0.
         */
        public int getFragmentType(int position) {
            int fragmentType = 0;

            if (getResources().getBoolean(R.bool.config_enableResultGenderTabs)) {
                switch (position) {
                    case 0:
                        fragmentType = ResultFragment.RESULT_FRAGMENT_TYPE_MEN; break;
                    case 1:
                        fragmentType = ResultFragment.RESULT_FRAGMENT_TYPE_WOMEN; break;
                    case 2:
                        fragmentType = ResultFragment.RESULT_FRAGMENT_TYPE_FAVORITES; break;
                }
            } else {
                switch (position) {
                    case 0:
                        fragmentType = ResultFragment.RESULT_FRAGMENT_TYPE_LEADERBOARD; break;
                    case 1:
                        fragmentType = ResultFragment.RESULT_FRAGMENT_TYPE_FAVORITES; break;
                    case 2:
                        fragmentType = ResultFragment.RESULT_FRAGMENT_TYPE_NATIONAL; break;
                }
            }

            return fragmentType;
        }

        @Override
        public Fragment getItem(int position) {
            // Called only when no fragment exists under the page's switcher tag; each page gets
            // its type and the selected event's index.
            return ResultFragment.newInstance(
                    getFragmentType(position), mEventInfo.getIndexForEvent(mSelectedEvent.getEventId())
            );
        }

        @Override
        public int getItemPosition(Object object) {
            // Runs for each live fragment on notifyDataSetChanged. After the full load only the
            // event data is updated; before it, the event and its index are both set.
            // POSITION_UNCHANGED keeps the fragment and does not rebuild it.
            ResultFragment fragment = (ResultFragment)object;

            if (isFullInfoLoaded)
                 fragment.updateEventData(mSelectedEvent);
            else
                fragment.setEventData(mSelectedEvent, mEventInfo.getIndexForEvent(mSelectedEvent.getEventId()));

            return POSITION_UNCHANGED;
        }

        public int getCount() {
            // Gender tabs always give 3. Otherwise the third, national tab appears only when the
            // first distance has NC categories, so an event whose first distance has none gives 2.
            if (getResources().getBoolean(R.bool.config_enableResultGenderTabs)) {
                return 3;
            } else if (mSelectedEvent.getDistances().size() > 0
                    && mSelectedEvent.getDistances().get(0).getNCCategories().size() > 0) {
                return 3;
            } else {
                return 2;
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String pageTitle = "";

            if (getResources().getBoolean(R.bool.config_enableResultGenderTabs)) {
                switch (position) {
                    case 0:
                        pageTitle = ResultActivity.this.getString(R.string.app_gender_men); break;
                    case 1:
                        pageTitle = ResultActivity.this.getString(R.string.app_gender_women); break;
                    case 2:
                        pageTitle = ResultActivity.this.getString(R.string.results_segment_favorites_title); break;
                }

            } else {
                switch (position) {
                    case 0:
                        pageTitle = ResultActivity.this.getString(R.string.results_segment_leaderboard_title);
                        break;
                    case 1:
                        pageTitle = ResultActivity.this.getString(R.string.results_segment_favorites_title);
                        break;
                    case 2:
                        pageTitle = "DM";
                        break;
                }
            }

            return pageTitle;
        }

        private String makeFragmentName(int viewId, int index) {
            // Matches the tag FragmentPagerAdapter uses when it adds a page; for item 1 of the
            // pager the tag is android:switcher:<pager id>:1.
            return "android:switcher:" + viewId + ":" + index;
        }

        public Fragment getActiveFragment(ViewPager container) {
            // Returns null while the current page's fragment has not been added.
            String name = makeFragmentName(container.getId(), container.getCurrentItem());
            return mFragmentManager.findFragmentByTag(name);
        }
    }

    /*
    Validation methods
     */
    private boolean validateAppVersion() {
        // Only a real event is checked. If the package lookup fails, 100 is used as the version
        // code. A version code of 40 against a required 45 returns false and leads to the
        // wrong-version notice.
        if (mSelectedEvent != null && mSelectedEvent.getEventId() > 0) {
            int appVersionCode = 100;

            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                appVersionCode = pInfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                // Keep the default version code
            }

            if (appVersionCode < mEventInfo.getEventSettings().getAppVersion()) {
                return false;
            }
        }

        return true;
    }

    private boolean validateLayout(EventData eventData) {
        // With dynamic field config on, the leaderboard, search and favorites layouts each need at
        // least six entries.
        if (getResources().getBoolean(R.bool.config_enableDynamicFieldConfig)) {
            if (eventData.getConfig() == null)
                return false;

            if (eventData.getConfig().getLeaderBoardLayout().size() < 6)
                return false;

            if (eventData.getConfig().getSearchLayout().size() < 6)
                return false;

            if (eventData.getConfig().getFavoritesLayout().size() < 6)
                return false;
        }

        // Passing validation also makes this event the selected event, here and in App.
        mSelectedEvent = eventData;
        App.setSelectedEvent(eventData);

        return true;
    }

    /**
     * Validates that the first event contains distances and a valid layout.
     */
    private boolean validateEventConfig(EventInfo eventInfo) {
        // The conditions are tested in order, so validateLayout and its side effect run only when
        // there is a first event with distances.
        if (eventInfo != null && eventInfo.getEvents().size() > 0 &&
                eventInfo.getEvents().get(0).getDistances().size() > 0 &&
                validateLayout(eventInfo.getEvents().get(0))) {

            isFullInfoLoaded = isEventInfoloaded;
            isEventInfoloaded = true;
            return true;
        }

        return false;
    }

    private void getEventInfo() {
        // Cached App data comes first; XML is parsed only when App has no event info.
        mEventInfo = App.getEventInfo();
        mSelectedEvent = App.getSelectedEvent();

        if (mEventInfo == null) {
            try {
                SAXParserFactory spf = SAXParserFactory.newInstance();
                SAXParser sp = spf.newSAXParser();
                XMLReader xr = sp.getXMLReader();

                EventInfoXMLHandler eventInfoHandler = new EventInfoXMLHandler();
                xr.setContentHandler(eventInfoHandler);

                // A configured event.xml wins over the bundled raw resource. Whichever stream is
                // used is closed in the finally block, and a parse error leaves mEventInfo null
                // for the assertion below.
                BufferedInputStream localEventData = ConfigData.getConfigFile(this, "event.xml");

                InputStream eventStream = localEventData;

                try {
                    if (localEventData != null) {
                        xr.parse(new InputSource(localEventData));
                    } else {
                        eventStream = getResources().openRawResource(R.raw.event_data);
                        xr.parse(new InputSource(eventStream));
                    }
                } finally {
                    if (eventStream != null)
                        eventStream.close();
                }

                mEventInfo = eventInfoHandler.getEventData();
            } catch (Exception e) {
                Log.e("ERROR", "Error parsing event info", e);
            }
        }

        AssertUtils.assertNonNull("Invalid event info", mEventInfo);

        if (mSelectedEvent == null) {
            // With no selected event in App, the stored event id is tried first, then the event
            // closest by date; the result is saved back to App.
            mSelectedEvent = mEventInfo.getEventForEventId(App.getSelectedEventId());

            if (mSelectedEvent == null)
                mSelectedEvent = mEventInfo.getClosestEventByDate();

            App.setSelectedEvent(mSelectedEvent);
        }

        AssertUtils.assertNonNull("Invalid event data", mSelectedEvent);
    }

    private void navigateToParticipant(int entryId) {
        // Without distances the participant screen cannot be opened yet, so the id is kept and
        // onLoadFinished calls this method again.
        if (mSelectedEvent.getDistances().size() > 0) {
            // The participant is sent to the next screen as a Runner that carries only its entry
            // id.
            Runner runner = new Runner();
            runner.setEntryId(entryId);

            Intent intent = ClassUtils.createIntent(getApplicationContext(), ParticipantActivity.class);
            intent.putExtra("dk.jaldedex.extra_participant_data", runner);

            if (mPendingMessage != null) {
                intent.putExtra("dk.jaldedex.message", mPendingMessage);
            }

            // The map flag is the main-event test under live tracking and the event's map-tracker
            // setting under ultimate live tracking; with neither flag on it is not sent.
            if (getResources().getBoolean(R.bool.config_enableLiveTracking)) {
                intent.putExtra("dk.jaldedex.event_map",
                        mSelectedEvent.getEventId() == mSelectedEvent.getEventSettings().getMainEventId());
            } else if (getResources().getBoolean(R.bool.config_enableUltimateLiveTracking)) {
                intent.putExtra("dk.jaldedex.event_map", mSelectedEvent.useMapTracker());
            }

            if (getShareLogo() != null) {
                intent.putExtra("dk.jaldedex.event_logo", getShareLogo());
            }

            startActivity(intent);
            overridePendingTransition(R.anim.fade_in, R.anim.hold);

            // Reset pending intent data
            mPendingEntryId = 0;
            mPendingMessage = null;
        } else {
            // Stored so that onLoadFinished can open the participant once a valid load brings
            // distances.
            mPendingEntryId = entryId;
        }
    }
}
