/*
 * Runs the main screen with three tabs of event lists and keeps one running instance, relaunching
 * itself with selected intent extras when an earlier instance is still recorded. Two loaders fill
 * shared EventInfo fields: id 1 loads the main event list and id 2 the registration list. Each
 * finished load calls notifyDataSetChanged, so the pager adapter pushes the new lists and last
 * known location into the tab fragments. A reload can come from the menu, a swipe, or a test-mode
 * change seen on restart. An event id from the launch intent stays pending until the main list
 * contains that event, and then ResultActivity opens.
 */
package dk.jaldedex.common.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.astuetz.PagerSlidingTabStrip;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.Set;

import dk.jaldedex.common.data.App;
import dk.jaldedex.common.data.Beacon;
import dk.jaldedex.common.data.EventData;
import dk.jaldedex.common.data.EventInfo;
import dk.jaldedex.common.data.EventInfoLoader;
import dk.jaldedex.common.helpers.BLUtils;
import dk.jaldedex.common.helpers.FIRAnalytics;
import dk.jaldedex.common.helpers.FIRConfig;
import dk.jaldedex.common.helpers.MenuUtils;
import dk.jaldedex.common.helpers.StringUtils;
import dk.jaldedex.lib.R;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * ULEventsActivity
 *
 * The main activity for the application
 */
public class ULEventsActivity extends BeaconActivity implements OnRefreshListener, ActionDialogFragment.ActionDialogListener {

    /**
     * Static so that a second launch can see an earlier instance. It is set in onCreate and
     * cleared on back press, before a relaunch, and on destroy of the same instance.
     */
    private static ULEventsActivity mMainActivity = null;

    private FirebaseAnalytics       mFirebaseAnalytics;
    private MenuItem                mRefresh;
    private TabPagerAdapter         mTabPagerAdapter;
    private ViewPager               mViewPager;
    private EventInfo               mEventInfo = new EventInfo();
    private EventInfo               mRegistrationInfo = new EventInfo();
    /**
     * Set to true whenever a child screen such as search, tracker, settings or a result is opened.
     */
    private boolean                 isSubActivety = false;
    private boolean                 isTestMode = false;
    /**
     * A non-zero id means a navigation is waiting for the event list. navigateToEvent resets it to
     * 0 once the event is found.
     */
    private int                     mPendingEventId = 0;
    private int                     mPendingEntryId = 0;
    private String                  mPendingMessage = null;
    /**
     * A nation code handed once to the EVENT_FRAGMENT_TYPE_LATEST tab in getItemPosition and then
     * cleared.
     */
    private String                  mPendingNation = null;

    /**
     * Shared by both loader ids; the id decides which list is fetched and which field the result
     * replaces.
     */
    private LoaderManager.LoaderCallbacks<EventInfo> eventInfoLoaderListener = new LoaderManager.LoaderCallbacks<EventInfo>(){
        @Override
        public Loader<EventInfo> onCreateLoader(int id, Bundle args) {
            Log.d("DEBUG", "onCreateLoader<EventInfo>");
            setRefreshIndeterminate(true);
            // The registration URL is read from mEventInfo, so it is only available after the main
            // list has loaded. The progress dialog appears only while the target list is still
            // empty, so later reloads show just the action-bar spinner.
            if (id == 2) {
                if (mRegistrationInfo.getEvents().size() == 0) {
                    showProgressDialog(getString(R.string.events_loading_message));
                }
                return new EventInfoLoader(ULEventsActivity.this, mEventInfo.getRegistrationListUrl(), false);
            }

            if (mEventInfo.getEvents().size() == 0) {
                showProgressDialog(getString(R.string.events_loading_message));
            }
            // Only the main list follows test mode; the registration loader always passes false.
            return new EventInfoLoader(ULEventsActivity.this, mEventInfo.getEventListUrl(), App.getTestMode());
        }

        @Override
        public void onLoadFinished(Loader<EventInfo> loader, EventInfo data) {
            Log.d("DEBUG", "onLoadFinished<EventInfo>");
            // A null result keeps the previous data, but the spinner and dialog are still cleared
            // below.
            if (data != null) {
                if (loader.getId() == 2) {
                    mRegistrationInfo = data;
                } else {
                    mEventInfo = data;
                    checkBeaconInfo();  // Update beacon info
                    // Retries a navigation that found no match earlier. For example, a launch with
                    // eventid "42" waits here until a fresh list contains event 42.
                    if (mPendingEventId > 0) {
                        navigateToEvent(mPendingEventId);
                    }
                }
                // Makes the pager call getItemPosition for its pages, which reloads each tab
                // fragment with the current lists.
                mTabPagerAdapter.notifyDataSetChanged();
            }
            setRefreshIndeterminate(false);
        }

        @Override
        public void onLoaderReset(Loader<EventInfo> loader) {
            Log.d("DEBUG", "onLoaderReset<EventInfo>");
            mTabPagerAdapter.notifyDataSetChanged();
            setRefreshIndeterminate(false);
        }
    };

    @SuppressLint("DefaultLocale")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_tab_pager);

        // An earlier instance is still recorded. This one builds a launch intent with NEW_TASK and
        // CLEAR_TOP, copies only the beacon, message, eventid and entryid extras, finishes, and
        // returns without setting up any views. The static is cleared first so the relaunched
        // instance passes this check.
        if (mMainActivity != null) {
            mMainActivity = null;
            Intent intent = new Intent(this, getClass());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                Beacon beacon = extras.getParcelable("dk.jaldedex.Beacon");
                if (beacon != null) {
                    intent.putExtra("dk.jaldedex.Beacon", (Parcelable) beacon);
                }
                String message = extras.getString("message");
                if (message != null) {
                    intent.putExtra("message", message);
                }
                String event_id = extras.getString("eventid");
                if (event_id != null) {
                    intent.putExtra("eventid", event_id);
                }
                String entry_id = extras.getString("entryid");
                if (entry_id != null) {
                    intent.putExtra("entryid", entry_id);
                }

                Set<String> keys = extras.keySet();
                for (String key : keys) {
                    Log.d("DEBUG", "Key: " + key + " Value: " + getIntent().getExtras().get(key));
                }
            }
            finish();
            startActivity(intent);

            return;
        }

        mMainActivity = this;

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Configuration configuration = getResources().getConfiguration();

        String st = "UNKNOWN";
        // The size bits and the long bit are read separately, so a normal long screen is logged as
        // NORMAL_LONG.
        switch (configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                st = "SMALL";
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                st = "NORMAL";
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                st = "LARGE";
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                st = "XLARGE";
                break;
            default:
                break;
        }

        boolean longS = (configuration.screenLayout & Configuration.SCREENLAYOUT_LONG_YES) > 0;
        if (longS) {
            st += "_LONG";
        }

        String dms = String.format("%dx%d@%.1f", (int)(metrics.widthPixels / metrics.density), (int)(metrics.heightPixels / metrics.density), metrics.density);

        Log.d("DEBUG", String.format("+-----------------------------------+"));
        Log.d("DEBUG", "| VERSION = " + Build.VERSION.SDK_INT);
        Log.d("DEBUG", String.format("| METRICS = %s", metrics.toString()));
        Log.d("DEBUG", String.format("| SCREENSIZE = %s", dms));
        Log.d("DEBUG", String.format("| SCREENLAYOUT = %s", st));
        Log.d("DEBUG", String.format("| LOCALE = %s", getResources().getConfiguration().locale));
        Log.d("DEBUG", String.format("| MODEL = %s", Build.MODEL));
        Log.d("DEBUG", String.format("| MANUFACTURER = %s", Build.MANUFACTURER));
        Log.d("DEBUG", String.format("+----------------------------------+"));

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        FIRAnalytics.setFIRInstance(mFirebaseAnalytics);
        Log.d("DEBUG", "FIR ID: " + FirebaseInstanceId.getInstance());

        FIRConfig.init(false);

        ActionBar bar = getSupportActionBar();
        bar.setDisplayHomeAsUpEnabled(false);
        bar.setHomeButtonEnabled(false);

        mTabPagerAdapter = new TabPagerAdapter(getSupportFragmentManager());

        // Bind Page Adapter
        mViewPager = (ViewPager)findViewById(R.id.pager);
        mViewPager.setAdapter(mTabPagerAdapter);

        // Jump to center screen if no location data has been detected yet.
        Location location = checkLastKnownLocation(false, false);
        if (location == null) {
            mViewPager.setCurrentItem(1);
        }

        // Bind the tabs to the ViewPager
        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip)findViewById(R.id.tabs);

        tabs.setViewPager(mViewPager);
        tabs.setTextSize(BLUtils.px(13));
        tabs.setDividerColorResource(R.color.lightgrey);
        tabs.setUnderlineColorResource(R.color.darkgrey);
        tabs.setUnderlineHeight(1);
        tabs.setIndicatorColorResource(R.color.colorPrimary);

        // initLoader reuses an existing loader with id 1 instead of starting a new fetch.
        getSupportLoaderManager().initLoader(1, null, eventInfoLoaderListener);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            Beacon beacon = extras.getParcelable("dk.jaldedex.Beacon");
            if (beacon != null) {
                didEnterBeaconRegion(beacon);
            }
            mPendingMessage = extras.getString("message");
            // A missing extra defaults to "0", which leaves no navigation pending.
            mPendingEventId = StringUtils.intValue(extras.getString("eventid", "0"));
            mPendingEntryId = StringUtils.intValue(extras.getString("entryid", "0"));

            // A message with no event id has no result screen to go to, so it is shown at once and
            // dropped. With an event id, it waits and is passed to ResultActivity.
            if (mPendingMessage != null && mPendingEventId == 0) {
                showAlertDialog("AthleteTRACKER", mPendingMessage);
                mPendingMessage = null;
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.events_menu, menu);
        MenuUtils.tintAllIcons(this, menu, R.color.actionBarTintColor);
        // The menu can be built after a loader has already started, so the spinner state is taken
        // from the loader manager here instead of assumed off.
        mRefresh = menu.findItem(R.id.action_refresh);
        setRefreshIndeterminate(getSupportLoaderManager().hasRunningLoaders());
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        if (id == R.id.action_refresh) {
            // The menu refresh always reloads the main list with id 1, whatever tab is shown.
            getSupportLoaderManager().restartLoader(1, null, eventInfoLoaderListener);
        } else if (id == R.id.action_search) {
            if (!isConnected()) {
                showNoticeDialog(NoticeDialogFragment.APP_DIALOG_NO_NETWORK);
            } else if (mEventInfo.getEvents().size() == 0) {
                showNoticeDialog(NoticeDialogFragment.RESULT_DIALOG_NO_RESULTS);
            } else {
                Intent intent = new Intent(getApplicationContext(), ULSearchEventActivity.class);
                ULEventsFragment fragment = (ULEventsFragment)mTabPagerAdapter.getActiveFragment(mViewPager);
                // If the current tab's fragment is not found or is not the registration type,
                // search gets the main event list.
                if (fragment != null && fragment.getEventListType() == ULEventsFragment.EVENT_FRAGMENT_TYPE_REGISTRATION) {
                    intent.putExtra("dk.jaldedex.event_list", mRegistrationInfo);
                } else {
                    intent.putExtra("dk.jaldedex.event_list", mEventInfo);
                }
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in, R.anim.hold);
                setSubActivityEnabled(true);
            }
        } else if (id == R.id.action_tracker) {
            Intent intent = new Intent(getApplicationContext(), ULTrackerConnectActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in, R.anim.hold);
            setSubActivityEnabled(true);
        } else if (id == R.id.action_prefs) {
            Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in, R.anim.hold);
            setSubActivityEnabled(true);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        mMainActivity = null;
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A destroyed instance (e.g. on rotation) is no longer the running one.
        if (mMainActivity == this) {
            mMainActivity = null;
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();

        if (! isSubActivety) {
            setSubActivityEnabled(false);
        }

        // A test-mode switch made while another screen was open is noticed on return. Clearing
        // mEventInfo makes the restarted loader show the progress dialog, as on first launch.
        if (App.getTestMode() != isTestMode) {
            isTestMode = App.getTestMode();
            if (isTestMode) {
                setDefaultTitle("TEST MODE");
            } else {
                setDefaultTitle(R.string.app_name);
            }
            mEventInfo = new EventInfo();
            getSupportLoaderManager().restartLoader(1, null, eventInfoLoaderListener);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (! isConnected()) {
            showNoticeDialog(NoticeDialogFragment.APP_DIALOG_NO_NETWORK);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        Log.d("DEBUG", "onConnected");
        checkLastKnownLocation(true, !didRequestLocationPermission());
    }

    @Override
    public void onLocationChanged(Location location) {
        super.onLocationChanged(location);
        // Lets the tab fragments reload with the updated mLastKnownLocation through
        // getItemPosition.
        mTabPagerAdapter.notifyDataSetChanged();
    }

    /**
     * Called when a swipe gesture triggers a refresh.
     */
    @Override
    public void onRefreshStarted(View view) {
        ULEventsFragment fragment = (ULEventsFragment)mTabPagerAdapter.getActiveFragment(mViewPager);
        // A swipe reloads only the list behind the current tab: id 2 for the registration tab, id
        // 1 otherwise.
        if (fragment.getEventListType() == ULEventsFragment.EVENT_FRAGMENT_TYPE_REGISTRATION) {
            getSupportLoaderManager().restartLoader(2, null, eventInfoLoaderListener);
        } else {
            getSupportLoaderManager().restartLoader(1, null, eventInfoLoaderListener);
        }
    }

    /**
     * mRefresh is null until the options menu is built, so before that only the dialog is handled.
     * Passing false also dismisses the progress dialog after DEFAULT_PROGRESS_DELAY.
     */
    private void setRefreshIndeterminate(boolean mode) {
        if (mRefresh != null) {
            if (mode) {
                mRefresh.setActionView(R.layout.actionbar_progress);
            } else {
                mRefresh.setActionView(null);
            }
        }
        if (!mode) {
            dismissProgressDialog(DEFAULT_PROGRESS_DELAY);
        }
    }

    public void setSubActivityEnabled(boolean isEnabled) {
        isSubActivety = isEnabled;
    }

    /**
     * PagerAdapter
     *
     * This the default ViewPager adapter which generates the three main event fragments
     */
    public class TabPagerAdapter extends FragmentPagerAdapter {
        FragmentManager mFragmentManager;

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
            mFragmentManager = fm;
        }

        @Override
        public Fragment getItem(int position) {
            // Page 2 is built from the registration list; pages 0 and 1 are built from the main
            // event list.
            if (position == 2) {
                return ULEventsFragment.newInstance(position, mRegistrationInfo);
            } else {
                return ULEventsFragment.newInstance(position, mEventInfo);
            }
        }

        @Override
        public int getItemPosition(Object object) {
            // Each call reloads the given fragment with the current lists and location as a side
            // effect. Returning POSITION_NONE for every object tells the ViewPager that each page
            // changed.
            if (object.getClass().equals(ULEventsFragment.class)) {
                ULEventsFragment fragment = (ULEventsFragment) object;

                if (fragment.getEventListType() == ULEventsFragment.EVENT_FRAGMENT_TYPE_REGISTRATION) {
                    fragment.reload(mRegistrationInfo, mLastKnownLocation, null);
                } else if (fragment.getEventListType() == ULEventsFragment.EVENT_FRAGMENT_TYPE_LATEST) {
                    fragment.reload(mEventInfo, mLastKnownLocation, mPendingNation);
                    mPendingNation = null;
                } else {
                    fragment.reload(mEventInfo, mLastKnownLocation, null);
                }
            }
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.events_near_me_title);
                case 1:
                    return getString(R.string.events_results_title);
                case 2:
                    return getString(R.string.events_registration_title);
                default:
                    return "";
            }
        }

        /**
         * Matches the tag FragmentPagerAdapter gives the fragments it adds, built from the pager's
         * view id and the item id, which by default is the position. getActiveFragment returns
         * null until the current page's fragment has been added.
         */
        private String makeFragmentName(int viewId, int index) {
            return "android:switcher:" + viewId + ":" + index;
        }
        public Fragment getActiveFragment(ViewPager container) {
            String name = makeFragmentName(container.getId(), container.getCurrentItem());
            return mFragmentManager.findFragmentByTag(name);
        }

    }

    public void checkRegistrationInfo() {
        // Loads the registration list only while it is still empty; initLoader keeps any existing
        // loader with id 2.
        if (mRegistrationInfo.getEvents().size() == 0) {
            getSupportLoaderManager().initLoader(2, null, eventInfoLoaderListener);
        }
    }

    public void loadLatestEventsForNation(String code) {
        // The code is used by the next getItemPosition call for the EVENT_FRAGMENT_TYPE_LATEST
        // tab.
        mPendingNation = code;
        mViewPager.setCurrentItem(1);
        mTabPagerAdapter.notifyDataSetChanged();
    }

    @Override
    public void navigateToEvent(int eventId) {
        // Looks only in the main list. When the event is found, it is stored in App as a one-event
        // EventInfo and as the selected event, any pending message and entry id go along as
        // extras, and all pending fields reset. When it is not found, the id is stored for
        // onLoadFinished to retry.
        EventData event = mEventInfo.getEventForEventId(eventId);
        if (event != null) {
            EventInfo eventInfo = new EventInfo();
            eventInfo.addEvent(event);
            App.setEventInfo(eventInfo);
            App.setSelectedEvent(event);
            Intent intent = new Intent(this, ResultActivity.class);
            if (mPendingMessage != null) {
                intent.putExtra("dk.jaldedex.message", mPendingMessage);
            }
            if (mPendingEntryId > 0) {
                intent.putExtra("dk.jaldedex.extra_participant_id", mPendingEntryId);
            }
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in, R.anim.hold);
            setSubActivityEnabled(true);
            mPendingEventId = 0;
            mPendingEntryId = 0;
            mPendingMessage = null;
        } else {
            mPendingEventId = eventId;
        }
    }

}
