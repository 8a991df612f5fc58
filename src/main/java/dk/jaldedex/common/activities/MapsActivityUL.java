/*
 * Shows a live race tracker for the selected event: a map of one course segment with its route,
 * distance and split pins and favorite runners, and a sticky-header list of the same results.
 * onCreate picks the event, result data and starting segment; the map is requested asynchronously,
 * and once ready it is drawn and loader 0 fetches fresh results through MapResultLoader. Each
 * finished load updates the list and favorite spinner, redraws favorite markers and restarts a
 * CountDownTimer that refreshes tracking on each tick and reloads from the network when it runs
 * out. The two spinners pick the segment and the followed runner, and each choice can move the
 * other.
 */
package dk.jaldedex.common.activities;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import dk.jaldedex.common.adapters.TrackerListAdapterUL;
import dk.jaldedex.common.data.App;
import dk.jaldedex.common.data.EventData;
import dk.jaldedex.common.data.EventDistance;
import dk.jaldedex.common.data.EventSegment;
import dk.jaldedex.common.data.MapData;
import dk.jaldedex.common.data.MapObject;
import dk.jaldedex.common.data.MapResultLoader;
import dk.jaldedex.common.data.ResultData;
import dk.jaldedex.common.data.Results;
import dk.jaldedex.common.data.Runner;
import dk.jaldedex.lib.R;

import java.io.IOException;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class MapsActivityUL extends BaseDrawerActivity implements
        OnMapReadyCallback,
        LoaderManager.LoaderCallbacks<ResultData>,
        AdapterView.OnItemSelectedListener {

	/**
	 * Which of the two views is visible; onMapTypeButtonClick flips between them.
	 */
	private static final int MAP_STATE_MAP=0;
	private static final int MAP_STATE_LIST=1;

	private GoogleMap mMap;

	private StickyListHeadersListView mStickyList;
	private TrackerListAdapterUL mAdapter;

	private int mMapState = MAP_STATE_MAP;
	private MenuItem mMapTypeMenuItem = null;

	private MapData mMapData=null;
	private EventData mEvent;
	private ResultData mResultData=null;
	private Runner mRunner=null;

	private CountDownTimer mReloadTimer = null;

	/**
	 * Both marker arrays hold markers on the current map; drawMap sets them to null after clearing
	 * the map so the draw methods build fresh ones.
	 */
	private Marker[] mAnnotationMarkers=null;
	private Marker[] mFavoriteMarkers=null;
	/**
	 * Set by drawFavorites when a newly created marker's title equals the followed runner's name;
	 * reloadMap shows its info window.
	 */
	private Marker mSelectedFavoriteMarker=null;

    /**
     * Entries of the distance spinner map to this list by position, so spinner index and segment
     * index are the same number.
     */
    private List<EventSegment> mActiveSegments= null;

	private EventDistance mSelectedDistance=null;
	private EventSegment mSelectedSegment=null;
	protected int mSelectedMarkers;

	private Runner mSelectedFavorite=null;
	private Spinner mDistanceSpinner=null;
	private Spinner mFavoriteSpinner=null;
	/**
	 * Both indexes mirror the spinner positions so onItemSelected can ignore callbacks for a
	 * position that is already current, including those caused by setSelection in this class.
	 */
	private int mSelectedSegmentIndex=0;
	/**
	 * Position 0 of the favorite spinner means no runner is followed.
	 */
	private int mSelectedFavoriteIndex=0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mapview_ul);
        setTitle(R.string.tracker_title);

		// Any failure while reading the event or its first distance ends the activity before views
		// are set up.
		try {
			mEvent = App.getSelectedEvent();
			// The route of the map data is the course of the first distance
			App.setEventDistance(((EventDistance) mEvent.getDistances().get(0)).getDistanceMeters());

			if(mEvent.getMapData()!=null)
				mMapData = mEvent.getMapData();
			else
				mMapData = new MapData();

			Intent i = getIntent();
			mResultData = i.getParcelableExtra("dk.jaldedex.extra_results_data");
			mRunner = i.getParcelableExtra("dk.jaldedex.extra_participant_data");

			// With no results passed in, an empty ResultData for the event is used so the spinner
			// and list adapters still have data.
			if(mResultData==null)
				mResultData = new ResultData(mEvent, false, false);

			setUpMapIfNeeded();

		} catch(Exception e) {
			finish();
			return;
		}

		// Marker types shown by default (bit flags)
		mSelectedMarkers = 38;

        mActiveSegments = mEvent.getActiveSegments();

		// When results exist, the segment holding the first runner's last recorded distance is
		// shown; otherwise the first active segment is shown.
		if(this.mResultData!=null && this.mResultData.getResults().size()>0) {
			Runner r = (Runner) this.mResultData.getResults().get(0);
			mSelectedDistance = mEvent.getDistanceForId(r.getDistanceId());
			mSelectedSegment = mSelectedDistance.getSegmentForRaceDistance(r.getResults().getLastDistance());
            mSelectedSegmentIndex = mActiveSegments.indexOf(mSelectedSegment);
			mMapData = mSelectedSegment.getMapData();
		} else {
            mSelectedSegment = mActiveSegments.get(0);
			mSelectedDistance = mSelectedSegment.getParent();
			mMapData = mSelectedSegment.getMapData();
		}

		mDistanceSpinner = (Spinner)findViewById(R.id.spinner1);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, mEvent.getDistanceSegmentNames());
		adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		mDistanceSpinner.setAdapter(adapter);
		mDistanceSpinner.setOnItemSelectedListener(this);

		// Index 0 is already the spinner default, so only a later segment needs selecting.
		if(mSelectedSegmentIndex>0)
			mDistanceSpinner.setSelection(mSelectedSegmentIndex);

		mFavoriteSpinner = (Spinner)findViewById(R.id.spinner2);
		ArrayAdapter<String> favoriteAdapter= new ArrayAdapter<String>(this, R.layout.spinner_item, mResultData.getRunnerNames());
		favoriteAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		mFavoriteSpinner.setAdapter(favoriteAdapter);
		mFavoriteSpinner.setOnItemSelectedListener(this);

		// When one runner was passed in and the spinner has exactly two entries, that runner is
		// followed at position 1, leaving position 0 as the none entry.
		if(mRunner!=null && favoriteAdapter.getCount()==2) {
			mSelectedFavoriteIndex = 1;
			mSelectedFavorite = mRunner;
			mFavoriteSpinner.setSelection(mSelectedFavoriteIndex);
		}

		mStickyList = (StickyListHeadersListView) findViewById(R.id.list);

		mStickyList.setEmptyView(findViewById(R.id.empty));

		mAdapter = new TrackerListAdapterUL(this, mResultData);
		mStickyList.setAdapter(mAdapter);
	}

	@Override
	public void onStop() {
		super.onStop();

		Log.d("DEBUG", "onStop");
		// Stopping the timer here keeps it from refreshing or reloading while the activity is not
		// visible; onRestart starts the cycle again.
		clearReloadTimer();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d("DEBUG", "onResume");
		setUpMapIfNeeded();
	}

	@Override
	public void onRestart() {
		super.onRestart();
		Log.d("DEBUG", "onRestart");
		// Refreshes what is held locally first, then reloadData restarts the loader or, when
		// offline, restarts the timer.
		this.refreshData();
		reloadData();
	}

	@Override
	public void onMapReady(GoogleMap map) {
		mMap = map;
		// The map is drawn, fitted to the route, before the first load so the course shows while
		// results arrive.
		setUpMap();
		loadMap();
	}

	/** Requests the map asynchronously if it is not set up yet and Google Play services are available */
	private void setUpMapIfNeeded() {

		if (mMap == null) {
			if (this.readyToGo()) {
				((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
			}
		}
	}

	// Placeholder marker at 0,0
	private void setUpMap() {
		mMap.addMarker(new MarkerOptions().position(new LatLng(0, 0)).title("Marker"));
	}

	/**
	 * Returns true only when Google Play services are available; a recoverable problem shows the
	 * services error dialog, any other ends the activity, and both return false.
	 */
	protected boolean readyToGo() {
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

		if (status == ConnectionResult.SUCCESS)
			return true;

		if (GooglePlayServicesUtil.isUserRecoverableError(status)) {
			Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, this, 1);
			dialog.show();
		} else {
			Toast.makeText(this, R.string.android_no_google_map_message, Toast.LENGTH_LONG).show();
			finish();
		}
		return false;
	}

	private void loadMap() {
		drawMap(true);
		// initLoader reuses an existing loader 0 and its result, while reloadData uses
		// restartLoader to force a new fetch.
		getSupportLoaderManager().initLoader(0, null, this);
	}

	/**
	 * With a followed runner the camera is not fitted to the route but moves to the runner's
	 * estimated location at zoom 14; reload decides whether results are fetched again.
	 */
	private void reloadMap(boolean reload) {
		if(mSelectedFavorite!=null) {
			drawMap(false);

			if(mSelectedFavorite.getResults().getEstimatedLocation().getLatLng()!=null) { // and favorite marker
				CameraUpdate c = CameraUpdateFactory.newLatLngZoom(mSelectedFavorite.getResults().getEstimatedLocation().getLatLng(), 14.0f);
				mMap.animateCamera(c);
				// mSelectedFavoriteMarker was just set by the drawMap call above when a new
				// marker's title matched the runner's name.
				mSelectedFavoriteMarker.showInfoWindow();
			}
		} else
			drawMap(true);

		if(reload)
			reloadData();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.maps_menu_ul, menu);

		mMapTypeMenuItem = menu.findItem(R.id.action_map_or_list);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			overridePendingTransition(R.anim.hold, R.anim.fade_out);
			return true;
		}

		if (item.getItemId() == R.id.action_map_or_list) {
			this.onMapTypeButtonClick();
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * The menu title always names the view the user would switch to, not the one showing.
	 */
	public void onMapTypeButtonClick() {
		if(mMapState==MAP_STATE_LIST) {
			mMapState=MAP_STATE_MAP;
			mMapTypeMenuItem.setTitle(R.string.tracker_show_list_button);
			findViewById(R.id.mapView).setVisibility(View.VISIBLE);
			findViewById(R.id.listView).setVisibility(View.INVISIBLE);
		} else {
			mMapState=MAP_STATE_LIST;
			mMapTypeMenuItem.setTitle(R.string.tracker_show_map_button);
			findViewById(R.id.listView).setVisibility(View.VISIBLE);
			findViewById(R.id.mapView).setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * The button's text colour shows whether km pins are on; the map is redrawn without refitting
	 * the camera.
	 */
	public void onKmButtonClick(View v) {
		Button b = (Button)v;

		// Toggle the km marker flag
		mSelectedMarkers ^= MapData.ANNOTATION_TYPE_DIST;

		// Example: with the flag set, XOR clears it and the AND gives 0, so the light colour is
		// used; a second click sets it again.
		if((mSelectedMarkers & MapData.ANNOTATION_TYPE_DIST)>0)
			b.setTextColor(getResources().getColor(R.color.darkText));
		else
			b.setTextColor(getResources().getColor(R.color.lightText));

		drawMap(false);
	}

	@Override
	public void onItemSelected(AdapterView<?> ad, View v, int index, long row) {
		if(ad.getId() == R.id.spinner1) {
			if(index!=mSelectedSegmentIndex) {
				// Changing segment drops the followed runner; the index is reset before
				// setSelection(0) so the callback that call triggers sees an equal index and does
				// nothing.
				mSelectedSegmentIndex = index;

                mSelectedSegment = mActiveSegments.get(index);
				mSelectedDistance = mSelectedSegment.getParent();
				mMapData = mSelectedSegment.getMapData();

				mSelectedFavorite=null;
				mSelectedFavoriteIndex=0;
				mFavoriteSpinner.setSelection(0);

				reloadMap(true);
			}

		} else if(ad.getId() == R.id.spinner2) {
			if(index!=mSelectedFavoriteIndex) {
				mSelectedFavoriteIndex = index;

				boolean distanceChanged=false;

				// Spinner entries are matched by rebuilding each runner's "raceNo - name" text, so
				// the entry text format and this format must stay in step.
				if(index!=0) {
					String selectedRunner = mResultData.getRunnerNames().get(index);
					for(Runner r: mResultData.getResults()) {
						if(String.format("%s - %s", r.getRaceNo(),r.getName()).equals(selectedRunner)) {
							// Found
							mSelectedFavorite=r;
							mSelectedDistance = mEvent.getDistanceForId(mSelectedFavorite.getDistanceId());

							// Race status 4: start from the first segment
							int lastDistance = (mSelectedFavorite.getResults().getRaceStatus()==Results.RACE_STATUS_DID_NOT_FINISH) ? 0 : mSelectedFavorite.getResults().getLastDistance();
							mSelectedSegment = mSelectedDistance.getSegmentForRaceDistance(lastDistance);
							int previousSegmentIndex = mSelectedSegmentIndex;
							// The index is stored before setSelection so the distance spinner's
							// own callback finds it unchanged and does not reset the favorite.
							mSelectedSegmentIndex = mActiveSegments.indexOf(mSelectedSegment);
							mMapData = mSelectedSegment.getMapData();

							mDistanceSpinner.setSelection(mSelectedSegmentIndex);
							distanceChanged = previousSegmentIndex!=mSelectedSegmentIndex;
							break;
						}
					}
				} else
					mSelectedFavorite=null;

				// Data is fetched again only when following the runner moved to another segment;
				// otherwise only the map is redrawn.
				reloadMap(distanceChanged);
			}
		}
	}

	public void onNothingSelected(AdapterView<?> arg0) {}

	/**
	 * Moves the favorite markers in place without clearing the map, and recenters on the followed
	 * runner at the current zoom once its tracking index has reached 3.
	 */
	public void updateMarkers() {
		try {
			List<MapObject> list = mMapData.getFavoritesForDistanceSegment(mSelectedDistance, mSelectedSegment, mResultData);

			drawFavorites(list);

			if(this.mSelectedFavorite!=null && this.mSelectedFavorite.getResults().getTracking()!=null) {
				int lastTrackPoint = this.mSelectedFavorite.getResults().getTracking().getCurrentTrackDataIndex();

				if(lastTrackPoint>=3) {
					CameraUpdate c = CameraUpdateFactory.newLatLngZoom(mSelectedFavorite.getResults().getEstimatedLocation().getLatLng(), mMap.getCameraPosition().zoom);
					mMap.animateCamera(c);
				}
			}
		} catch(IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clearing the map removes every marker, so both arrays are dropped to make drawAnnotations
	 * and drawFavorites create new markers; any exception, including one from a map that is not
	 * ready, is only logged.
	 */
	public void drawMap(boolean fit) {
		mAnnotationMarkers=null;
		mFavoriteMarkers=null;

		try {
			mMap.clear();
			mMap.getUiSettings().setRotateGesturesEnabled(false);
			mMap.getUiSettings().setTiltGesturesEnabled(false);
			mMap.getUiSettings().setMapToolbarEnabled(false);
			mMap.getUiSettings().setZoomControlsEnabled(true);

			drawPath(fit);
			drawAnnotations(mMapData.getMapMarkers(mSelectedMarkers));
			drawFavorites(mMapData.getFavoritesForDistanceSegment(mSelectedDistance, mSelectedSegment, mResultData));
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Needs at least two track points; with fewer nothing is drawn and the camera stays where it
	 * is.
	 */
	public void drawPath(boolean adjust) {
		int routeColor = getResources().getColor(R.color.routeColor);
		List<LatLng> list = mMapData.getTrackPoints();

		PolylineOptions rectOptions = new PolylineOptions().width(px(3)).color(routeColor);
		LatLngBounds.Builder builder = new LatLngBounds.Builder();

		if(list!=null && list.size()>1) {

			for(int i = 0; i < list.size(); i++) {
				LatLng point = list.get(i);
				rectOptions.add(point);
				builder.include(point);
			}

			mMap.addPolyline(rectOptions);

			if(adjust) {
				try {
					LatLngBounds bounds = builder.build();

					// add padding

					double bottom = 0.05f;
					double top = 0.05f;
					double left =0.05f;
					double right =0.05f;
					LatLng northEast = new LatLng(bounds.northeast.latitude + (bounds.northeast.latitude - bounds.southwest.latitude) * top, bounds.northeast.longitude + (bounds.northeast.longitude - bounds.southwest.longitude) * right);
					LatLng southWest = new LatLng(bounds.southwest.latitude - (bounds.northeast.latitude - bounds.southwest.latitude) * bottom, bounds.southwest.longitude - (bounds.northeast.longitude - bounds.southwest.longitude) * left);
					builder.include(northEast);
					builder.include(southWest);
					CameraUpdate c = CameraUpdateFactory.newLatLngBounds(builder.build(), px(20));
					mMap.moveCamera(c);
				} catch(IllegalStateException e) {
					// Map not laid out yet: redraw once the camera has changed
					mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

						@Override
						public void onCameraChange(CameraPosition arg0) {
							drawMap(true);
							mMap.setOnCameraChangeListener(null);
						}
					});
				}
			}

			LatLng start = list.get(0);
			// The start and end points get small filled circles in the route colour; CircleOptions
			// radius is in metres.
			mMap.addCircle(new CircleOptions().center(start).radius(6).strokeColor(routeColor).strokeWidth(6).fillColor(routeColor));

			LatLng end = list.get(list.size()-1);
			mMap.addCircle(new CircleOptions().center(end).radius(6).strokeColor(routeColor).strokeWidth(6).fillColor(routeColor));
		}
	}

	/**
	 * Reuses existing markers when there are at least as many as points, updating only position
	 * and snippet; otherwise it removes them and builds new ones. Within this class it is called
	 * only from drawMap, which nulls the array first, so the creating branch is the one taken
	 * there.
	 */
	public void drawAnnotations(List<MapObject> points) {
		if(points!=null && points.size()>0) {
			BitmapDescriptor bm=null;
			String text;

			if(mAnnotationMarkers!=null) {
				if(points.size()>mAnnotationMarkers.length) {
					for(Marker m: mAnnotationMarkers)
						m.remove();

					mAnnotationMarkers = null;
				}
			}

			if(mAnnotationMarkers==null) {
				mAnnotationMarkers = new Marker[points.size()];

				for (int i = 0; i < points.size(); i++) {
					MapObject mo = points.get(i);
					switch (mo.getObjectType()) {
						case MapData.ANNOTATION_TYPE_DIST: // km marker
							bm = createMapMarker(R.drawable.map_pin_dist_empty, mo.getObjectType(), mo.getTitle());
							break;

						case MapData.ANNOTATION_TYPE_SPLIT: // time marker
							bm = createMapMarker(R.drawable.map_pin_time_empty, mo.getObjectType(), mo.getTitle());
							break;
					}

					// Km pins are anchored at their centre and carry no title, so they open no
					// info window; split pins use the default bottom anchor and show their title.
					if (mo.getObjectType() == MapData.ANNOTATION_TYPE_DIST)
						mAnnotationMarkers[i] = mMap.addMarker(new MarkerOptions().position(mo.getLatLng()).anchor(0.5f, 0.5f).icon(bm));
					else if (mo.getObjectType() == MapData.ANNOTATION_TYPE_SPLIT)
						mAnnotationMarkers[i] = mMap.addMarker(new MarkerOptions().position(mo.getLatLng()).title(mo.getTitle()).icon(bm));
				}
			} else {
				for (int i = 0; i < points.size(); i++) {
					MapObject mo = points.get(i);

					text = mo.getDescription();

					Marker m = mAnnotationMarkers[i];
					m.setPosition(mo.getLatLng());
					m.setSnippet(text);

					// Hiding and showing again makes an open info window show the new snippet.
					if(m.isInfoWindowShown()) {
						m.hideInfoWindow();
						m.showInfoWindow();
					}
				}
			}
		}
	}

	/**
	 * A null list changes nothing, while an empty list removes all favorite markers; otherwise
	 * markers are either created or, when an array already covers the points, matched to points by
	 * title and moved.
	 */
	public void drawFavorites(List<MapObject> points) {
		BitmapDescriptor bm = null;

		if(points==null)
			return;

		if (points.size() > 0) {

			if (mFavoriteMarkers != null) {
				if(points.size()>mFavoriteMarkers.length) {
					for(Marker m: mFavoriteMarkers)
						m.remove();

					mFavoriteMarkers = null;
				}
			}

			mSelectedFavoriteMarker = null;

			if (mFavoriteMarkers == null) {
				mFavoriteMarkers = new Marker[points.size()];

				// i counts markers actually added and m walks the points, so the array has no gaps
				// in front when some points add no marker.
				for (int i = 0, m=0; m < points.size(); m++) {
					MapObject mo = points.get(m);

					// Favorite marker type
					if (mo.getObjectType() == MapData.ANNOTATION_TYPE_FAVORITE)
						bm = createMapMarker(R.drawable.map_pin_fav_empty, mo.getImageLabel());

					if (bm != null) {
						Marker marker = mMap.addMarker(new MarkerOptions().position(mo.getLatLngTop()).title(mo.getTitle()).snippet(mo.getDescription()).icon(bm));
						mFavoriteMarkers[i] = marker;
						++i;

						if(mSelectedFavorite !=null && marker.getTitle().equals(mSelectedFavorite.getName()))
							mSelectedFavoriteMarker = marker;
					}
				}

			} else {
				for (Marker marker : mFavoriteMarkers) {
					boolean found = false;

					for (int i = 0; i < points.size(); i++) {
						MapObject mo = points.get(i);

						// Titles are the match key, so two favorites with the same title would
						// update the same marker.
						if (mo.getTitle().equals(marker.getTitle())) {
							LatLng p = mo.getLatLngTop();

							if (p != null) {
								marker.setPosition(mo.getLatLngTop());
								marker.setSnippet(mo.getDescription());
								found = true;

								if (marker.isInfoWindowShown()) {
									marker.hideInfoWindow();
									marker.showInfoWindow();
								}

								break;
							}
						}
					}

					// Markers whose title is no longer among the points, or whose point has no
					// position, are taken off the map.
					if (!found)
						marker.remove();
				}
			}
		} else if (mFavoriteMarkers != null) {
			for (Marker m : mFavoriteMarkers)
				m.remove();

			mFavoriteMarkers = null;
		}
	}

	public BitmapDescriptor createMapMarker(int resourceId) {
		return BitmapDescriptorFactory.fromResource(resourceId);
	}

	/**
	 * Converts dp to pixels by multiplying by the screen density and adding 0.75 before
	 * truncating; example: density 1.5 and 20 dp gives 30.75, so 30.
	 */
	public int px(int dp) {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		return (int)(metrics.density * dp + 0.75f);
	}

	public BitmapDescriptor createMapMarker(int resourceId, int type, String s) {
		// The decoded resource is copied into a mutable ARGB_8888 bitmap because a Canvas can only
		// draw into a mutable bitmap.
		Bitmap b = BitmapFactory.decodeResource(getResources(), resourceId).copy(Bitmap.Config.ARGB_8888, true);

		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.WHITE);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setAntiAlias(true);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		paint.setTextSize(px(10));

		// Labels are cut to at most 10 characters so they fit on the pin; "Checkpoint 12" becomes
		// "Checkpoint".
		String text=s.substring(0, Math.min(10, s.length()));

		Canvas canvas = new Canvas(b);

		// Type 2 draws the text centred at 11 dp across and 15 dp down, type 4 at 28 dp and 13 dp;
		// any other type gets the plain pin.
		if(type==2)
			canvas.drawText(text, px(11), px(15), paint);
		else if(type==4)
			canvas.drawText(text, px(28), px(13), paint);

		return BitmapDescriptorFactory.fromBitmap(b);
	}

	/**
	 * Draws the full label in black centred at 18 dp across with its baseline at 12 dp, without
	 * shortening it.
	 */
	public BitmapDescriptor createMapMarker(int resourceId, String s) {
		Bitmap b = BitmapFactory.decodeResource(getResources(), resourceId).copy(Bitmap.Config.ARGB_8888, true);

		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.BLACK);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setAntiAlias(true);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		paint.setTextSize(px(10));

		Canvas canvas = new Canvas(b);
		canvas.drawText(s, px(18), px(12), paint);

		return BitmapDescriptorFactory.fromBitmap(b);
	}

	/**
	 * Updates tracking from data already held, without a network load, then reloads the list and
	 * moves the favorite markers.
	 */
	public void refreshData() {
		if(mResultData!=null) {
			mResultData.refreshTracking(false);
			mAdapter.reload(mResultData);

			updateMarkers();
		}
	}

	public void reloadData() {
		if(this.isConnected()) {
			int appVersion;

			try {
				// If the package cannot be looked up, version 100 is used for the comparison.
				appVersion = this.getPackageManager().getPackageInfo(this.getPackageName(), 0 ).versionCode;
			} catch(PackageManager.NameNotFoundException e) {
				appVersion=100;
			}

			// When the event asks for a newer app version only the notice is shown, so neither the
			// loader nor the timer is started again.
			if(appVersion<mEvent.getEventSettings().getAppVersion()) {
				// App update notice
				this.showNoticeDialog(NoticeDialogFragment.RESULT_DIALOG_WRONG_VERSION);
			} else
				getSupportLoaderManager().restartLoader(0, null, this);
		} else {
			// No connection notice
			this.showNoticeDialog(NoticeDialogFragment.APP_DIALOG_NO_NETWORK);
			// Offline, the timer is started so reloadData runs again when it finishes.
			checkReloadTimer();
		}
	}

	public void clearReloadTimer() {
		if(mReloadTimer!=null)
			mReloadTimer.cancel();

		mReloadTimer = null;
	}

	/**
	 * Always cancels any running timer first so only one cycle exists; a new one starts only when
	 * the reload interval is positive and the event is live.
	 */
	public void checkReloadTimer() {
		clearReloadTimer();

		int mapRefreshInterval = mEvent.getEventSettings().getMapRefreshInterval(false);

		int reloadInterval = mEvent.getEventSettings().getMapReloadInterval(false);

		if(reloadInterval>0) {
			// Without braces, the live check governs only the timer assignment below.
			if(mEvent.isLive(""))
			mReloadTimer = new CountDownTimer(reloadInterval+500, mapRefreshInterval) {

				// CountDownTimer ticks once right at start with almost the whole time left; the
				// comparison skips that tick. Example: reload 30000 ms and refresh 5000 ms give a
				// 30500 ms timer whose first tick at about 30500 is skipped, then refreshes near
				// 25500, 20500 and onward.
				public void onTick(long millisUntilFinished) {
					if (millisUntilFinished < mEvent.getEventSettings().getMapReloadInterval(false))
						refreshData();
				}

				// Reloading leads to onLoadFinished, which starts the next timer, so reloads
				// repeat while the event is live.
				public void onFinish() {
					reloadData();
				}

			}.start();
		}
	}

	@Override
	public Loader<ResultData> onCreateLoader(int id, Bundle args) {
		return new MapResultLoader(this, mEvent, mRunner, MapData.ANNOTATION_TYPE_FAVORITE, false);
	}

	@Override
	public void onLoadFinished(Loader<ResultData> loader, ResultData resultData) {
		// Only a non-empty result replaces the current data; otherwise the previous results stay
		// on screen.
		if(resultData!=null && resultData.getResults().size()>0) {
			mResultData = resultData;
			mAdapter.reload(resultData);

			List<String> selectedRunners = mResultData.getRunnerNames();

			// The favorite spinner gets a new adapter when the number of names changed, otherwise
			// the existing adapter's contents are swapped so the current position is kept.
			if(selectedRunners.size()!=mFavoriteSpinner.getAdapter().getCount()) {
				ArrayAdapter<String> favoriteAdapter= new ArrayAdapter<String>(this, R.layout.spinner_item, selectedRunners);
				favoriteAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
				mFavoriteSpinner.setAdapter(favoriteAdapter);
			} else {
				ArrayAdapter<CharSequence> adapter= (ArrayAdapter<CharSequence>)mFavoriteSpinner.getAdapter();
				adapter.clear();
				adapter.addAll(selectedRunners);

			}

			if(mSelectedFavorite!=null) {
				// The followed runner is looked up again in the new results with the +1 offset for
				// the none entry; a lookup of -1 gives 0, which drops the runner and resets the
				// spinner.
				mSelectedFavoriteIndex = mResultData.getIndexForRunner(mSelectedFavorite)+1;

				if(mSelectedFavoriteIndex>0)
					mSelectedFavorite = (Runner) mResultData.getResults().get(mSelectedFavoriteIndex-1);
				else {
					mSelectedFavorite = null;
					mFavoriteSpinner.setSelection(0);
				}
			}
		}

		// These run even after an empty or null result so tracking, markers and the timer keep
		// going.
		this.refreshData();
		checkReloadTimer();
	}

	@Override
	public void onLoaderReset(Loader<ResultData> loader) {}

	/**
	 * Always false; nothing in this class reads it.
	 */
	protected boolean isRouteDisplayed() {
		return false;
	}
}
