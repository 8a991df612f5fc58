/*
 * Shows events in a list with sticky section headers, loaded in the background by EventInfoLoader
 * through the support LoaderManager under id 0. Loads begin at creation, from the refresh menu
 * item or from pull-to-refresh, and each finished load replaces mEventInfo and refills the adapter
 * through getDataToLoad. When the config_enableUpcommingEvents flag is set, two spinners filter
 * the list by completed or upcoming events and by year, and their callbacks run the same
 * getDataToLoad path. setRefreshIndeterminate keeps the refresh item's progress view and the
 * progress dialog in step with loader activity. Tapping an event hands a single-event EventInfo to
 * App and opens ResultActivity, and search passes the full list to SearchEventListActivity.
 */
package dk.jaldedex.common.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import dk.jaldedex.common.adapters.EventListAdapter;
import dk.jaldedex.common.data.App;
import dk.jaldedex.common.data.EventData;
import dk.jaldedex.common.data.EventInfo;
import dk.jaldedex.common.data.EventInfoLoader;
import dk.jaldedex.common.helpers.DateUtils;
import dk.jaldedex.common.helpers.MenuUtils;
import dk.jaldedex.lib.R;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class EventListActivity extends BaseDrawerActivity
        implements LoaderManager.LoaderCallbacks<EventInfo>,
        OnRefreshListener,
        AdapterView.OnItemClickListener,
        AdapterView.OnItemSelectedListener {

    /**
     * These values are spinner positions, matching the order of labels returned by
     * getEventTypeNames.
     */
    public static final int EVENT_TYPE_COMPLETED = 0;
    public static final int EVENT_TYPE_UPCOMING = 1;

    private EventListAdapter mAdapter;
    private PullToRefreshLayout mPullToRefreshLayout;
    private StickyListHeadersListView mStickyList;
    /**
     * Null until onCreateOptionsMenu runs, which can be after a load has already started, so every
     * use checks it.
     */
    private MenuItem mRefresh;
    /**
     * Starts as an empty EventInfo so the adapter and the loader's URL getters have an object to
     * read before the first load completes.
     */
    private EventInfo mEventInfo = new EventInfo();
    /**
     * Both spinners stay null when the filter flag is off, and getDataToLoad checks them before
     * use.
     */
    private Spinner mEventSpinner = null;
    private Spinner mSectionSpinner = null;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.event_list);
        setDefaultTitle(R.string.events_list_title);

        // onCreateLoader runs from here while mRefresh is still null, so on first start only the
        // progress dialog appears.
        getSupportLoaderManager().initLoader(0, null, this);

        mStickyList = (StickyListHeadersListView) findViewById(R.id.list);
        mStickyList.setEmptyView(findViewById(R.id.empty));

        // The adapter starts on the empty initial list and is refilled through reload when data
        // arrives.
        mAdapter = new EventListAdapter(this, mEventInfo.getEvents(), false);
        mStickyList.setAdapter(mAdapter);
        mStickyList.setOnItemClickListener(this);

        mPullToRefreshLayout = (PullToRefreshLayout) findViewById(R.id.ptr_layout);
        final StickyListViewDelegate delegate = new StickyListViewDelegate();

        ActionBarPullToRefresh.from(this)
                .theseChildrenArePullable(mStickyList)
                .useViewDelegate(StickyListHeadersListView.class, delegate)
                .listener(this)
                .setup(mPullToRefreshLayout);

        // With the flag off the filter row is never shown, the spinners stay null, and the whole
        // event list is displayed.
        if (getResources().getBoolean(R.bool.config_enableUpcommingEvents)) {
            findViewById(R.id.filters).setVisibility(View.VISIBLE);

            mEventSpinner = (Spinner)findViewById(R.id.spinner1);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, getEventTypeNames());
            adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
            mEventSpinner.setAdapter(adapter);
            mEventSpinner.setOnItemSelectedListener(this);

            mSectionSpinner = (Spinner)findViewById(R.id.spinner2);
            // getSectionNames reads mEventSpinner, so the event spinner must be set up before this
            // line.
            ArrayAdapter<String> sectionAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, getSectionNames());
            sectionAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
            mSectionSpinner.setAdapter(sectionAdapter);
            mSectionSpinner.setOnItemSelectedListener(this);
        }


        // A null savedInstanceState means a fresh start rather than a recreation such as a
        // rotation.
        if (savedInstanceState == null && !isConnected()) {
            showNoticeDialog(NoticeDialogFragment.APP_DIALOG_NO_NETWORK);
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.events_list_menu, menu);

        MenuUtils.tintAllIcons(this, menu, R.color.actionBarTintColor);

        mRefresh = menu.findItem(R.id.action_refresh);
        // If a load is already running when the menu is built, the item shows its progress view
        // immediately.
        setRefreshIndeterminate(getSupportLoaderManager().hasRunningLoaders());

        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.action_refresh) {
            // Unlike reload, this restarts the loader without checking connectivity first.
            getSupportLoaderManager().restartLoader(0, null, this);
        } else if (item.getItemId() == R.id.action_search) {
            if (!isConnected()) {
                showNoticeDialog(NoticeDialogFragment.APP_DIALOG_NO_NETWORK);
            } else if (mEventInfo.getEvents().size() == 0) {
                showNoticeDialog(NoticeDialogFragment.RESULT_DIALOG_NO_RESULTS);
            } else {
                Intent intent = new Intent(getApplicationContext(), SearchEventListActivity.class);
                intent.putExtra("dk.jaldedex.event_list", mEventInfo);
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in, R.anim.hold);
            }
        }

        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onBackPressed() {
        finish();
    }
    @Override
    public void onStop() {
        super.onStop();
    }
    @Override
    public void onRestart() {
        super.onRestart();
    }
    @Override
    public void onResume() {
        super.onResume();

        if (!isConnected()) {
            showNoticeDialog(NoticeDialogFragment.APP_DIALOG_NO_NETWORK);
        }
    }

    @Override
    public Loader<EventInfo> onCreateLoader(int id, Bundle args) {
        // The full-screen progress dialog appears only while the list is empty; a refresh over
        // existing data shows just the action-bar progress.
        setRefreshIndeterminate(true);
        if (mEventInfo.getEvents().size() == 0) {
            showProgressDialog(getString(R.string.events_loading_message));
        }
        // The URL is read from the current mEventInfo: the all-events URL when filters are
        // enabled, otherwise the plain list URL.
        if (getResources().getBoolean(R.bool.config_enableUpcommingEvents)) {
            return new EventInfoLoader(this, mEventInfo.getEventListAllUrl());
        } else {
            return new EventInfoLoader(this, mEventInfo.getEventListUrl());
        }
    }
    @Override
    public void onLoadFinished(final Loader<EventInfo> loader, final EventInfo eventInfo) {
        // A null result keeps the previous data on screen, yet the refresh indicators are still
        // cleared below.
        if (eventInfo != null) {
            mEventInfo = eventInfo;
            // Passing true rebuilds the year spinner from the newly loaded events.
            mAdapter.reload(getDataToLoad(true));
        }
        setRefreshIndeterminate(false);
        mPullToRefreshLayout.setRefreshComplete();
    }
    @Override
    public void onLoaderReset(final Loader<EventInfo> loader) {
        mAdapter.reload(null);
        setRefreshIndeterminate(false);
        mPullToRefreshLayout.setRefreshComplete();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        EventData selectedEvent = (EventData) mAdapter.getItem(position);
        if (selectedEvent == null) {
            showNoticeDialog(NoticeDialogFragment.APP_DIALOG_UNKNOWN_ERROR);
            return; // Bail.
        }

        EventInfo eventInfo = new EventInfo();
        eventInfo.addEvent(selectedEvent);
        App.setEventInfo(eventInfo);
        App.setSelectedEvent(selectedEvent);

        Intent detailsIntent = new Intent(this, ResultActivity.class);
        startActivity(detailsIntent);
        overridePendingTransition(R.anim.fade_in, R.anim.hold);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // A change of event type with a year selected resets the year to position 0 and lets that
        // spinner's own callback reload the list. With no year selected the list is reloaded here
        // directly and the year choices are rebuilt.
        if (parent.getId() == R.id.spinner1) {
            if (mSectionSpinner.getSelectedItemPosition() > 0) {
                // reloading dataset is done in section spinner listener
                mSectionSpinner.setSelection(0);
            } else {
                mAdapter.reload(getDataToLoad(true));
            }
        } else if (parent.getId() == R.id.spinner2) {
            // Passes false so the year spinner's adapter, and the choice just made, are left as
            // they are.
            mAdapter.reload(getDataToLoad(false));
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parentView) {

    }

    @Override
    public void onRefreshStarted(View view) {
        reload();
    }

    /**
     * With no network the loader is not restarted, and the pull indicator is stopped so it does
     * not keep spinning.
     */
    private void reload() {
        if (isConnected()) {
            getSupportLoaderManager().restartLoader(0, null, this);
            setRefreshIndeterminate(true);
        } else {
            showNoticeDialog(NoticeDialogFragment.APP_DIALOG_NO_NETWORK);
            mPullToRefreshLayout.setRefreshComplete();
        }
    }

    /**
     * Whenever refreshing ends the progress dialog is also dismissed after the default delay,
     * whether or not the menu exists yet.
     */
    private void setRefreshIndeterminate(boolean refreshing) {
        if (mRefresh != null) {
            if (refreshing) {
                mRefresh.setActionView(R.layout.actionbar_progress);
            } else {
                mRefresh.setActionView(null);
            }
        }
        if (!refreshing) {
            dismissProgressDialog(DEFAULT_PROGRESS_DELAY);
        }
    }

    /**
     * Filters in two stages: first by the type spinner (completed, upcoming, or all when filters
     * are off), then by the selected year. The year filter uses the year selection as it stood
     * before any rebuild of the year spinner that follows.
     */
    private List<EventData> getDataToLoad(boolean updateSectionFilters) {
        List<EventData> newData = null;
        if (mEventSpinner != null) {
            if (mEventSpinner.getSelectedItemPosition() == EVENT_TYPE_COMPLETED) {
                newData = mEventInfo.getCompletedEvents(updateSectionFilters);
            } else if (mEventSpinner.getSelectedItemPosition() == EVENT_TYPE_UPCOMING) {
                newData = mEventInfo.getFutureEvents(updateSectionFilters);
            } else {
                newData = mEventInfo.getEvents();
            }
        } else {
            newData = mEventInfo.getEvents();
        }

        // Position 0 is the all-years label, so only a position above 0 narrows the list to events
        // whose year string equals the selected label.
        if (mSectionSpinner != null && mSectionSpinner.getSelectedItemPosition() > 0) {
            List<EventData> sectionList = new ArrayList<EventData>();
            String season = (String)mSectionSpinner.getSelectedItem();
            for (EventData event : newData) {
                if (DateUtils.getYearString(event.getDate()).equals(season)) {
                    sectionList.add(event);
                }
            }
            newData = sectionList;
        }

        // The year choices are rebuilt from the current type selection only when asked to and only
        // when the filter spinners exist.
        if (updateSectionFilters && mSectionSpinner != null) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, getSectionNames());
            adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
            mSectionSpinner.setAdapter(adapter);
        }

        return newData;
    }

    private String[] getEventTypeNames() {
        return new String[] {
                getResources().getString(R.string.events_filter_completed_events_label),
                getResources().getString(R.string.events_filter_upcoming_events_label)
        };
    }

    /**
     * Position 0 is always the all-years label, followed by a year each time it differs from the
     * previous event's year. Only consecutive repeats are dropped, so events whose years read X,
     * X, Y, X produce all-years, X, Y, X. Each year appears once only when the events are grouped
     * by year.
     */
    private List<String> getSectionNames() {
        List<EventData> tempList = null;
        // mEventSpinner is read without a null check, so this is called only after the spinners
        // have been created.
        if (mEventSpinner.getSelectedItemPosition() == EVENT_TYPE_COMPLETED) {
            tempList = mEventInfo.getCompletedEvents(false);
        } else if (mEventSpinner.getSelectedItemPosition() == EVENT_TYPE_UPCOMING) {
            tempList = mEventInfo.getFutureEvents(false);
        } else {
            tempList = mEventInfo.getEvents();
        }

        List<String> seasonList = new ArrayList<String>();
        seasonList.add(getResources().getString(R.string.events_filter_all_years_label));
        String currentSeason = "";
        for (EventData data : tempList) {
            if (!DateUtils.getYearString(data.getDate()).equals(currentSeason)) {
                currentSeason = DateUtils.getYearString(data.getDate());
                seasonList.add(currentSeason);
            }
        }
        return seasonList;
    }

}
