/*
 * Shows one tab of race results (leaderboard, favourites or national standings, chosen by the type
 * argument) in a sticky-header list that a background loader fills. newInstance stores the tab
 * type and event index as arguments, onCreate reads them with the selected event, and onCreateView
 * builds the filter spinners and tracker button that suit the tab. Every spinner change,
 * pull-to-refresh, "load more" or new event data ends in reload, which restarts the loader with a
 * service URL built from the selected distance, category, split and record count. onLoadFinished
 * feeds the loaded runners to the list adapter, and on the favourites tab it syncs the stored
 * favourites file with the event's cache key. The host must be a ResultActivity, which this class
 * casts to and calls for reload timers, progress dialogs and event changes.
 */
package dk.jaldedex.common.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import dk.jaldedex.common.adapters.ResultListAdapter;
import dk.jaldedex.common.data.App;
import dk.jaldedex.common.data.EventData;
import dk.jaldedex.common.data.EventDistance;
import dk.jaldedex.common.data.EventSettings;
import dk.jaldedex.common.data.ResultData;
import dk.jaldedex.common.data.ResultDataLoader;
import dk.jaldedex.common.data.Runner;
import dk.jaldedex.common.helpers.ClassUtils;
import dk.jaldedex.common.helpers.DateUtils;
import dk.jaldedex.common.helpers.FileUtils;
import dk.jaldedex.lib.R;

import java.util.LinkedList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class ResultFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<ResultData>, Spinner.OnItemSelectedListener, AdapterView.OnItemClickListener, OnRefreshListener, View.OnClickListener {

	/**
	 * Preference key holding the last event cache key already applied to the favourites file;
	 * checkFavoritesFile compares it with the event's current cache key.
	 */
	private static final String 		PREFS_RESULTS_CACHE_KEY = 			"dk.jaldedex.results_cache_key";
	public static final String 			ARG_RESULT_FRAGMENT_TYPE = 			"dk.jaldedex.page";
	public static final String 			ARG_RESULT_FRAGMENT_EVENT_INDEX = 	"dk.jaldedex.event_index";

	/**
	 * Tab type values passed through ARG_RESULT_FRAGMENT_TYPE; they decide which panels, spinners,
	 * category lists and adapter behaviour the fragment uses.
	 */
	public static final int RESULT_FRAGMENT_TYPE_LEADERBOARD = 10;
	public static final int RESULT_FRAGMENT_TYPE_MEN = 11;
	public static final int RESULT_FRAGMENT_TYPE_WOMEN = 12;
	public static final int RESULT_FRAGMENT_TYPE_FAVORITES = 13;
	public static final int RESULT_FRAGMENT_TYPE_NATIONAL = 14;

	private StickyListHeadersListView 	mStickyList;
	private ResultListAdapter 			mAdapter;

	/**
	 * One of the RESULT_FRAGMENT_TYPE_* values, read from the arguments in onCreate, or 0 when the
	 * arguments cannot be read.
	 */
	private int 						mResultType;

	/**
	 * Host activity, cast once in onCreate, so the fragment can only be attached to a
	 * ResultActivity.
	 */
	private ResultActivity 				mContext;
	private PullToRefreshLayout 		mPullToRefreshLayout;
	private EventData 					mEventData;

	/**
	 * The selected event, distance, category and split are spinner positions; they feed
	 * getServiceUrl and are reset to 0 whenever the lists they index change.
	 */
	private int 						mSelectedEventIndex = 0;
	private int 						mSelectedDistanceIndex = 0;
	private int 						mSelectedCategoryIndex = 0;
	private int 						mSelectedSplitIndex = 0;
	/**
	 * Number of result rows to request; it starts at the event's top-results count, loadMore
	 * raises it in steps of 100 up to a maximum, and reload(…, true) puts it back.
	 */
	private int 						mSelectedRecordCount = 0;

	/**
	 * Set in onCreateLoader each time reload restarts the loader, so it always points at the
	 * newest loader.
	 */
	private ResultDataLoader 			mLoader;
	/**
	 * Last data delivered to onLoadFinished; the tracker button and the favourites file sync read
	 * the runners from here.
	 */
	private ResultData 					mResultData = null;

	private Spinner 					mEventSpinner = null;
	private Spinner 					mDistanceSpinner = null;
	private Spinner 					mCategorySpinner = null;
	private Spinner 					mSplitSpinner = null;

	private Button						mMapTrackerButton = null;
	private View						mMapTrackerBar = null;

	/**
	 * Lets onCreateView log the initial leaderboard filters only once, even when the view is built
	 * again for the same fragment instance.
	 */
	private boolean 					isFirstTimeLoad = true;

	/**
	 * Packs the tab type and event index into the argument bundle, which onCreate reads back; the
	 * fragment does nothing else with them here.
	 */
	public static ResultFragment newInstance(int type, int event) {
		ResultFragment f = new ResultFragment();

		Bundle args  = new Bundle();
		args.putInt(ARG_RESULT_FRAGMENT_TYPE, type);
		args.putInt(ARG_RESULT_FRAGMENT_EVENT_INDEX, event);
		f.setArguments(args);
		Log.d("DEBUG", String.format("Created ResultFragment: %d", type));

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Taken before the try block so it is set even when reading the arguments or event fails.
		mContext = (ResultActivity)getActivity();

		try {
			Bundle data = getArguments();

			mResultType = data.getInt(ARG_RESULT_FRAGMENT_TYPE, 0);
			mSelectedEventIndex = data.getInt(ARG_RESULT_FRAGMENT_EVENT_INDEX, 0);
			mEventData = App.getSelectedEvent();
			// The first request asks for the event's top-results count; loadMore grows it later.
			mSelectedRecordCount = mEventData.getEventSettings().getTopResultsCount();

		} catch (Exception e) {
			// Any failure above leaves an empty EventData built from default settings, so later
			// code that dereferences mEventData still has an object to work with.
			mEventData = new EventData(new EventSettings());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// The same layout serves every tab; the branches below only show or fill the panels a
		// given tab needs.
		View view = inflater.inflate(R.layout.result_fragment, container, false);

		mStickyList = (StickyListHeadersListView)view.findViewById(R.id.list);
		// The empty view appears automatically while the adapter has no rows, for example after
		// reload clears results.
		mStickyList.setEmptyView(view.findViewById(R.id.empty));

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			mStickyList.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
		}

		// Only the favourites tab swaps the empty-state text for a message about having no
		// favourites.
		if (mResultType == RESULT_FRAGMENT_TYPE_FAVORITES) {
			TextView noResultsView = (TextView) view.findViewById(R.id.noResultsLabel);
			noResultsView.setText(mContext.getResources().getString(R.string.results_no_favorites_label));
		}

		// Set up pull to refresh.
		mPullToRefreshLayout = (PullToRefreshLayout) view.findViewById(R.id.ptr_layout);

		// Set up the View Delegate.
		StickyListViewDelegate delegate = new StickyListViewDelegate();

		// Finally set up PTR.
		ActionBarPullToRefresh.from(getActivity())
			.theseChildrenArePullable(mStickyList)
			.useViewDelegate(StickyListHeadersListView.class, delegate)			
			.listener(this)
			.setup(mPullToRefreshLayout);

		// Attach spinners.
		if (mResultType == RESULT_FRAGMENT_TYPE_LEADERBOARD) {
			// Each spinner is created only when its config flag is on; spinners left null are
			// skipped in onItemSelected and setEventData.
			if (getResources().getBoolean(R.bool.config_enableResultCategories)) {
				view.findViewById(R.id.results_panel).setVisibility(View.VISIBLE);

				if (getResources().getBoolean(R.bool.config_enableResultEvents)) {
					mEventSpinner = (Spinner) view.findViewById(R.id.spinnerEvent);
					EventSpinnerAdapter eventSpinnerAdapter = new EventSpinnerAdapter(mContext, R.layout.spinner_item, mContext.getEventNames());
					eventSpinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

					mEventSpinner.setAdapter(eventSpinnerAdapter);
					mEventSpinner.setOnItemSelectedListener(this);
					// Restores the event index passed in newInstance; onItemSelected ignores the
					// callback this selection triggers when the position already matches
					// mSelectedEventIndex.
					mEventSpinner.setSelection(mSelectedEventIndex);

					if (isFirstTimeLoad) {
						getBaseActivity().logElement("results_filter_event", mContext.getShortEventName(mSelectedEventIndex), mContext.getSelectedEvent().getTitle());
					}
				}

				if (getResources().getBoolean(R.bool.config_enableResultDistances)) {
					mDistanceSpinner = (Spinner) view.findViewById(R.id.spinnerDistance);
					ArrayAdapter<String> distanceSpinnerAdapter = new ArrayAdapter<String>(mContext, R.layout.spinner_item, mEventData.getDistanceNames());
					distanceSpinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

					mDistanceSpinner.setAdapter(distanceSpinnerAdapter);
					mDistanceSpinner.setOnItemSelectedListener(this);
				}

				if (getResources().getBoolean(R.bool.config_enableResultCategories)) {
					mCategorySpinner = (Spinner) view.findViewById(R.id.spinnerCategory);
					// Leaderboard categories come from getCategoryNames; the national tab below
					// uses getNCCategoryNames instead.
					CategorySpinnerAdapter categorySpinnerAdapter = new CategorySpinnerAdapter(mContext, R.layout.spinner_item, mEventData.getCategoryNames(mSelectedDistanceIndex, true));
					categorySpinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

					mCategorySpinner.setAdapter(categorySpinnerAdapter);
					mCategorySpinner.setOnItemSelectedListener(this);
					mCategorySpinner.setSelection(mSelectedCategoryIndex);

					if (isFirstTimeLoad) {
						// Logs the start category only if the index is within the gender names,
						// since positions beyond them stand for distance categories, not genders.
						List<String> genders = mEventData.getGenderNames(mResultType == RESULT_FRAGMENT_TYPE_LEADERBOARD);

						if (genders.size() > mSelectedCategoryIndex) {
							getBaseActivity().logElement("results_filter_category", genders.get(mSelectedCategoryIndex), genders.get(mSelectedCategoryIndex));
						}
					}
				}

				if (getResources().getBoolean(R.bool.config_enableResultSplits)) {
					mSplitSpinner = (Spinner) view.findViewById(R.id.spinnerSplit);
					SplitSpinnerAdapter splitSpinnerAdapter = new SplitSpinnerAdapter(mContext, R.layout.spinner_item, mEventData.getSplitNames(mSelectedDistanceIndex));
					splitSpinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

					mSplitSpinner.setAdapter(splitSpinnerAdapter);
					mSplitSpinner.setOnItemSelectedListener(this);
					mSplitSpinner.setSelection(mSelectedSplitIndex);

					if (isFirstTimeLoad) {
						getBaseActivity().logElement("results_filter_split", App.getStringRessource(R.string.results_standings_label), App.getStringRessource(R.string.results_standings_label));
					}
				}

				// Cleared only in this leaderboard branch, so recreating the view skips the three
				// initial filter logs above.
				isFirstTimeLoad = false;
			}
		}

		// The favourites tab uses the event spinner and tracker button, with two tracking modes
		// chosen by config flags and the live tracking mode checked first.
		if (mResultType == RESULT_FRAGMENT_TYPE_FAVORITES) {
			if (getResources().getBoolean(R.bool.config_enableLiveTracking)) {
				view.findViewById(R.id.favorites_panel).setVisibility(View.VISIBLE);

				if (getResources().getBoolean(R.bool.config_enableResultEvents)) {
					mEventSpinner = (Spinner) view.findViewById(R.id.event_spinner);
					EventSpinnerAdapter eventSpinnerAdapter = new EventSpinnerAdapter(mContext, R.layout.spinner_item, mContext.getEventNames());
					eventSpinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

					mEventSpinner.setAdapter(eventSpinnerAdapter);
					mEventSpinner.setOnItemSelectedListener(this);
					mEventSpinner.setSelection(mSelectedEventIndex);
				}

				mMapTrackerButton = (Button) view.findViewById(R.id.trackButton);
				mMapTrackerButton.setOnClickListener(this);
				mMapTrackerButton.setTransformationMethod(null);

				// A status above 0 enables the button. Above 100, with at least one distance, the
				// label depends on the first distance's end date: a negative interval from
				// DateUtils selects the view-map label, otherwise the live-tracker label.
				if(mEventData.getStatus() > 0) {
					mMapTrackerButton.setEnabled(true);

					// This branch reads the first distance. The event from the event list has none
					// until its event info has loaded; setEventData sets the label again then.
					if (mEventData.getStatus() > 100 && mEventData.getDistances().size() > 0) {
						EventDistance ed = mEventData.getDistances().get(0);
						long timeSinceIL = DateUtils.getTimeIntervalSinceNow(ed.getDistanceEndDate());

						if (timeSinceIL < 0) {
							mMapTrackerButton.setText(R.string.results_view_map_button);
						} else {
							mMapTrackerButton.setText(R.string.results_live_tracker_button);
						}
					} else {
						mMapTrackerButton.setText(R.string.results_live_tracker_button);
					}
				} else {
					// Status 0 or lower disables the button and shows the no-map-data label
					// instead.
					mMapTrackerButton.setEnabled(false);
					mMapTrackerButton.setText(R.string.results_no_map_data_label);
				}
			} else if (getResources().getBoolean(R.bool.config_enableUltimateLiveTracking)) {
				if (getResources().getBoolean(R.bool.config_enableResultEvents)) {
					mEventSpinner = (Spinner) view.findViewById(R.id.event_spinner);
					EventSpinnerAdapter eventSpinnerAdapter = new EventSpinnerAdapter(mContext, R.layout.spinner_item, mContext.getEventNames());
					eventSpinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

					mEventSpinner.setAdapter(eventSpinnerAdapter);
					mEventSpinner.setOnItemSelectedListener(this);
					mEventSpinner.setSelection(mSelectedEventIndex);
				}

				// In this mode the tracker bar stays as laid out here; updateEventData and
				// setEventData show it when the event uses the map tracker.
				mMapTrackerBar = view.findViewById(R.id.favorites_panel);
				mMapTrackerButton = (Button) view.findViewById(R.id.trackButton);
				mMapTrackerButton.setText(R.string.results_live_tracker_disabled_button);
				mMapTrackerButton.setOnClickListener(this);
				mMapTrackerButton.setTransformationMethod(null);
			}
		}

		// The national tab mirrors the leaderboard spinners but uses the NC category list and does
		// not restore saved selections or log the initial filters.
		if (mResultType == RESULT_FRAGMENT_TYPE_NATIONAL) {
			if (getResources().getBoolean(R.bool.config_enableResultCategories)) {
				view.findViewById(R.id.results_panel).setVisibility(View.VISIBLE);

				if (getResources().getBoolean(R.bool.config_enableResultEvents)) {
					mEventSpinner = (Spinner) view.findViewById(R.id.spinnerEvent);
					EventSpinnerAdapter eventSpinnerAdapter = new EventSpinnerAdapter(mContext, R.layout.spinner_item, mContext.getEventNames());
					eventSpinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

					mEventSpinner.setAdapter(eventSpinnerAdapter);
					mEventSpinner.setOnItemSelectedListener(this);
					mEventSpinner.setSelection(mSelectedEventIndex);
				}

				if (getResources().getBoolean(R.bool.config_enableResultDistances)) {
					mDistanceSpinner = (Spinner) view.findViewById(R.id.spinnerDistance);
					ArrayAdapter<String> distanceSpinnerAdapter = new ArrayAdapter<String>(mContext, R.layout.spinner_item, mEventData.getDistanceNames());
					distanceSpinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

					mDistanceSpinner.setAdapter(distanceSpinnerAdapter);
					mDistanceSpinner.setOnItemSelectedListener(this);
				}

				if (getResources().getBoolean(R.bool.config_enableResultCategories)) {
					mCategorySpinner = (Spinner) view.findViewById(R.id.spinnerCategory);
					CategorySpinnerAdapter categorySpinnerAdapter = new CategorySpinnerAdapter(mContext, R.layout.spinner_item, mEventData.getNCCategoryNames(mSelectedDistanceIndex, true));
					categorySpinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

					mCategorySpinner.setAdapter(categorySpinnerAdapter);
					mCategorySpinner.setOnItemSelectedListener(this);
				}

				if (getResources().getBoolean(R.bool.config_enableResultSplits)) {
					mSplitSpinner = (Spinner) view.findViewById(R.id.spinnerSplit);
					SplitSpinnerAdapter splitSpinnerAdapter = new SplitSpinnerAdapter(mContext, R.layout.spinner_item, mEventData.getSplitNames(mSelectedDistanceIndex));
					splitSpinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

					mSplitSpinner.setAdapter(splitSpinnerAdapter);
					mSplitSpinner.setOnItemSelectedListener(this);
				}
			}
		}

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The adapter is built through ClassUtils from the tab type, and only now, since the list
		// view must already exist from onCreateView.
		mAdapter = (ResultListAdapter)ClassUtils.createExtendedClass(ResultListAdapter.class, getActivity(), mResultType);
		mStickyList.setAdapter(mAdapter);
		mStickyList.setOnItemClickListener(this);

		// Loads straight away only if the fragment is already visible; hidden pages load when
		// setUserVisibleHint reports them visible.
		if (isVisible()) {
			reload(false, false);
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		// isAdded guards against calls before onCreate has set mContext, since the pager may call
		// this before the fragment is attached.
		if (isVisibleToUser && isAdded()) {
			mContext.reloadResults(false, true);

			if (mStickyList != null) {
				// Jumps the list back to its first row each time the page becomes visible.
				mStickyList.setSelection(0);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.trackButton) {
			// Needs loaded favourites: none shows the no-favourites dialog, and more than 10 shows
			// the too-many dialog instead of opening a map.
			if (mResultData != null && mResultData.getResults().size() > 0) {
				if (mResultData.getResults().size() > 10) {
					NoticeDialogFragment.showDialog(getFragmentManager(), NoticeDialogFragment.RESULT_DIALOG_TOO_MANY_FAVORITES);
				} else {
					// The map screen opens only after the activity reports Google Play services as
					// available; the loaded results go with it as an extra.
					if (mContext.isGooglePlayServiceAvailable(true)) {
						if (getResources().getBoolean(R.bool.config_enableLiveTracking)) {
							Intent trackerIntent = ClassUtils.createIntent(getActivity().getApplicationContext(), LiveTrackerActivity.class);
							trackerIntent.putExtra("dk.jaldedex.extra_results_data", mResultData);

							startActivity(trackerIntent);
							getActivity().overridePendingTransition(R.anim.fade_in, R.anim.hold);
						} else if (getResources().getBoolean(R.bool.config_enableUltimateLiveTracking)) {
							Intent trackerIntent = ClassUtils.createIntent(getActivity().getApplicationContext(), MapsActivityUL.class);
							trackerIntent.putExtra("dk.jaldedex.extra_results_data", mResultData);

							startActivity(trackerIntent);
							getActivity().overridePendingTransition(R.anim.fade_in, R.anim.hold);
						}
					}
				}
			} else {
				NoticeDialogFragment.showDialog(getFragmentManager(), NoticeDialogFragment.RESULT_DIALOG_NO_FAVORITES);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Rows with view type 0 are ignored; every other row is treated as a Runner and opens the
		// participant screen.
		if(mAdapter.getItemViewType(position) != 0) {
			// Stops automatic result reloads before leaving for the participant screen.
			mContext.clearReloadTimer();

			Runner runner = (Runner)mAdapter.getItem(position);

			Intent intent = ClassUtils.createIntent(getActivity().getApplicationContext(), ParticipantActivity.class);
			intent.putExtra("dk.jaldedex.extra_participant_data", runner);

			// Check if map should be enabled or not.
			if (getResources().getBoolean(R.bool.config_enableLiveTracking)) {
				// In live tracking mode the map is allowed only when this event is the settings'
				// main event; in the other tracking mode the event's own map tracker flag decides.
				intent.putExtra("dk.jaldedex.event_map", mEventData.getEventId() == mEventData.getEventSettings().getMainEventId());
			} else if (getResources().getBoolean(R.bool.config_enableUltimateLiveTracking)) {
				intent.putExtra("dk.jaldedex.event_map", mEventData.useMapTracker());
			}

			if (mContext.getShareLogo() != null) {
				intent.putExtra("dk.jaldedex.event_logo", mContext.getShareLogo());
			}

			getActivity().startActivity(intent);
			getActivity().overridePendingTransition(R.anim.fade_in, R.anim.hold);
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Each branch checks the spinner id; the position-equals-selection test skips the
		// callbacks that setSelection and new adapters fire when nothing has changed.
		if (getResources().getBoolean(R.bool.config_enableResultEvents) && parent.getId() == R.id.spinnerEvent) {
			if (mSelectedEventIndex != position) {
				mSelectedEventIndex = position;

				// Captured before the reset below, so the log further down only fires when a
				// non-default category was actually dropped.
				boolean isCategoryChanged = mSelectedCategoryIndex > 0;

				// Important to reset category index before adapter is set!
				if(mCategorySpinner != null) {
					mSelectedCategoryIndex = 0;

					CategorySpinnerAdapter categorySpinnerAdapter;

					// Leaderboard tabs list getCategoryNames, other tabs getNCCategoryNames, both
					// for the current distance.
					categorySpinnerAdapter = new CategorySpinnerAdapter(mContext, R.layout.spinner_item, mResultType == RESULT_FRAGMENT_TYPE_LEADERBOARD ? mEventData.getCategoryNames(mSelectedDistanceIndex, true) : mEventData.getNCCategoryNames(mSelectedDistanceIndex, true));
					categorySpinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
					mCategorySpinner.setAdapter(categorySpinnerAdapter);
				}

				boolean isSplitChanged = mSelectedSplitIndex > 0;

				if(mSplitSpinner != null) {
					mSelectedSplitIndex = 0;

					SplitSpinnerAdapter splitSpinnerAdapter;

					splitSpinnerAdapter = new SplitSpinnerAdapter(mContext, R.layout.spinner_item, mEventData.getSplitNames(mSelectedDistanceIndex));
					splitSpinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
					mSplitSpinner.setAdapter(splitSpinnerAdapter);
				}

				// This branch does not call reload; the activity's changeEvent takes over the
				// switch to the new event.
				mContext.changeEvent(mSelectedEventIndex);
				getBaseActivity().logElement("results_filter_event", mContext.getShortEventName(position), mContext.getSelectedEvent().getTitle());

				if (isCategoryChanged) {
					List<String> names = mEventData.getGenderNames(mResultType == RESULT_FRAGMENT_TYPE_LEADERBOARD);
					if (names.size() > 0) {
						getBaseActivity().logElement("results_filter_category", names.get(0), names.get(0));
					}
				}

				if (isSplitChanged) {
					getBaseActivity().logElement("results_filter_split", App.getStringRessource(R.string.results_standings_label), App.getStringRessource(R.string.results_standings_label));
				}
			}
		} else if (getResources().getBoolean(R.bool.config_enableResultDistances) && parent.getId() == R.id.spinnerDistance) {
			if (mSelectedDistanceIndex != position) {
				mSelectedDistanceIndex = position;

				// Important to reset category index before adapter is set!
				if(mCategorySpinner != null) {
					mSelectedCategoryIndex = 0;

					CategorySpinnerAdapter categorySpinnerAdapter = new CategorySpinnerAdapter(mContext, R.layout.spinner_item, mResultType == RESULT_FRAGMENT_TYPE_LEADERBOARD ? mEventData.getCategoryNames(mSelectedDistanceIndex, true) : mEventData.getNCCategoryNames(mSelectedDistanceIndex, true));
					categorySpinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
					mCategorySpinner.setAdapter(categorySpinnerAdapter);
				}

				if(mSplitSpinner != null) {
					mSelectedSplitIndex = 0;

					SplitSpinnerAdapter splitSpinnerAdapter = new SplitSpinnerAdapter(mContext, R.layout.spinner_item, mEventData.getSplitNames(mSelectedDistanceIndex));
					splitSpinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
					mSplitSpinner.setAdapter(splitSpinnerAdapter);
				}

				reload(true, true);
			}
		} else if (getResources().getBoolean(R.bool.config_enableResultCategories) && parent.getId() == R.id.spinnerCategory) {
			if (mSelectedCategoryIndex != position) {
				mSelectedCategoryIndex = position;

				reload(true, true);

				List<String> names = mEventData.getGenderNames(mResultType == RESULT_FRAGMENT_TYPE_LEADERBOARD);

				// Category positions list the gender names first and the distance's categories
				// after them. With 2 gender names, position 3 maps to category index 1 of the
				// selected distance.
				if (position < names.size()) {
					getBaseActivity().logElement("results_filter_category", names.get(position), names.get(position));
				} else {
					int index = position - names.size();
					EventDistance dist = mEventData.getDistances().get(mSelectedDistanceIndex);

					if (mResultType == RESULT_FRAGMENT_TYPE_NATIONAL) {
						getBaseActivity().logElement("results_filter_category", dist.getNCCategories().get(index).getCategoryId(), dist.getNCCategories().get(index).getCategoryId());
					} else {
						getBaseActivity().logElement("results_filter_category", dist.getCategories().get(index).getCategoryId(), dist.getCategories().get(index).getCategoryId());
					}
				}
			}
		} else if (getResources().getBoolean(R.bool.config_enableResultSplits) && parent.getId() == R.id.spinnerSplit) {
			if (mSelectedSplitIndex != position) {
				mSelectedSplitIndex = position;

				reload(true, true);

				// Position 0 is the overall standings; position n stands for split n-1 of the
				// selected distance, as in SplitSpinnerAdapter.
				if (position == 0) {
					getBaseActivity().logElement("results_filter_split", App.getStringRessource(R.string.results_standings_label), App.getStringRessource(R.string.results_standings_label));
				} else {
					EventDistance dist = mEventData.getDistances().get(mSelectedDistanceIndex);
					getBaseActivity().logElement("results_filter_split", dist.getSplits().get(position-1).getTitle(), dist.getSplits().get(position-1).getTitle());
				}

			}
		} else if (parent.getId() == R.id.event_spinner) {
			if (mSelectedEventIndex != position) {
				mSelectedEventIndex = position;
				mContext.changeEvent(mSelectedEventIndex);
			}
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	@Override
	public void onRefreshStarted(View view) {
		mContext.reloadResults(false, true);

		// Offline, no load will finish, so the pull indicator is stopped here at once; otherwise
		// onLoadFinished or onLoaderReset stops it.
		if (mContext.isConnected() == false) {
			mPullToRefreshLayout.setRefreshComplete();
		}
	}

	@Override
	public Loader<ResultData> onCreateLoader(int loaderId, Bundle args) {
		// The loader gets the URL built from the current filter state; reload sets it again right
		// after restarting.
		mLoader = new ResultDataLoader(mContext, mResultType, getServiceUrl(mResultType), mEventData);
		return mLoader;
	}

	@Override
	public void onLoadFinished(Loader<ResultData> loader, ResultData data) {
		// A null result skips the list update, but the refresh indicators are still cleared and
		// the reload timer checked below.
		if (data != null) {
			mResultData = data;
			EventDistance dist = null;
			boolean more = false;

			// The "more" flag is only worked out when the selected distance exists in the event
			// data; otherwise it stays false.
			if (mSelectedDistanceIndex < mEventData.getDistances().size()) {
				dist = mEventData.getDistances().get(mSelectedDistanceIndex);

				// The upper limit comes from the live maximum while the distance is live,
				// otherwise from the top-results maximum.
				int max = mEventData.isLive(dist.getDistanceId()) ?
					mEventData.getEventSettings().getMaxLiveResultsCount() :
					mEventData.getEventSettings().getMaxTopResultsCount();

				// More rows are offered when the page came back full and the limit is not reached.
				// With 100 requested, 100 returned and a maximum of 500 this is true; with 80
				// returned it is false.
				more = data.getResults().size() >= mSelectedRecordCount &&
					mSelectedRecordCount < max;
			}

			if (mAdapter != null) {
				if (mSelectedSplitIndex > 0 && dist != null) {
					// With a split selected the adapter gets that split's title and no front
					// runner; position n maps to split n-1.
					mAdapter.reload(data.getResults(), mEventData, dist.getSplits().get(mSelectedSplitIndex-1).getTitle(), more, null);
				} else {
					if (mResultType == RESULT_FRAGMENT_TYPE_LEADERBOARD) {
						// Only the leaderboard's standings view passes a front runner to the
						// adapter.
						mAdapter.reload(data.getResults(), mEventData, null, more, getFrontRunner(data));
					} else {
						mAdapter.reload(data.getResults(), mEventData, null, more, null);
					}
				}
			}

			// Runs after the adapter update; it returns at once unless this is the favourites tab
			// of the main event.
			checkFavoritesFile();
		}

		mContext.setRefreshIndeterminate(false);
		mContext.checkReloadTimer();
		mPullToRefreshLayout.setRefreshComplete();
	}

	/**
	 * Returns the first runner only when it has a race record; an empty list or a first runner
	 * without one gives null.
	 */
	public Runner getFrontRunner(ResultData data) {
		if (data.getResults().size() > 0) {
			Runner r = data.getResults().get(0);

			if (r.getResults().getRaceRecord() != null) {
				return r;
			}
		}

		return null;
	}

	@Override
	public void onLoaderReset(Loader<ResultData> loader) {
		mContext.setRefreshIndeterminate(false);
		mContext.clearReloadTimer();
		mPullToRefreshLayout.setRefreshComplete();
	}

	/**
	 * Builds the URL from the fragment's own tab type and current filter indices; the passed
	 * service id is not used in building it.
	 */
	public String getServiceUrl(int serviceId) {
		return mEventData.getResultsUrl(mResultType, mEventData.getEventSettings(), mSelectedDistanceIndex, mSelectedCategoryIndex, mSelectedSplitIndex, mSelectedRecordCount);
	}

	/********************/
	/* Favorites method */
	/********************/
	public void checkFavoritesFile() {
		// Only runs for live event/favorites tab.
		if (mResultType == RESULT_FRAGMENT_TYPE_FAVORITES &&
			mEventData.getEventId() == mEventData.getEventSettings().getMainEventId()) {

			// The stored key defaults to 0, so any positive cache key triggers one sync on a fresh
			// install.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
			int diff = prefs.getInt(PREFS_RESULTS_CACHE_KEY, 0);

			// Check if there was some change to the favorites file.
			if (mEventData.getEventSettings().getCacheKey() > diff) {
				LinkedList<String> topics = new LinkedList<String>();

				// Add default channel.
				topics.add("");

				if (prefs.getBoolean("pref_push_alerts", false)) {
					topics.add("ch_alerts");
				}

				if (prefs.getBoolean("pref_push_info", false)) {
					topics.add("ch_info");
				}

				if (prefs.getBoolean("pref_push_favorites", false)) {
					topics.add("ch_favorites");
				}

				if (prefs.getBoolean("pref_beacons_enabled", false)) {
					topics.add("ch_beacons");
				}

				// Runner identity ids are joined with commas, for example ids a and b become
				// "a,b", and this text replaces the event's favourites file.
				String identityIds = "";

				// A cache key ending in 999 clears all favorites.
				if (mEventData.getEventSettings().getCacheKey() % 1000 != 999) {
					for (Runner r : mResultData.getResults()) {
						if (identityIds.length() == 0) {
							identityIds = r.getIdentityId(false);
						} else {
							identityIds += "," + r.getIdentityId(false);
						}
						topics.add(String.format("ch_%d_%s", mEventData.getEventId(), r.getRaceNo()));
					}
				}

				FileUtils.writeTextFile(mContext, identityIds, mEventData.getFavoritesFileName());

				SharedPreferences.Editor spe = prefs.edit();
				// Storing the applied key stops the same favourites change from being synced again
				// on the next load.
				spe.putInt(PREFS_RESULTS_CACHE_KEY, mEventData.getEventSettings().getCacheKey());
				spe.commit();

				// Reloads so the favourites list is fetched again after the file has been
				// rewritten.
				reload(true, true);
			}
		}
	}

	/**
	 * Shows a short event name for each position instead of the full names it was built with,
	 * reusing a TextView row when one is given.
	 */
	public class EventSpinnerAdapter extends ArrayAdapter<String> {

		public EventSpinnerAdapter(Context context, int textViewResourceId, String[] objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView text;

			if (convertView instanceof TextView) {
				text = (TextView) convertView;
			} else {
				// Inflates with the parent but does not attach, as an adapter row must be returned
				// unattached.
				LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				text = (TextView) inflater.inflate(R.layout.spinner_item, parent, false);
			}

			text.setText(mContext.getShortEventName(position));
			return text;
		}
	}

	/**
	 * Labels the category spinner: positions below the gender name count show gender names, later
	 * positions show the category id of the selected distance's categories, using the NC list on
	 * the national tab.
	 */
	public class CategorySpinnerAdapter extends ArrayAdapter<String> {

		public CategorySpinnerAdapter(Context context, int textViewResourceId,
				List<String> objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView text;

			if (convertView instanceof TextView) {
				text = (TextView) convertView;
			} else {
				LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				text = (TextView) inflater.inflate(R.layout.spinner_item, parent, false);
			}

			List<String> names = mEventData.getGenderNames(mResultType == RESULT_FRAGMENT_TYPE_LEADERBOARD);

			if (position < names.size()) {
				text.setText(names.get(position));
			} else {
				int index = position - names.size();
				// Reads the distance selected now, so onItemSelected must reset category and split
				// adapters whenever mSelectedDistanceIndex changes.
				EventDistance dist = mEventData.getDistances().get(mSelectedDistanceIndex);

				if (mResultType == RESULT_FRAGMENT_TYPE_NATIONAL) {
					text.setText(dist.getNCCategories().get(index).getCategoryId());
				} else {
					text.setText(dist.getCategories().get(index).getCategoryId());
				}
			}

			return text;
		}
	}

	/**
	 * Position 0 shows the standings label; position n shows the title of split n-1 of the
	 * selected distance.
	 */
	public class SplitSpinnerAdapter extends ArrayAdapter<String> {
		public SplitSpinnerAdapter(Context context, int textViewResourceId, List<String> objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView text;

			if (convertView instanceof TextView) {
				text = (TextView) convertView;
			} else {
				LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				text = (TextView) inflater.inflate(R.layout.spinner_item, parent, false);
			}

			if (position == 0) {
				text.setText(App.getStringRessource(R.string.results_standings_label));
			} else {
				text.setText(mEventData.getDistances().get(mSelectedDistanceIndex).getSplits().get(position-1).getTitle());
			}

			return text;
		}
	}

	/*******************************/
	/* Methods for use by Activity */
	/*******************************/
	public void updateEventData(EventData eventData) {
		// Replaces the event data without resetting filters or reloading; it only refreshes the
		// tracker controls, and does nothing while the fragment is detached.
		if (isAdded()) {
			mEventData = eventData;

			// Only the favourites tab binds the tracker button.
			if (getResources().getBoolean(R.bool.config_enableLiveTracking) && mResultType == RESULT_FRAGMENT_TYPE_FAVORITES) {
				if(mEventData.getStatus() > 0) {
					mMapTrackerButton.setEnabled(true);

					if (mEventData.getStatus() > 100 && mEventData.getDistances().size() > 0) {
						EventDistance ed = mEventData.getDistances().get(0);
						long timeSinceIL = DateUtils.getTimeIntervalSinceNow(ed.getDistanceEndDate());

						if (timeSinceIL < 0) {
							mMapTrackerButton.setText(R.string.results_view_map_button);
						} else {
							mMapTrackerButton.setText(R.string.results_live_tracker_button);
						}
					} else {
						mMapTrackerButton.setText(R.string.results_live_tracker_button);
					}
				} else {
					mMapTrackerButton.setEnabled(false);
					mMapTrackerButton.setText(R.string.results_no_map_data_label);
				}
			} else if (getResources().getBoolean(R.bool.config_enableUltimateLiveTracking)) {
				// In the other tracking mode the bar is shown once the event uses the map tracker,
				// and the button is enabled only when the event has segment map data.
				if (mEventData.useMapTracker() && mMapTrackerBar != null) {
					mMapTrackerBar.setVisibility(View.VISIBLE);
				}

				if (mResultType == RESULT_FRAGMENT_TYPE_FAVORITES) {
					if (mMapTrackerButton != null) {
						mMapTrackerButton.setEnabled(mEventData.isSegmentMapData());
						mMapTrackerButton.setText(R.string.results_live_tracker_button);
					}
				}
			}
		}
	}

	/**
	 * Switches the fragment to another event: replaces the data and event index, rebuilds every
	 * present spinner, resets filter indices, reloads, then refreshes the tracker controls.
	 */
	public void setEventData(EventData eventData, int eventIndex) {
		if (isAdded()) {
			mEventData = eventData;
			mSelectedEventIndex = eventIndex;

			if (mEventSpinner != null) {
				EventSpinnerAdapter eventSpinnerAdapter = new EventSpinnerAdapter(mContext, R.layout.spinner_item, mContext.getEventNames());
				eventSpinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
				mEventSpinner.setAdapter(eventSpinnerAdapter);
				// New adapter first, then the selection, so the index refers to the new event
				// list.
				mEventSpinner.setSelection(mSelectedEventIndex);
			}

			// Only the leaderboard and national tabs have distance, category and split filters to
			// reset for the new event.
			if (mResultType == RESULT_FRAGMENT_TYPE_LEADERBOARD || mResultType == RESULT_FRAGMENT_TYPE_NATIONAL) {
				// Reset distance, category and split index so they fit the new data.
				mSelectedDistanceIndex = 0;

				if(mDistanceSpinner != null) {
					ArrayAdapter<String> distanceSpinnerAdapter;

					distanceSpinnerAdapter = new ArrayAdapter<String>(mContext, R.layout.spinner_item, mEventData.getDistanceNames());
					distanceSpinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
					mDistanceSpinner.setAdapter(distanceSpinnerAdapter);
				}

				if(mCategorySpinner != null) {
					mSelectedCategoryIndex = 0;

					CategorySpinnerAdapter categorySpinnerAdapter;
					List<String> names = mResultType == RESULT_FRAGMENT_TYPE_LEADERBOARD ?
							mEventData.getCategoryNames(mSelectedDistanceIndex, true) :
							mEventData.getNCCategoryNames(mSelectedDistanceIndex, true);

					categorySpinnerAdapter = new CategorySpinnerAdapter(mContext,
							R.layout.spinner_item, names);
					categorySpinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
					mCategorySpinner.setAdapter(categorySpinnerAdapter);
				}

				if(mSplitSpinner != null) {
					mSelectedSplitIndex = 0;

					SplitSpinnerAdapter splitSpinnerAdapter;

					splitSpinnerAdapter = new SplitSpinnerAdapter(mContext, R.layout.spinner_item, mEventData.getSplitNames(mSelectedDistanceIndex));
					splitSpinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
					mSplitSpinner.setAdapter(splitSpinnerAdapter);
				}
			}

			// Reload runs after the indices are reset, so the URL is built for distance, category
			// and split 0 of the new event.
			reload(true, true);

			// Unlike updateEventData this checks only for a bound button, not the tab, because the
			// button exists only where onCreateView bound it.
			if (getResources().getBoolean(R.bool.config_enableLiveTracking) && mMapTrackerButton != null) {
				if(mEventData.getStatus() > 0) {
					mMapTrackerButton.setEnabled(true);

					if (mEventData.getStatus() > 100 && mEventData.getDistances().size() > 0) {
						EventDistance ed = mEventData.getDistances().get(0);
						long timeSinceIL = DateUtils.getTimeIntervalSinceNow(ed.getDistanceEndDate());

						if (timeSinceIL < 0) {
							mMapTrackerButton.setText(R.string.results_view_map_button);
						} else {
							mMapTrackerButton.setText(R.string.results_live_tracker_button);
						}
					} else {
						mMapTrackerButton.setText(R.string.results_live_tracker_button);
					}
				} else {
					mMapTrackerButton.setEnabled(false);
					mMapTrackerButton.setText(R.string.results_no_map_data_label);
				}
			} else if (getResources().getBoolean(R.bool.config_enableUltimateLiveTracking)) {
				if (mEventData.useMapTracker() && mMapTrackerBar != null) {
					mMapTrackerBar.setVisibility(View.VISIBLE);
				}

				if (mResultType == RESULT_FRAGMENT_TYPE_FAVORITES) {
					if (mMapTrackerButton != null) {
						mMapTrackerButton.setEnabled(mEventData.isSegmentMapData());
						mMapTrackerButton.setText(R.string.results_live_tracker_button);
					}
				}
			}
		}
	}

	/**
	 * Grows the request by 100 rows, capped by the distance's maximum. From 25 the count becomes
	 * 100, from 100 it becomes 200, and with a maximum of 150 it stops at 150.
	 */
	public void loadMore() {
		if (mSelectedDistanceIndex < mEventData.getDistances().size()) {
			EventDistance dist = mEventData.getDistances().get(mSelectedDistanceIndex);

			int max = mEventData.isLive(dist.getDistanceId()) ?
				mEventData.getEventSettings().getMaxLiveResultsCount() :
				mEventData.getEventSettings().getMaxTopResultsCount();

			mSelectedRecordCount = mSelectedRecordCount >= 100 ? 100 + mSelectedRecordCount : 100;
			mSelectedRecordCount = Math.min(max, mSelectedRecordCount);
		} else {
			// Without a valid distance the count falls back to the event's top-results count.
			mSelectedRecordCount = mEventData.getEventSettings().getTopResultsCount();
		}

		// Reloads without clearing or resetting, so the current rows stay visible while the larger
		// page loads.
		reload(false, false);
	}

	/**
	 * clearResults empties the adapter so the loading state shows; resetRecordCount returns the
	 * request to the top-results count.
	 */
	public void reload(boolean clearResults, boolean resetRecordCount) {
		if (resetRecordCount) {
			mSelectedRecordCount = mEventData.getEventSettings().getTopResultsCount();

			// If the list is scrolled past the new, smaller count, it jumps to the top so it does
			// not point past the rows that will come back.
			if (mStickyList != null && mStickyList.getLastVisiblePosition() >= mSelectedRecordCount) {
				mStickyList.setSelection(0);
			}
		}

		// Restarting runs onCreateLoader, which sets mLoader; the URL is then set again from the
		// current indices.
		getLoaderManager().restartLoader(0, getArguments(), this);
		mLoader.setServiceUrl(getServiceUrl(mResultType));

		// Reload the list with empty results.
		if(mAdapter != null) {
			if (clearResults) {
				mAdapter.reload(null, null, null, false, null);
			}

			// The progress dialog appears only when there is nothing on screen, so a background
			// refresh keeps the old rows visible without a dialog.
			if (mAdapter.isEmpty()) {
				mContext.showProgressDialog(getString(R.string.results_loading_message));
			}
		} else {
			mContext.showProgressDialog(getString(R.string.results_loading_message));
		}

		// The activity shows indeterminate progress and stops its reload timer until
		// onLoadFinished calls checkReloadTimer.
		mContext.setRefreshIndeterminate(true);
		mContext.clearReloadTimer();
	}

	/**
	 * Recomputes the front runner on the data already loaded and redraws the leaderboard without a
	 * network request, always passing false for "more".
	 */
	public void refreshResults() {
		// Refresh the front runner and redisplay the leaderboard entries.
		if (mResultData != null) {
			mResultData.refreshFrontRunner();

			if(mAdapter != null && mResultType == RESULT_FRAGMENT_TYPE_LEADERBOARD) {
				mAdapter.reload(mResultData.getResults(), mEventData, null, false, getFrontRunner(mResultData));
			}
		}
	}

	/**
	 * Lets the activity stop the pull indicator; it does nothing before onCreateView has run.
	 */
	public void setRefreshComplete() {
		if (mPullToRefreshLayout != null) {
			mPullToRefreshLayout.setRefreshComplete();
		}
	}
}
