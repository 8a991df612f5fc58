/*
 * Shows one of three event lists chosen by the type argument: events near the last known location,
 * the latest events, or events open for registration. The latest and registration lists are
 * filtered by a nation spinner. The adapter is built in onActivityCreated from the EventInfo
 * argument; afterwards the host ULEventsActivity pushes new data through reload, which also ends a
 * pull-to-refresh handled by that activity. mSelectedNationIndex and mSelectedNationName keep the
 * spinner state across reloads, with index 0 mapping to an empty name, and setUserVisibleHint
 * refreshes the page each time it becomes visible.
 */
package dk.jaldedex.common.activities;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import dk.jaldedex.common.data.App;
import dk.jaldedex.common.data.EventData;
import dk.jaldedex.common.data.EventInfo;
import dk.jaldedex.lib.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

public class ULEventsFragment extends Fragment implements AdapterView.OnItemClickListener,
        AdapterView.OnItemSelectedListener {

    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    private static final String ARG_EVENT_LIST_TYPE = "dk.jaldedex.eventlist_type";
    private static final String ARG_EVENT_INFO = "dk.jaldedex.eventinfo";
    private EventInfo mEventInfo;
    private ULEventsAdapter mAdapter;
    private StickyListHeadersListView mStickyList;
    private PullToRefreshLayout mPullToRefreshLayout;
    private int mEventListType;
    private ULEventsActivity mContext;
    /**
     * Becomes true once a nation name is chosen in the spinner, passed to reload, or found from
     * the device country; until then reload tries getDefaultNationName.
     */
    private boolean mDidSetDefaultNationName = false;
    /**
     * Makes checkRegistrationInfo run once per visible period of the registration page; it is
     * cleared when the page is hidden.
     */
    private boolean mDidCheckRegistrationInfo = false;
    public static final int EVENT_FRAGMENT_TYPE_NEAR_ME = 0;
    public static final int EVENT_FRAGMENT_TYPE_LATEST = 1;
    public static final int EVENT_FRAGMENT_TYPE_REGISTRATION = 2;
    /**
     * Spinner position, where index 0 is the all-nations label that getNationNames puts first.
     */
    private int mSelectedNationIndex = 0;
    private String mSelectedNationName = "";
    private Spinner mNationSpinner = null;
    private ArrayAdapter<String> mNationSpinnerAdapter = null;

    public static ULEventsFragment newInstance(int eventListType, EventInfo eventInfo) {
        ULEventsFragment f = new ULEventsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_EVENT_LIST_TYPE, eventListType);
        args.putParcelable(ARG_EVENT_INFO, eventInfo);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // A missing type falls back to the latest-events list.
        mEventListType = args.getInt(ARG_EVENT_LIST_TYPE, EVENT_FRAGMENT_TYPE_LATEST);
        mEventInfo = (EventInfo) args.getParcelable(ARG_EVENT_INFO);
        // The host must be a ULEventsActivity or this cast throws; the fragment calls its
        // location, dialog and loading methods.
        mContext = (ULEventsActivity) getActivity();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view;
        view = inflater.inflate(R.layout.events_fragment, container, false);
        mStickyList = (StickyListHeadersListView) view.findViewById(R.id.list);
        View emptyTextView = view.findViewById(R.id.empty);
        mStickyList.setEmptyView(emptyTextView);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mStickyList.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        }

        mPullToRefreshLayout = (PullToRefreshLayout) view.findViewById(R.id.ptr_layout);

        // set up pull-to-refresh on the list
        StickyListViewDelegate delegate = new StickyListViewDelegate();
        // The host activity is the refresh listener, so the activity answers a pull, and reload
        // later calls setRefreshComplete to end the indicator.
        ActionBarPullToRefresh.from(getActivity())
                .theseChildrenArePullable(mStickyList)
                .useViewDelegate(StickyListHeadersListView.class, delegate)
                .listener(mContext)
                .setup(mPullToRefreshLayout);

        // The nation filter exists only from Ice Cream Sandwich on; on older versions
        // mNationSpinner stays null and every spinner step is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            view.findViewById(R.id.filters).setVisibility(View.VISIBLE);
            mNationSpinner = (Spinner) view.findViewById(R.id.spinner1);
            mNationSpinnerAdapter = new ArrayAdapter<String>(mContext, R.layout.events_spinner_item, getNationNames());
            mNationSpinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
            mNationSpinner.setAdapter(mNationSpinnerAdapter);
            mNationSpinner.setOnItemSelectedListener(this);
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        // Near-me lists get year-only headers, and the other lists get month and year headers.
        if (mEventListType == EVENT_FRAGMENT_TYPE_NEAR_ME) {
            List<EventData> events = mEventInfo.getNearMeEvents(mContext.getLastKnownLocation());
            mAdapter = new ULEventsAdapter(getActivity(), events, false);
        } else {
            int limit = EventInfo.MAX_LATEST_EVENTS;
            if (mEventListType == EVENT_FRAGMENT_TYPE_REGISTRATION) {
                limit = EventInfo.MAX_REGISTRATION_EVENTS;
            }
            // An empty mSelectedNationName is the value this fragment uses for the all-nations
            // entry.
            List<EventData> events = mEventInfo.getLatestEventsForNationAndCode(mSelectedNationName, limit);
            mAdapter = new ULEventsAdapter(getActivity(), events, true);
        }

        mStickyList.setAdapter(mAdapter);
        mStickyList.setOnItemClickListener(this);

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // The hint can arrive before the fragment is attached; the isAdded check keeps
            // mContext and the views from being used then.
            if (isAdded()) {
                if (mEventListType == EVENT_FRAGMENT_TYPE_NEAR_ME) {
                    // Reloads only when the location service check passes. The near-me spinner is
                    // then reset to all nations, because picking a nation on this page opens
                    // another list instead of filtering.
                    if (mContext.checkLocationService(true)) {
                        reload(mEventInfo, mContext.getLastKnownLocation(), null);
                    }
                    mSelectedNationIndex = 0;
                } else if (mEventListType == EVENT_FRAGMENT_TYPE_REGISTRATION
                        && !mDidCheckRegistrationInfo) {
                    mContext.checkRegistrationInfo();
                    mDidCheckRegistrationInfo = true;
                }
                // Reapplies the stored position and redraws the spinner after the page was
                // off-screen.
                if (mNationSpinner != null) {
                    mNationSpinner.setSelection(mSelectedNationIndex);
                    mNationSpinnerAdapter.notifyDataSetChanged();
                }
            }
        } else {
            mDidCheckRegistrationInfo = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The near-me spinner is skipped, since its position is reset each time the page is shown.
        if (mNationSpinner != null && mEventListType != EVENT_FRAGMENT_TYPE_NEAR_ME) {
            mNationSpinner.setSelection(mSelectedNationIndex);
            mNationSpinnerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        final EventData data = (EventData) mAdapter.getItem(position);
        if (data == null) {
            mContext.showNoticeDialog(NoticeDialogFragment.APP_DIALOG_UNKNOWN_ERROR);
            return;
        }

        EventInfo eventInfo = new EventInfo();
        eventInfo.addEvent(data);

        // Registration rows open the event's URL in an external viewer, and rows without a URL do
        // nothing. Other lists open ResultActivity with a one-event EventInfo and the tapped event
        // stored in App.
        if (mEventListType == EVENT_FRAGMENT_TYPE_REGISTRATION) {
            if (data.getEventUrl() != null) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(data.getEventUrl())));
                getActivity().overridePendingTransition(R.anim.fade_in, R.anim.hold);
            }
        } else {
            App.setEventInfo(eventInfo);
            App.setSelectedEvent(data);

            startActivity(new Intent(getActivity(), ResultActivity.class));
            getActivity().overridePendingTransition(R.anim.fade_in, R.anim.hold);
            mContext.setSubActivityEnabled(true);
        }

    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Ignores reports of the position already stored, such as those from setSelection with an
        // unchanged index.
        if (parent.getId() == R.id.spinner1 && mSelectedNationIndex != position) {

            // In near-me mode a choice does not filter this list; the activity loads that nation's
            // latest events, and mSelectedNationIndex is left unchanged.
            if (mEventListType == EVENT_FRAGMENT_TYPE_NEAR_ME) {
                String nationName = getNationNames().get(position);
                mContext.loadLatestEventsForNation(nationName);
            } else {
                mSelectedNationIndex = position;
                mDidSetDefaultNationName = true;
                // Index 0 maps to an empty name. Any other position uses the label at that
                // position, which is also the value passed to getLatestEventsForNationAndCode.
                mSelectedNationName = mSelectedNationIndex > 0 ? getNationNames().get(mSelectedNationIndex) : "";
                // Before onActivityCreated there is no adapter yet; the stored name is then used
                // when the adapter is created.
                if (mAdapter != null) {
                    int limit = mEventListType == EVENT_FRAGMENT_TYPE_REGISTRATION ? EventInfo.MAX_REGISTRATION_EVENTS : EventInfo.MAX_LATEST_EVENTS;
                    List<EventData> events = mEventInfo.getLatestEventsForNationAndCode(mSelectedNationName, limit);
                    mAdapter.reload(events);
                }
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Applies new event data. nationName is used only by the latest list, and null keeps the
     * current choice. Without an adapter only mEventInfo is stored, and the refresh indicator is
     * left as it is.
     */
    public void reload(EventInfo eventInfo, Location location, String nationName) {
        mEventInfo = eventInfo;
        if (mAdapter != null) {
            if (mEventListType == EVENT_FRAGMENT_TYPE_NEAR_ME) {
                List<EventData> events = mEventInfo.getNearMeEvents(location);
                mAdapter.reload(events);
            } else if (mEventListType == EVENT_FRAGMENT_TYPE_REGISTRATION) {
                mAdapter.reload(mEventInfo.getLatestEventsForNationAndCode(mSelectedNationName, EventInfo.MAX_REGISTRATION_EVENTS));
            } else {
                if (nationName != null) {
                    mSelectedNationName = nationName;
                    mDidSetDefaultNationName = true;
                }
                mAdapter.reload(mEventInfo.getLatestEventsForNationAndCode(mSelectedNationName, EventInfo.MAX_LATEST_EVENTS));
            }
            mPullToRefreshLayout.setRefreshComplete();
        }
        // The spinner is rebuilt because its nation list is derived from the new events.
        if (mNationSpinner != null) {

            // For the filtered lists, tries the device's country until it works: the flag becomes
            // true only when a matching event was found, so a failed lookup is tried again on the
            // next reload.
            if (mEventListType != EVENT_FRAGMENT_TYPE_NEAR_ME && !mDidSetDefaultNationName) {
                mSelectedNationName = getDefaultNationName();
                mDidSetDefaultNationName = mSelectedNationName.length() > 0;
            }
            List<String> nations = getNationNames();
            mNationSpinnerAdapter = new ArrayAdapter<String>(mContext, R.layout.events_spinner_item, nations);
            mNationSpinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
            mNationSpinner.setAdapter(mNationSpinnerAdapter);
            if (mSelectedNationName.length() > 0) {
                // Searches from position 1, skipping the all-nations label; running past the end
                // without a match selects position 0.
                for (int i = 1; i <= nations.size(); i++) {
                    if (i < nations.size()) {
                        String name = nations.get(i);
                        if (mSelectedNationName.equals(name)) {
                            mNationSpinner.setSelection(i);
                            mNationSpinnerAdapter.notifyDataSetChanged();
                            break;
                        }
                    } else {
                        mNationSpinner.setSelection(0);
                    }
                }
            }
        }
    }

    /**
     * Builds the all-nations label followed by each distinct nation label in ascending
     * String.compareTo order, inserting each new label into the already sorted tail. Example:
     * events labelled DK, SE, DK, AT give the label, AT, DK, SE. These positions are the spinner
     * positions used by onItemSelected.
     */
    public List<String> getNationNames() {
        List<String> nations = new ArrayList<String>();
        nations.add(App.getStringRessource(R.string.events_all_nations_label));
        for (EventData event : mEventInfo.getEvents()) {
            for (int i = 1; i <= nations.size(); i++) {
                if (i >= nations.size()) {
                    nations.add(event.getNationNameAndCode());
                    break;
                } else {
                    String tmp = nations.get(i);
                    if (tmp.equals(event.getNationNameAndCode())) {
                        break;
                    }
                    if (tmp.compareTo(event.getNationNameAndCode()) > 0) {
                        nations.add(i, event.getNationNameAndCode());
                        break;
                    }
                }
            }
        }
        return nations;
    }

    /**
     * Takes the network country code, or the default locale's country when that is empty, and
     * returns the label of the first event whose country code matches it ignoring case. It returns
     * an empty string when no code is found, nothing matches, or any step throws.
     */
    public String getDefaultNationName() {
        try {
            String countryCode = "";
            TelephonyManager manager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
            if (manager.getNetworkCountryIso().length() > 0) {
                countryCode = manager.getNetworkCountryIso();
            } else {
                Locale l = Locale.getDefault();
                countryCode = l.getCountry();
            }

            Log.d("DEBUG", "CountryCode: " + countryCode);
            if (countryCode.length() > 0) {
                for (EventData event : mEventInfo.getEvents()) {
                    if (event.getCountryCode().equalsIgnoreCase(countryCode)) {
                        return event.getNationNameAndCode();
                    }
                }
            }
        } catch (Exception e) {
        }
        return "";
    }

    public int getEventListType() {
        return mEventListType;
    }
}
