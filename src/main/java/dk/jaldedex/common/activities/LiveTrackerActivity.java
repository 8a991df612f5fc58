/*
 * Shows the tracking positions of an event's participants, live or replayed, either on a Google
 * map or in a sticky-header list, fed by a single loader that delivers ResultData. onCreate reads
 * the selected event, an optional single participant and the results from the intent, then decides
 * whether replay controls appear and wires up the spinners and the list. Once the map is ready,
 * loader 0 starts. Each finished load replaces mResultData, rebuilds the runner spinner,
 * re-resolves the followed runner and calls refreshData, which redraws the list, markers and
 * replay controls. It then re-arms a CountDownTimer that refreshes locally on each tick and
 * restarts the loader when it runs out. Marker choice is a bit mask saved in shared preferences,
 * and mReplayState moves through the REPLAY_STATE values.
 */
package dk.jaldedex.common.activities;

import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import dk.jaldedex.common.adapters.TrackerListAdapter;
import dk.jaldedex.common.data.App;
import dk.jaldedex.common.data.EventData;
import dk.jaldedex.common.data.EventDistance;
import dk.jaldedex.common.data.MapData;
import dk.jaldedex.common.data.MapObject;
import dk.jaldedex.common.data.MapResultLoader;
import dk.jaldedex.common.data.ResultData;
import dk.jaldedex.common.data.Results;
import dk.jaldedex.common.data.Runner;
import dk.jaldedex.common.data.SplitResult;
import dk.jaldedex.common.helpers.ClassUtils;
import dk.jaldedex.common.helpers.DateUtils;
import dk.jaldedex.lib.R;

import java.io.IOException;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * The activity is its own listener for navigation, the marker dialog, the loader, list clicks,
 * both spinners and the replay seek bar, so every callback works on the shared fields below.
 */
public class LiveTrackerActivity extends BaseMapsActivity 
     	 	  					  implements ActionBar.OnNavigationListener,
									     MultibleChoiceDialogFragment.MultibleChoiceDialogListener,
									     LoaderManager.LoaderCallbacks<ResultData>,
									     AdapterView.OnItemClickListener,
									     AdapterView.OnItemSelectedListener,
									     SeekBar.OnSeekBarChangeListener {

	
		
	/**
	 * onNavigationItemSelected stores the navigation position straight into mTrackingMode, so
	 * positions must match these two values.
	 */
	private final static int TRACKING_MODE_MAP   = 0;
	private final static int TRACKING_MODE_LIST  = 1;
	
	/**
	 * Speed indices run from 0 to REPLAY_SPEED_INDEX_MAX and pick the multiplier in getReplayStep;
	 * the default 2 gives 90x.
	 */
	public final static int REPLAY_SPEED_INDEX_DEFAULT = 2;
	public final static int REPLAY_SPEED_INDEX_MAX     = 4;
	
	/**
	 * The numeric order matters: isReplayStarted treats any value above NOT_STARTED (paused,
	 * running, finished) as started.
	 */
	public final static int REPLAY_STATE_NO_REPLAY   = 0;
	public final static int REPLAY_STATE_NOT_STARTED = 1;
	public final static int REPLAY_STATE_PAUSED      = 2;
	public final static int REPLAY_STATE_RUNNING     = 3;
	public final static int REPLAY_STATE_FINISHED    = 4;
	
	private int mTrackingMode  = TRACKING_MODE_MAP;

	/**
	 * Assigned in onCreateOptionsMenu; onMapTypeButtonClick dereferences it, so the menu must
	 * exist before that handler runs.
	 */
	private MenuItem mTrackingTypeMenuItem = null;
	
	private StickyListHeadersListView mStickyList;
	
	private EventData   	  mEvent = null;
	private ResultData        mResultData = null;
	private Runner            mRunner = null;
	
	/**
	 * At most one timer exists, because checkReloadTimer always cancels and nulls the previous one
	 * before creating another.
	 */
	private CountDownTimer 	  mReloadTimer = null;
	
	private Spinner 	      mMapSectionSpinner = null;
	private Spinner 	      mFavoriteSpinner = null;
	/**
	 * Parallel to the list from MapData.getFavorites; the array is reused and updated in place
	 * until that list grows beyond its length.
	 */
	private Marker[]          mFavoriteMarkers = null;
	/**
	 * Cleared on every drawFavorites pass with runners and set again only when markers are created
	 * anew, by matching the title to the followed runner's name.
	 */
	private Marker            mSelectedFavoriteMarker = null;
	private Runner     		  mSelectedFavorite = null;
	
	/**
	 * Taken from getLastRunner(true) on each load; it drives the replay clock and seek bar when no
	 * runner is followed.
	 */
	private Runner     		  mSlowestRunner = null;
	private TrackerListAdapter mAdapter;
	/**
	 * Position in the favorite spinner, where 0 means no runner is followed and position i maps to
	 * result i - 1.
	 */
	private int 			  mSelectedFavoriteIndex = 0;
	
	/**
	 * Set for 3 seconds after reloadMap animates the camera, so timer-driven updateFavoriteMarkers
	 * calls do not pull the camera mid-animation.
	 */
	private boolean           mDelayCameraUpd = false;
	
	private int     mReplayState = REPLAY_STATE_NO_REPLAY;
	private TextView mReplayTime = null;
	private SeekBar mReplayProgress = null;
	private Button  mReplayPlayButton = null;
	private Button  mReplayPauseButton = null;
	private Button  mReplayFFButton = null;
	private Button  mReplayFRButton = null;
	private int mReplaySpeedIndex = REPLAY_SPEED_INDEX_DEFAULT;
	private final static String PREFS_TRACKING_MARKERS = "dk.jaldedex.tracker_markersV3";
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.live_tracker);
		setUpMapIfNeeded();
		setTitle(R.string.tracker_title);
		
		
		
		// Any failure here, such as no selected event, no distances or unreadable extras, finishes
		// the activity, and the return stops the setup below from using a null mEvent.
		try {
			mEvent = App.getSelectedEvent();
			// The route of the map data is the course of the first distance
			App.setEventDistance(((EventDistance) mEvent.getDistances().get(0)).getDistanceMeters());
			if(mEvent.getMapData() != null ) {
				mMapData = mEvent.getMapData();
			}
			else {
				mMapData = new MapData();
			}

			Intent intent = getIntent();
			// A non-null mRunner switches the whole activity into single-participant view: fixed
			// markers, no replay, no list navigation and a hidden info action.
			mRunner = intent.getParcelableExtra("dk.jaldedex.extra_participant_data");
			mResultData = intent.getParcelableExtra("dk.jaldedex.extra_results_data");
			if( mResultData == null ) {
				// Without results in the intent, a ResultData is built from the event so the
				// adapter and spinner have something to bind to.
				mResultData = new ResultData(mEvent, false, false);
			}
		} catch (Exception e) {
			finish();
			return;
		}
		
		// Falls back to ANNOTATION_TYPE_TRACKING when no mask has been saved yet.
		mSelectedMarkers = App.getAppSharedPreferences().getInt(PREFS_TRACKING_MARKERS, MapData.ANNOTATION_TYPE_TRACKING);
		
		
		if( mRunner == null ) {
			// These extra bits are ORed onto the stored mask for the all-runners view only; they
			// are not written back to preferences here.
			mSelectedMarkers |= 0x60;
		}
		else {
			// Use a fixed marker selection when viewing a single participant
			mSelectedMarkers = 166;

			// Hide the map select button, if it exists
			View mapMarkersSelectButton = findViewByName("markers_select_button");
			if( mapMarkersSelectButton != null ) {
				mapMarkersSelectButton.setVisibility(View.INVISIBLE);
			}

			setScreenId("results_tracker_participant");
		}
		
		// Manage replay button visibility
		View replayContainer = findViewById(R.id.replayContainer);
		if( replayContainer != null ) {
			// Enable playback if we're not viewing a single user, the event status is above 100 and the first distance has ended
			if( mRunner == null && mEvent.getStatus() > 100 && DateUtils.getTimeIntervalSinceNow(((EventDistance) mEvent.getDistances().get(0)).getDistanceEndDate()) < 0 ) {
				replayContainer.setVisibility(View.VISIBLE);
				mResultData.setEnableReplayMode(true);
				
				mReplayPlayButton = (Button)findViewById(R.id.replayPlayButton);
				mReplayPauseButton = (Button)findViewById(R.id.replayPauseButton);
				mReplayFFButton = (Button)findViewById(R.id.replayFFButton);
				mReplayFRButton = (Button)findViewById(R.id.replayFRButton);
				mReplayTime = (TextView)findViewById(R.id.replayTime);
				mReplayProgress = (SeekBar)findViewById(R.id.replayProgress);
				// The seek bar range is the event distance, so its progress is a distance that
				// onProgressChanged converts back into race time.
				mReplayProgress.setMax(App.getEventDistance());
				mReplayProgress.setOnSeekBarChangeListener(this);
				// All replay buttons stay disabled until onLoadFinished has delivered results to
				// replay.
				mReplayPlayButton.setEnabled(false);
				mReplayPauseButton.setEnabled(false);
				mReplayFFButton.setEnabled(false);
				mReplayFRButton.setEnabled(false);
				
				mReplayState = REPLAY_STATE_NOT_STARTED;
				setTitle(R.string.tracker_replay_title);
			}
			else {
				replayContainer.setVisibility(View.GONE);
				mResultData.setEnableReplayMode(false);
			}
		}
		
		
		// spinner1 selects a map section; its position is kept in mSelectedMapSectionIndex.
		mMapSectionSpinner = (Spinner) findViewById(R.id.spinner1);
		
		ArrayAdapter<String> mapSectionAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, mMapData.getMapSectionNames());
		mapSectionAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		mMapSectionSpinner.setAdapter(mapSectionAdapter);
		mMapSectionSpinner.setOnItemSelectedListener(this);
		
		mFavoriteSpinner = (Spinner)findViewById(R.id.spinner2);
		
		// spinner2 lists runner names from ResultData; its first entry is not a runner and stands
		// for following nobody.
		ArrayAdapter<String> favoriteAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, mResultData.getRunnerNames());
		favoriteAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		mFavoriteSpinner.setAdapter(favoriteAdapter);
		mFavoriteSpinner.setOnItemSelectedListener(this);
		
		
		mStickyList = (StickyListHeadersListView) findViewById(R.id.list);
		
		mStickyList.setEmptyView(findViewById(R.id.empty));
		
		mAdapter = new TrackerListAdapter(this, mResultData);
		mStickyList.setAdapter(mAdapter);
		
		mStickyList.setOnItemClickListener(this);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		Log.d("DEBUG", "onStop");
		// Without this the timer would keep calling refreshData and reloadData while the activity
		// is not visible; onRestart arms it again.
		clearReloadTimer();
	}

	@Override
	public void onRestart() {
		super.onRestart();
		Log.d("DEBUG", "onRestart");
		// Redraws from the cached data at once, then either restarts the loader, whose
		// onLoadFinished re-arms the timer, or, when offline, schedules a retry through the timer.
		refreshData(false, isReplayStarted());
		
		if( isConnected() ) {
			reloadData();
		}
		else {
			checkReloadTimer();
		}
	}
	
	@Override
	public void onMapReady(GoogleMap map) {
		super.onMapReady(map);
		loadMap();
	}
	
	/**
	 * Called from onMapReady and from navigation changes; both branches call initLoader with id 0,
	 * which reuses an existing loader rather than starting a new one.
	 */
	private void loadMap() {
        
		if( mTrackingMode == TRACKING_MODE_MAP ) {
			
			findViewById(R.id.mapView).setVisibility(View.VISIBLE);
			findViewById(R.id.listView).setVisibility(View.INVISIBLE);
			
			drawMap(true, false, false);
			
			// Prepare a loader for map markers
			getSupportLoaderManager().initLoader(0, null, this);
		}
		else {
			
			findViewById(R.id.mapView).setVisibility(View.INVISIBLE);
			findViewById(R.id.listView).setVisibility(View.VISIBLE);
			
			getSupportLoaderManager().initLoader(0, null, this);
		}
	}
	
	
	/**
	 * Centres the camera on the followed runner's estimated location. In replay only the position
	 * changes; live mode also zooms to level 15. The first drawMap argument is true only when no
	 * runner is followed.
	 */
	private void reloadMap(boolean refreshData) {
		
		if( mSelectedFavorite != null ) {
			drawMap(false, false, true);
			
			if( mSelectedFavorite.getResults().getEstimatedLocation().getLatLng() != null ) {
				
				if( isReplayMode() ) {
					
					CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(mSelectedFavorite.getResults().getEstimatedLocation().getLatLng());
					mMap.animateCamera(cameraUpdate);
					
				}
				else {
					CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(mSelectedFavorite.getResults().getEstimatedLocation().getLatLng(), 15);
					mMap.animateCamera(cameraUpdate);
				}
				// Blocks camera follow in updateFavoriteMarkers until the 3000 ms runnable clears
				// the flag.
				mDelayCameraUpd = true;
				new Handler().postDelayed(new Runnable() {
					
			        @Override
			        public void run() {
				        	mDelayCameraUpd = false;
			        }
			    }, 3000);
				
				// The info window is opened only outside replay and only if drawFavorites found
				// the followed runner's marker.
				if( mSelectedFavoriteMarker != null && !isReplayMode() ) {
					mSelectedFavoriteMarker.showInfoWindow();
				}
			}
		}
		else {
			drawMap(true, false, true);
		}
		
		if( refreshData ) {
			reloadData();
		}
	}
	
	
	
	@Override
	public void drawAnnotations(boolean forceReload) throws IOException {
		if( forceReload )
			mAnnotationMarkers = null;
		
		List<MapObject> mapMarkers = mMapData.getMapMarkers(mSelectedMarkers, mSelectedMapSectionIndex);
		
		// Markers are drawn only when there is more than one map object; a list with a single
		// object leaves everything unchanged.
		if( mapMarkers != null && mapMarkers.size() > 1 ) {
			// A larger list removes and recreates every marker. A list of the same or smaller size
			// reuses the array and updates its first entries in place.
			if( mAnnotationMarkers != null && mapMarkers.size() > mAnnotationMarkers.length ) {
				for( Marker m : mAnnotationMarkers )
					m.remove();
				mAnnotationMarkers = null;
			}
			
			if( mAnnotationMarkers == null ) {
				mAnnotationMarkers = new Marker[mapMarkers.size()];
				
				for( int i = 0; i < mapMarkers.size(); i++ ) {
					MapObject mo = mapMarkers.get(i);
					
					BitmapDescriptor markerIcon = null;
					
					switch( mo.getObjectType() ) {
						case MapData.ANNOTATION_TYPE_SPLIT:
							markerIcon = createMapMarker(R.drawable.map_pin_time_empty, mo.getDistance(), true);
						break;
						
						case MapData.ANNOTATION_TYPE_DIST:
							markerIcon = createMapMarker(R.drawable.map_pin_dist_empty, mo.getDistance(), false);
						break;
						
						default:
							markerIcon = createMapMarker(MapData.getDefaultMarkerDrawable(mo.getObjectType(), false));
					}
					
					// Update dynamic results value to map objects
					String snippet = mo.getDescription();
					// Snippet source in priority order: the single participant once started, then
					// the followed runner's stored results in replay, then the followed runner's
					// live results once started; otherwise the object's static description.
					if( mRunner != null && mRunner.getResults().getRaceStatus() > Results.RACE_STATUS_NOT_STARTED ) {
						if( mo.getObjectType() == MapData.ANNOTATION_TYPE_SPLIT )
							snippet = mRunner.getResults().getAnnotationForDistance(mo.getDistance(), true);
						else if( mo.getObjectType() == MapData.ANNOTATION_TYPE_DIST )
							snippet = mRunner.getResults().getAnnotationForDistance(mo.getDistance(), false);
					}
					else if ( mSelectedFavorite != null && isReplayMode() ) {
						if( mo.getObjectType() == MapData.ANNOTATION_TYPE_SPLIT )
							snippet = mSelectedFavorite.getStoredResults().getAnnotationForDistance(mo.getDistance(), true);
						else if( mo.getObjectType() == MapData.ANNOTATION_TYPE_DIST )
							snippet = mSelectedFavorite.getStoredResults().getAnnotationForDistance(mo.getDistance(), false);
					}
					else if ( mSelectedFavorite != null && mSelectedFavorite.getResults().getRaceStatus() > Results.RACE_STATUS_NOT_STARTED) {
						if( mo.getObjectType() == MapData.ANNOTATION_TYPE_SPLIT )
							snippet = mSelectedFavorite.getResults().getAnnotationForDistance(mo.getDistance(), true);
						else if( mo.getObjectType() == MapData.ANNOTATION_TYPE_DIST )
							snippet = mSelectedFavorite.getResults().getAnnotationForDistance(mo.getDistance(), false);
					}
					
					// Split and distance pins use a custom anchor; every other marker carries its
					// MapObject as a tag for later lookup.
					if( mo.getObjectType() == MapData.ANNOTATION_TYPE_DIST || 
						mo.getObjectType() == MapData.ANNOTATION_TYPE_SPLIT ) {
						
						
						mAnnotationMarkers[i] = mMap.addMarker(new MarkerOptions()
							.position(mo.getLatLng())
							.anchor(0.5f, 0.75f)
							.title(mo.getTitle())
							.snippet(snippet)
							.icon(markerIcon));
					}
					else {
						mAnnotationMarkers[i] = mMap.addMarker(new MarkerOptions()
							.position(mo.getLatLng())
							.title(mo.getTitle())
							.snippet(snippet)
							.icon(markerIcon));
						mAnnotationMarkers[i].setTag(mo);
					}
				}
			}
			else {
				// Just need to update position and snippet for existing markers
				for( int i = 0; i < mapMarkers.size(); i++ ) {
					MapObject mo = mapMarkers.get(i);

					// Update dynamic results value to map objects
					String snippet = mo.getDescription();
					if( mRunner != null && mRunner.getResults().getRaceStatus() > Results.RACE_STATUS_NOT_STARTED ) {
						if( mo.getObjectType() == MapData.ANNOTATION_TYPE_SPLIT )
							snippet = mRunner.getResults().getAnnotationForDistance(mo.getDistance(), true);
						else if( mo.getObjectType() == MapData.ANNOTATION_TYPE_DIST )
							snippet = mRunner.getResults().getAnnotationForDistance(mo.getDistance(), false);
					}
					else if ( mSelectedFavorite != null && isReplayMode() ) {
						if( mo.getObjectType() == MapData.ANNOTATION_TYPE_SPLIT )
							snippet = mSelectedFavorite.getStoredResults().getAnnotationForDistance(mo.getDistance(), true);
						else if( mo.getObjectType() == MapData.ANNOTATION_TYPE_DIST )
							snippet = mSelectedFavorite.getStoredResults().getAnnotationForDistance(mo.getDistance(), false);
					}
					else if ( mSelectedFavorite != null && mSelectedFavorite.getResults().getRaceStatus() > Results.RACE_STATUS_NOT_STARTED) {
						if( mo.getObjectType() == MapData.ANNOTATION_TYPE_SPLIT )
							snippet = mSelectedFavorite.getResults().getAnnotationForDistance(mo.getDistance(), true);
						else if( mo.getObjectType() == MapData.ANNOTATION_TYPE_DIST )
							snippet = mSelectedFavorite.getResults().getAnnotationForDistance(mo.getDistance(), false);
					}
					
					Marker marker = mAnnotationMarkers[i];
					marker.setPosition(mo.getLatLng());
					marker.setSnippet(snippet);
					// Hiding and reshowing the info window makes an open window show the new
					// snippet.
					if( marker.isInfoWindowShown() ) {
						marker.hideInfoWindow();
						marker.showInfoWindow();
					}
				}
			}
		}
	}
	
	
	@Override
	public void drawFavorites(boolean forceReload) throws IOException {
		BitmapDescriptor markerIcon = null;
		
		if( forceReload )
			mFavoriteMarkers = null;
		
		List<MapObject> runners = mMapData.getFavorites(mSelectedMarkers, 
														mSelectedMapSectionIndex,
														mResultData);
		
		if( runners == null ) {
			return;
		}
		
		if( runners.size() > 0 ) {
			// Same growth rule as drawAnnotations: more runners than markers removes all markers
			// and recreates them.
			if( mFavoriteMarkers != null && runners.size() > mFavoriteMarkers.length ) {
				for( Marker m : mFavoriteMarkers )
					m.remove();
				mFavoriteMarkers = null;
			}
			
			mSelectedFavoriteMarker = null;
			
			if( mFavoriteMarkers == null ) {
				mFavoriteMarkers = new Marker[runners.size()];
				
				for( int i = 0; i < runners.size(); i++ ) {
					MapObject mo = runners.get(i);
					
					int markerType = mo.getObjectType();
					
					// Only object types 32 and 64 get a labeled favorite pin built from the
					// object's image label.
					if( markerType == 32 || 
						markerType == 64 ) {
						
						markerIcon = createMapMarker(R.drawable.map_pin_fav_empty, mo.getImageLabel());
					}
					
					Marker marker = mMap.addMarker(new MarkerOptions()
						.position(mo.getLatLngTop())
						.title(mo.getTitle())
						.snippet(mo.getDescription())
						.icon(markerIcon));
					
					mFavoriteMarkers[i] = marker;
					
					if( mSelectedFavorite != null ) {
						// The followed runner is recognised by title equal to its name, so names
						// must be unique for the right marker to be picked.
						if( marker.getTitle().equals(mSelectedFavorite.getName()) )
							mSelectedFavoriteMarker = marker; 
					}
				}
				
			}
			else {
				
				// Existing markers are matched to runners by title. With section 0 selected, a
				// marker whose runner is missing is kept; in any other section it is removed from
				// the map.
				for( Marker marker : mFavoriteMarkers ) {
					boolean found = mSelectedMapSectionIndex == 0; 
					for( int j = 0; j < runners.size(); j++ ) {
						MapObject mo = runners.get(j);
						
						if( mo.getTitle().equals(marker.getTitle()) ) {
							found = true;
							marker.setPosition(mo.getLatLngTop());
							marker.setSnippet(mo.getDescription());
							if( marker.isInfoWindowShown() ) {
								marker.hideInfoWindow();
								marker.showInfoWindow();
							}
							
							break;
						}
					}
					
					if( !found )
						marker.remove();
				}
			}
		}
		else {
			if( mFavoriteMarkers != null ) {
				for( Marker m : mFavoriteMarkers )
					m.remove();
				mFavoriteMarkers = null;
				mSelectedFavoriteMarker = null;
			}
		}
	}




	public void updateAnnotations() {
		// Wrappers that skip drawing when there is no map data and log IOException instead of
		// propagating it, so timer ticks cannot throw.
		try {
			if( mMapData != null )
				drawAnnotations(false);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void updateFavoriteMarkers() {
		try {
			if( mMapData != null )
				drawFavorites(false);
		
			// The camera follows only when tracking data exists, the post-animation delay has
			// ended and the runner has passed its first track point. Replay jumps without
			// animation, while live mode animates and keeps the current zoom.
			if( mSelectedFavorite != null && 
				mSelectedFavorite.getResults().getTracking() != null &&
				!mDelayCameraUpd && mSelectedFavorite.getResults().getLastTrackPointIndex() > 0) {
				
				if( isReplayMode() ) {
					CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(mSelectedFavorite.getResults().getEstimatedLocation().getLatLng());
					mMap.moveCamera(cameraUpdate);
				}
				else {
					CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(mSelectedFavorite.getResults().getEstimatedLocation().getLatLng(), mMap.getCameraPosition().zoom);
					mMap.animateCamera(cameraUpdate);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.tracker_menu, menu);
		
		// The info action is hidden in single-participant view.
		if( mRunner != null ) {
			menu.findItem(R.id.action_info).setVisible(false);
		}
		
		mTrackingTypeMenuItem = menu.findItem(R.id.action_map_or_list);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Home closes with a fade; the other handled items fall through to the superclass result.
		if( item.getItemId() == android.R.id.home ) {
			finish();
			overridePendingTransition(R.anim.hold, R.anim.fade_out);
			return true;
		}
		else if( item.getItemId() == R.id.action_info ) {
			showNoticeDialog(NoticeDialogFragment.MAP_DIALOG_INFO);
			logElement("map_show_info", null, null);
		}
		else if( item.getItemId() == R.id.action_map_or_list ) {
			onMapTypeButtonClick(null);
		}
		
		return super.onOptionsItemSelected(item);
	}
	

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		// The navigation position becomes the tracking mode directly, then loadMap shows the
		// matching view.
		mTrackingMode = itemPosition;
		loadMap();
		return true;
	}




	@Override
	public void onDialogPositiveClick(DialogFragment dialog, boolean[] selected) {
		boolean flagWasSelected = (mSelectedMarkers & MapData.ANNOTATION_TYPE_USER) > 0;
		
		mSelectedMarkers = mMapData.convertMarkerSelections(selected);
		
		// Keep the 0x10 marker flag, which is not part of the dialog selection
		if( flagWasSelected ) {
			mSelectedMarkers += MapData.ANNOTATION_TYPE_USER;
		}
		
		// The new mask is persisted so it is restored by onCreate next time.
		SharedPreferences.Editor prefsEditor = App.getAppSharedPreferences().edit();
		prefsEditor.putInt(PREFS_TRACKING_MARKERS, mSelectedMarkers);
		prefsEditor.commit();
		
		
		// Changing markers restarts replay from zero, stops following any runner, redraws and
		// reloads, because onCreateLoader reads mSelectedMarkers when restartLoader creates a new
		// loader.
		resetReplay();
		
		mFavoriteSpinner.setSelection(0);
		
		drawMap(true, false, true);
		
		reloadData();
		
		logElement("map_toggle_annotation", null, String.format("mSelectedMarkers (%d)", mSelectedMarkers));
	}
	
	
	/**
	 * Only swaps view visibility and the menu title; unlike loadMap it neither draws the map nor
	 * touches the loader.
	 */
	public void onMapTypeButtonClick(View view) {
		if( mTrackingMode == TRACKING_MODE_LIST ) {
			mTrackingMode = TRACKING_MODE_MAP;
			mTrackingTypeMenuItem.setTitle(R.string.tracker_show_list_button);
			
			findViewById(R.id.mapView).setVisibility(View.VISIBLE);
			findViewById(R.id.listView).setVisibility(View.INVISIBLE);
			
			logElement("result_tracker_toggle_view", null, "tracking_mode_map");
		}
		else {
			mTrackingMode = TRACKING_MODE_LIST;
			mTrackingTypeMenuItem.setTitle(R.string.tracker_show_map_button);
			
			findViewById(R.id.listView).setVisibility(View.VISIBLE);
			findViewById(R.id.mapView).setVisibility(View.INVISIBLE);
			
			logElement("result_tracker_toggle_view", null, "tracking_mode_list");
		}
	}
	
	public void onAnnotationsButtonClick(View view) {
		// The dialog's answer comes back through onDialogPositiveClick.
		MultibleChoiceDialogFragment.showDialog(getSupportFragmentManager(), 
											    getString(R.string.map_select_markers_label),
											    mMapData.getMarkerNames(), 
											    mMapData.getMapMarkerDrawables(true),
											    mMapData.convertMarkerSelections(mSelectedMarkers));
	}
	
	public void onReplayPlayButtonClick(View view) {
		mReplayPlayButton.setVisibility(View.GONE);
		mReplayPauseButton.setVisibility(View.VISIBLE);
		
		// If replay was ended, reset the replay progress bar
		if( mReplayState == REPLAY_STATE_FINISHED ) {
			// Replaying after the end starts again from time and distance zero.
			mResultData.setReplayTime(0);
			mReplayProgress.setProgress(0);
		}

		mReplayState = REPLAY_STATE_RUNNING;
		// With the state now RUNNING, checkReloadTimer creates a timer even when the event is no
		// longer live.
		checkReloadTimer();
		logElement("result_tracker_replay_start", null, null);
	}
	
	public void onReplayPauseButtonClick(View view) {
		mReplayPlayButton.setVisibility(View.VISIBLE);
		mReplayPauseButton.setVisibility(View.GONE);
		
		mReplayState = REPLAY_STATE_PAUSED;
		
		// With the state PAUSED, the timer is only recreated if the event is live.
		checkReloadTimer();
	}
	
	public void onReplayFFButtonClick(View view) {
		// Clamped to 0..REPLAY_SPEED_INDEX_MAX; from the default 2, two FF presses reach 4 and
		// disable FF. The new step goes to ResultData right away.
		mReplaySpeedIndex = Math.min(REPLAY_SPEED_INDEX_MAX, mReplaySpeedIndex + 1);
		mReplayFFButton.setEnabled(mReplaySpeedIndex < REPLAY_SPEED_INDEX_MAX);
		mReplayFRButton.setEnabled(mReplaySpeedIndex > 0);
		
		mResultData.setReplayStep(getReplayStep());
	}
	
	public void onReplayFRButtonClick(View view) {
		mReplaySpeedIndex = Math.max(0, mReplaySpeedIndex - 1);
		mReplayFFButton.setEnabled(mReplaySpeedIndex < REPLAY_SPEED_INDEX_MAX);
		mReplayFRButton.setEnabled(mReplaySpeedIndex > 0);
		
		mResultData.setReplayStep(getReplayStep());
	}
	
	private boolean isReplayMode() {
		return mReplayState != REPLAY_STATE_NO_REPLAY;
	}
	
	private boolean isReplayRunning() {
		return mReplayState == REPLAY_STATE_RUNNING;
	}
	
	private boolean isReplayStarted() {
		return mReplayState > REPLAY_STATE_NOT_STARTED;
	}
	
	private double getReplayStep() {
		// The step is race seconds per refresh tick: with a 1000 ms refresh interval, index 2
		// gives 90 * 1.0 = 90 seconds of race time per tick.
		double seconds = mEvent.getEventSettings().getMapRefreshInterval(isReplayMode()) / 1000f;
		double result = 0;
		
		switch( mReplaySpeedIndex ) {
			case 4: result = 300 * seconds; break;
			case 3: result = 180 * seconds; break;
			// Index 2 and any unexpected index share the 90x multiplier.
			case 2: default: result = 90 * seconds; break;
			case 1: result = 30 * seconds; break;
			case 0: result = 1 * seconds; break;
		}
		
		return result;
	}
	
	
	/**
	 * The replay clock follows the followed runner, or else the slowest runner. A completed race
	 * moves the state to FINISHED, shows Play again and stops the timer.
	 */
	private void updateReplay() {
		if( isReplayMode() ) {
			Runner replayRunner;
			
			if( mSelectedFavorite != null ) {
				replayRunner = mSelectedFavorite;
			}
			else {
				replayRunner = mSlowestRunner;
			}
			
			if( replayRunner != null ) {
				if( replayRunner.getResults().getRaceStatus() == Results.RACE_STATUS_IN_PROGRESS ) {
					mReplayTime.setText(replayRunner.getResults().getEstimatedRaceTimeName());
				}
				else {
					mReplayTime.setText(replayRunner.getResults().getFinishTime());
					
					if( replayRunner.getResults().getRaceStatus() == Results.RACE_STATUS_COMPLETED ) {
						mReplayPlayButton.setVisibility(View.VISIBLE);
						mReplayPauseButton.setVisibility(View.GONE);
						
						mReplayState = REPLAY_STATE_FINISHED;
						
						// Kill timer, if the selected runner is done.
						clearReloadTimer();
					}
				}
				
				// Estimated distance is in the same units as the seek bar maximum set in onCreate.
				mReplayProgress.setProgress(replayRunner.getResults().getEstimatedDistance());
			}
		}
	}
	
	
	/**
	 * Disables the controls until the next load finishes, which turns them back on.
	 */
	private void resetReplay() {
		if( isReplayMode() ) {
			mReplayPlayButton.setEnabled(false);
			mReplayPauseButton.setEnabled(false);
			mReplayFFButton.setEnabled(false);
			mReplayFRButton.setEnabled(false);
			
			mReplayProgress.setProgress(0);
			mReplayTime.setText("0:00");
			
			mResultData.setReplayTime(0);
		}
	}


	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only user drags are converted; setProgress calls from updateReplay pass fromUser false
		// and are ignored.
		if( fromUser ) {
			Runner replayRunner;
			
			if( mSelectedFavorite != null ) {
				replayRunner = mSelectedFavorite;
			}
			else {
				replayRunner = mSlowestRunner;
			}
			
			if( replayRunner != null && replayRunner.getStoredResults().getSplitCount() > 0 ) {
				// Distance is turned into race time through the stored splits. Before the first
				// split: progress * avgSplit / 1000. Otherwise: the previous split's race time
				// plus the metres beyond it times the next split's avgSplit / 1000. For example, a
				// previous split at 5000 m and 1500 s with a next avgSplit of 300 gives, at 6000
				// m, 1500 + 1000 * 300 / 1000 = 1800 s.
				SplitResult previousSplit = replayRunner.getStoredResults().getSplits().get(0);
				double replayTime = 0;
				
				if( progress > previousSplit.getDistanceLenght() ) {
					// If progress lies beyond every split length, no branch assigns and replayTime
					// stays 0.
					for( SplitResult split : replayRunner.getStoredResults().getSplits() ) {
						if( progress <= split.getDistanceLenght() ) {
							replayTime = previousSplit.getTimeRace() + (((double)progress - previousSplit.getDistanceLenght()) * split.getAvgSplit() / 1000d);
							break;
						}
						else {
							previousSplit = split;
						}
					}
				}
				else {
					replayTime = progress * previousSplit.getAvgSplit() / 1000d;
				}
				
				// Set this replay progress
				mResultData.setReplayTime(replayTime);
				
				// Set the state paused, if we dragged on the seekbar while replay was either finished or not started yet
				if( mReplayState == REPLAY_STATE_FINISHED || mReplayState == REPLAY_STATE_NOT_STARTED )
					mReplayState = REPLAY_STATE_PAUSED;
				
				// refreshData is called straight away so the map reflects the dragged position
				// while the timer is stopped.
				refreshData(false, isReplayStarted());
			}
		}
	}


	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Stop reload timer while user is dragging seekbar
		clearReloadTimer();
	}


	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
		// Reset reload, when dragging ends
		checkReloadTimer();
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Opening a participant is only offered in the all-runners view; the runner goes under the
		// same extra key that onCreate reads.
		if( mRunner == null ) {
			Runner runner = (Runner)mAdapter.getItem(position);
			Intent intent = ClassUtils.createIntent(getApplicationContext(), 
				   									ParticipantActivity.class);
			
			intent.putExtra("dk.jaldedex.extra_participant_data", runner);
			startActivity(intent);
			overridePendingTransition(R.anim.fade_in, R.anim.hold);
		}
	}


	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		if( parent.getId() == R.id.spinner1 ) {
			// The index guards also stop re-entry, since setSelection on the other spinner fires
			// this callback again with an index already stored.
			if( position != mSelectedMapSectionIndex ) {
				mSelectedMapSectionIndex = position;
				mSelectedFavorite = null;
				mSelectedFavoriteIndex = 0;
				mFavoriteSpinner.setSelection(0);
				
				drawMap(true, false, true);
				
				logElement("result_tracker_map_section", mMapData.getMapSectionNames()[mSelectedMapSectionIndex]);
			}
		}
		else if( parent.getId() == R.id.spinner2 ) {
			if( position != mSelectedFavoriteIndex ) {
				mSelectedFavoriteIndex = position;
				if( position != 0 ) {
					// Spinner entries are matched against "raceNo - name", so getRunnerNames must
					// use that exact format for a selection to resolve.
					String selectedFavorite = mResultData.getRunnerNames().get(position);
					for( Runner r : mResultData.getResults() ) {
						String entryName = String.format("%s - %s", r.getRaceNo(), r.getName());
						if( entryName.equals(selectedFavorite) ) {
							mSelectedFavorite = r;
							
							// If user selects a runner on a selected map section that is not relevant for that user, switch to the first section
							if( mSelectedMapSectionIndex > 0 ) {
								// A runner who did not finish is treated as being at distance 0,
								// which places them in the section holding the start.
								int photoDist = mSelectedFavorite.getResults().getRaceStatus() == Results.RACE_STATUS_DID_NOT_FINISH ? 0 : mSelectedFavorite.getResults().getLastDistance();
												
								if( mMapData.getMapSectionIndexForDistance(photoDist) != mSelectedMapSectionIndex ) {
									mSelectedMapSectionIndex = 0;
									mMapSectionSpinner.setSelection(mSelectedMapSectionIndex);
								}
							}
							
							break;
						}
					}
				}
				else {
					mSelectedFavorite = null;
					
					if( mSelectedMapSectionIndex > 0 ) {
						mSelectedMapSectionIndex = 0;
						mMapSectionSpinner.setSelection(mSelectedMapSectionIndex);
					}
				}
				
				// Only redraws and moves the camera; data is not reloaded on selection.
				reloadMap(false);
				
				logElement("result_tracker_follow", null, String.format("selectedRunnerIndex_%d", mSelectedFavoriteIndex));
			}
		}
	}
	
	
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}
	
	
	/**
	 * Tracking is refreshed first so the list, markers and replay controls all read the same
	 * updated positions. forceMapRedraw decides whether annotations update, and
	 * forceIgnoreRaceStatus goes straight to refreshTracking.
	 */
	public void refreshData(boolean forceMapRedraw, boolean forceIgnoreRaceStatus) {
		
		if( mResultData != null ) {
			
			mResultData.refreshTracking(forceIgnoreRaceStatus);
			
			mAdapter.reload(mResultData);
			
			updateFavoriteMarkers();
			
			if( forceMapRedraw ) {
				updateAnnotations();
			}
			
			updateReplay();
		}
	}
	
	
	public void reloadData() {
		
		if( isConnected() ) {
			// If the package lookup fails, 100 is used as the installed version code.
			int packageVersionCode = 100;
            try {
                    packageVersionCode = getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                    // Keep the default version code
            }
            
            
            // An installed version below the event's required version shows a dialog and neither
            // restarts the loader nor re-arms the timer.
            if( packageVersionCode < mEvent.getEventSettings().getAppVersion() ) {
            	showNoticeDialog(NoticeDialogFragment.RESULT_DIALOG_WRONG_VERSION);
            }
            else {
				getSupportLoaderManager().restartLoader(0, null, this);
            }
		}
		else {
			
			// When offline, the timer is re-armed so another attempt follows after the reload
			// interval.
			showNoticeDialog(NoticeDialogFragment.APP_DIALOG_NO_NETWORK);
			
			checkReloadTimer();
		}
	}
	

	public void clearReloadTimer() {
		if( mReloadTimer != null ) {
			mReloadTimer.cancel();
		}
		
		mReloadTimer = null;
	}

	public void checkReloadTimer() {
		
		clearReloadTimer();
		
		// Reloading is scheduled only while the favorite or front-group markers are selected, and
		// only for a live event or a running replay.
		if( (mSelectedMarkers & MapData.ANNOTATION_TYPE_FAVORITE) > 0 || 
			(mSelectedMarkers & MapData.ANNOTATION_TYPE_FRONTGROUP) > 0 ) {

			int reloadInterval = mEvent.getEventSettings().getMapReloadInterval(isReplayMode());
			int refreshInterval = mEvent.getEventSettings().getMapRefreshInterval(isReplayMode());
			
			if( reloadInterval > 0 && (mEvent.isLive("") || isReplayRunning()) ) {
				
				// The timer lasts reloadInterval + 500 ms and ticks every refreshInterval.
				// CountDownTimer fires a tick at start, where the remaining time exceeds the
				// interval, so the first refresh is skipped. For example, with 30000 ms and 5000
				// ms, ticks at about 25500, 20500 and so on refresh, and onFinish restarts the
				// loader, whose result re-arms the timer.
				mReloadTimer = new CountDownTimer(reloadInterval + 500, refreshInterval) {

					@Override
					public void onTick(long millisUntilFinished) {
						if( millisUntilFinished < mEvent.getEventSettings().getMapReloadInterval(isReplayRunning()) ) {
							refreshData(false, isReplayStarted());
						}
					}

					@Override
					public void onFinish() {
						reloadData();
					}
					
				}.start();
			}
		}
	}


	@Override
	public Loader<ResultData> onCreateLoader(int id, Bundle args) {
		// Creates a new loader after the initLoader () call
		return new MapResultLoader(this, mEvent, mRunner, mSelectedMarkers, isReplayMode());
	}


	@Override
	public void onLoadFinished(Loader<ResultData> loader, ResultData result) {
		// A null or empty result keeps the previous data, but the refresh and timer re-arm below
		// still run.
		if( result != null && result.getResults().size() > 0 ) {
			mResultData = result;
			
			if( mRunner != null ) {
				// In single-participant view the first result replaces mRunner.
				mRunner = mResultData.getResults().get(0);
			}
			
			List<String> runnerNames = mResultData.getRunnerNames();
			
			// A changed count needs a new adapter; with the same count the existing adapter is
			// refilled in place.
			if( runnerNames.size() != mFavoriteSpinner.getAdapter().getCount() ) {
				ArrayAdapter<String> favoriteAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, runnerNames);
				favoriteAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
				mFavoriteSpinner.setAdapter(favoriteAdapter);
			}
			else {
				ArrayAdapter<String> favoriteAdapter = (ArrayAdapter<String>) mFavoriteSpinner.getAdapter();
				favoriteAdapter.clear();
				favoriteAdapter.addAll(runnerNames);
			}
			
			if( mSelectedFavorite != null ) {
				mSelectedFavoriteIndex = mResultData.getIndexForRunner(mSelectedFavorite) + 1; // + 1 because the first spinner entry is not a runner
				
				// If the followed runner is no longer in the results, getIndexForRunner plus one
				// gives 0, which clears following.
				if( mSelectedFavoriteIndex > 0 ) {
					mSelectedFavorite = mResultData.getResults().get(mSelectedFavoriteIndex - 1);
					mFavoriteSpinner.setSelection(mSelectedFavoriteIndex);
				}
				else {
					mSelectedFavorite = null;
					mFavoriteSpinner.setSelection(0);
				}
			}
			
			// Keep the slowest runner for map viewing purposes
			mSlowestRunner = mResultData.getLastRunner(true);
			
			// Replay controls are enabled only after data has arrived, mirroring their disabled
			// state in onCreate and resetReplay.
			if( isReplayMode() ) {
				mReplayPlayButton.setEnabled(true);
				mReplayPauseButton.setEnabled(true);
				mReplayFFButton.setEnabled(true);
				mReplayFRButton.setEnabled(true);
			}
		}

		refreshData(true, false);
		
		// Retrigger reload timer
		checkReloadTimer();
	}


	@Override
	public void onLoaderReset(Loader<ResultData> loader) {
		// Pass the current marker selection to the loader
		((MapResultLoader)loader).setSelection(mSelectedMarkers);
	}

}
