/*
 * Shows an event map on Google Maps: the route polyline for a chosen section, image overlays,
 * markers for the event's map objects, and the user's own position. Map data comes from the
 * selected event, or else it is parsed from XML when the screen is created. The map arrives
 * asynchronously through setUpMapIfNeeded and onMapReady, so mMap stays null until then, and
 * drawMap must not run before it is set. A location mode field together with a bitmask of shown
 * marker types drives a cycle between off, follow-the-user and compass modes. The compass mode
 * runs a timer that re-aims the camera every second, and this timer is cancelled on pause and
 * restarted on resume.
 */
package dk.jaldedex.common.activities;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import dk.jaldedex.common.data.App;
import dk.jaldedex.common.data.ConfigData;
import dk.jaldedex.common.data.EventData;
import dk.jaldedex.common.data.EventInfoXMLHandler;
import dk.jaldedex.common.data.MapData;
import dk.jaldedex.common.data.MapObject;
import dk.jaldedex.common.data.MapTrackData;
import dk.jaldedex.common.helpers.DateUtils;
import dk.jaldedex.common.helpers.StringUtils;
import dk.jaldedex.lib.R;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class BaseMapsActivity extends BaseOrientationActivity implements GoogleMap.OnCameraMoveStartedListener, OnMapReadyCallback, GoogleMap.OnInfoWindowClickListener {

    /**
     * Null until onMapReady delivers the map; every drawing method below dereferences it without
     * checking.
     */
    protected GoogleMap mMap;

    /**
     * Location modes stored in mMapLocationMode: OFF hides the user marker and stops updates, ON
     * shows it without moving the camera, USER also keeps the camera fitted to include it, and
     * COMPASS rotates the camera with the device.
     */
    protected final int MAP_LOCATION_OFF = 0;
    protected final int MAP_LOCATION_ON = 1;
    protected final int MAP_LOCATION_USER = 2;
    protected final int MAP_LOCATION_COMPASS = 3;

    /**
     * Replaced on every location fix, because updateUserLocation removes the old marker and adds a
     * new one each time.
     */
    protected Marker mUserLocationMarker = null;
    /**
     * Index i holds the marker for element i of the list that MapData.getMapMarkers returns, which
     * lets drawAnnotations update markers in place when the list length has not changed.
     */
    protected Marker[] mAnnotationMarkers = null;
    /**
     * Starts as an empty MapData, so the draw methods still have an object if loading the
     * configuration fails.
     */
    protected MapData mMapData = null;
    private CountDownTimer mCameraUpdateTimer = null;

    protected int mSelectedMapSectionIndex = 0;
    /**
     * Bitmask of annotation types to show; the ANNOTATION_TYPE_USER bit also decides whether the
     * user location marker is drawn.
     */
    protected int mSelectedMarkers = MapData.ANNOTATION_TYPE_MAP_DEFAULT;
    /**
     * Starts at 0, which equals MAP_LOCATION_OFF.
     */
    protected int mMapLocationMode = 0;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setDefaultTitle(R.string.map_title);
		// Loads the map data before any map exists, so it is ready when drawMap first runs.
		getMapConfig();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Restarts the per-second bearing updates that onPause cancelled, but only if the activity
		// was left in compass mode.
		if (mMapLocationMode == MAP_LOCATION_COMPASS) startCameraUpdateTimer();
	}

	@Override
	public void onPause()
	{
		clearCameraUpdateTimer();
		super.onPause();
	}

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // Added before any custom drawing, and removed again the first time drawMap calls
        // mMap.clear().
        mMap.addMarker(new MarkerOptions().position(new LatLng(0, 0)).title("Marker"));
        mMap.setOnCameraMoveStartedListener(this);

        // Setting a custom info window adapter for the google map
        mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {
                // Builds the window content as a bold title above a smaller snippet, both taken
                // from the tapped marker.
                LinearLayout info = new LinearLayout(BaseMapsActivity.this);
                info.setOrientation(LinearLayout.VERTICAL);

                TextView title = new TextView(BaseMapsActivity.this);
                title.setTextColor(Color.DKGRAY);
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(16);
                title.setText(marker.getTitle());

                TextView snippet = new TextView(BaseMapsActivity.this);
                snippet.setTextColor(Color.DKGRAY);
                snippet.setTextSize(14);
                snippet.setText(marker.getSnippet());

                info.addView(title);
                info.addView(snippet);

                return info;
            }
        });
        mMap.setOnInfoWindowClickListener(this);
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // The tag holds the MapObject that drawAnnotations attached. Other markers, such as the
        // user location marker, carry no tag, and their window clicks are ignored.
        MapObject mapObject = (MapObject) marker.getTag();
        // URLs of ten characters or fewer are treated as having no link, and nothing opens.
        if (mapObject == null || mapObject.getInfoUrl().length() <= 10) return;

        // Objects of the front-group type open in the device browser; every other type opens in
        // the in-app WebViewActivity, which is given the marker title and the URL as extras.
        if (mapObject.getObjectType() == MapData.ANNOTATION_TYPE_FRONTGROUP) {
            // external link -> open in browser
            Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(mapObject.getInfoUrl()));
            startActivity(viewIntent);
            overridePendingTransition(R.anim.fade_in, R.anim.hold);
            // The last path component of the URL is logged as the page name, together with how the
            // page was opened.
            logPageOpen(StringUtils.lastPathComponent(mapObject.getInfoUrl()), "browser", mapObject.getTitle());
        } else {
            Intent viewIntent = new Intent(getApplicationContext(), WebViewActivity.class);
            viewIntent.putExtra("dk.jaldedex.title", marker.getTitle());
            viewIntent.putExtra("dk.jaldedex.url_string", mapObject.getInfoUrl());
            startActivity(viewIntent);
            overridePendingTransition(R.anim.fade_in, R.anim.hold);
            logPageOpen(StringUtils.lastPathComponent(mapObject.getInfoUrl()), "webview", marker.getTitle());
        }
    }

    /**
     * Safe to call repeatedly: once mMap is set it does nothing, and otherwise it asks the
     * fragment for the map, which later arrives in onMapReady.
     */
    protected void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
            // Check that Google Play services are available.
            if (readyToGo()) {
                ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
            }
        }
    }

    /**
     * Returns true only when Play services report SUCCESS. A recoverable problem shows the
     * platform's fix-it dialog with request code 1, and an unrecoverable one shows a toast and
     * closes the activity.
     */
    protected boolean readyToGo() {
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (status == ConnectionResult.SUCCESS) {
            return true;
        } else if (GooglePlayServicesUtil.isUserRecoverableError(status)) {
            GooglePlayServicesUtil.getErrorDialog(status, this, 1).show();
            return false;
        } else {
            Toast.makeText(this, R.string.android_no_google_map_message, Toast.LENGTH_LONG).show();
            finish();
            return false;
        }
    }

	/**
	 * Prefers the map data of the event selected in App. With no selection, it parses map.xml from
	 * the configuration files, falls back to the bundled raw resource, and takes the main event
	 * from the parse result.
	 */
	protected void getMapConfig()
	{
		mMapData = new MapData();
		try
		{
			EventData eventData = App.getSelectedEvent();

			if (eventData == null) {
				// The SAX handler collects the event data while the parser streams the XML;
				// nothing is read until parse is called.
				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();

				// Do not resolve external entities
				try {
					xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
					xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (SAXException ignored) {
				}

				EventInfoXMLHandler handler = new EventInfoXMLHandler();
				xr.setContentHandler(handler);

				// A null stream means no configuration file was found, which selects the raw
				// resource instead.
				BufferedInputStream bis = ConfigData.getConfigFile(BaseMapsActivity.this, "map.xml");
				if (bis != null) {
					try {
						xr.parse(new InputSource(bis));
					} finally {
						bis.close();
					}
				} else {
					InputStream rawInputStream = getResources().openRawResource(R.raw.map_data);
					try {
						xr.parse(new InputSource(rawInputStream));
					} finally {
						rawInputStream.close();
					}
				}

				eventData = handler.getEventData().getMainEvent();
			}

			// If the event has no map data, mMapData stays the empty MapData created above.
			if (eventData.getMapData() != null) {
				mMapData = eventData.getMapData();
			}

		}
		catch (Exception e)
		{
			// Any failure, including a parse error or a missing event, is only printed, and
			// mMapData keeps whatever it held at that point.
			System.out.println(e);
		}
	}

    @Override
    public void onCameraMoveStarted(int reason) {
        // Dragging the map by hand while it follows the user drops to ON, so later location fixes
        // stop pulling the camera back.
        if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE && mMapLocationMode == MAP_LOCATION_USER) {
            setMapLocationMode(MAP_LOCATION_ON);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        super.onLocationChanged(location);
        updateUserLocation(location);
    }

    @Override
    public void onLocationUpdateFailed() {
        super.onLocationUpdateFailed();
        // Turning the mode off also stops location updates and sensors and hides the user marker.
        setMapLocationMode(MAP_LOCATION_OFF);
    }

    public void onRouteButtonClick(View view) {
        // Each route button carries its section index in its tag, for example tag "2" selects
        // track section 2. The map is then redrawn, fitting the new path with animation.
        mSelectedMapSectionIndex = Integer.parseInt(view.getTag().toString());
		drawMap(true, false, true);
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void onUserLocationButtonClick(View view) {
        // With the user marker shown, the button cycles ON to USER, then USER to COMPASS, and OFF
        // or COMPASS to OFF. ON is reached only through a map gesture, and when the marker is
        // hidden the button jumps straight to USER.
        if ((mSelectedMarkers & MapData.ANNOTATION_TYPE_USER) > 0) {
            switch (mMapLocationMode) {
                case MAP_LOCATION_ON:
                    setMapLocationMode(MAP_LOCATION_USER);
                    zoomMarkers(true);
                    break;
                case MAP_LOCATION_USER:
                    setMapLocationMode(MAP_LOCATION_COMPASS);
                    break;
                default:
                    setMapLocationMode(MAP_LOCATION_OFF);
                    zoomMarkers(true);
                    break;
            }
        } else {
            setMapLocationMode(MAP_LOCATION_USER);
        }
    }

    /**
     * Moves between location modes by starting or stopping location updates, sensors and the
     * compass timer as the old and new modes require. It then swaps the button icon, stores the
     * new mode and redraws the user marker.
     */
    public void setMapLocationMode(int locationMode) {
        // Already set to this mode
        if (locationMode == mMapLocationMode) return;

        // always show the userLocation view
        mSelectedMarkers |= MapData.ANNOTATION_TYPE_USER;

        switch (locationMode) {
            case MAP_LOCATION_OFF:
                mSelectedMarkers -= MapData.ANNOTATION_TYPE_USER;
                stopUpdatingLocation();
                stopMonitoringSensors();
                clearCameraUpdateTimer();
                ((ImageButton) findViewById(R.id.user_location_button)).setImageResource(R.drawable.map_location_off);
                break;

            case MAP_LOCATION_ON:
            case MAP_LOCATION_USER:
                // Location updates start only when coming from OFF and only if the permission
                // check passes. Moving between ON and USER leaves updates running as they were.
                if (mMapLocationMode == MAP_LOCATION_OFF && checkLocationPermission(true)) startUpdatingLocation();
                // Leaving compass mode stops the sensors and the timer, and location updates too.
                if (mMapLocationMode == MAP_LOCATION_COMPASS){
                    stopUpdatingLocation();
                    stopMonitoringSensors();
                    clearCameraUpdateTimer();
                }
                ((ImageButton) findViewById(R.id.user_location_button)).setImageResource(R.drawable.map_location_on);
                break;

            case MAP_LOCATION_COMPASS:
                startMonitoringSensors();
                startCameraUpdateTimer();
                // Applies the current rotation at once instead of waiting for the first timer
                // tick.
                updateCameraBearing(getRotation());
                ((ImageButton) findViewById(R.id.user_location_button)).setImageResource(R.drawable.map_location_compass);
                break;
        }

        // Stored only after the switch, because the cases above compare against the previous mode.
        mMapLocationMode = locationMode;
        // Redraws the user marker using the new mode, which decides whether the arrow or the dot
        // icon is shown.
        drawUserLocation();
    }

    /**
     * A null location, for example when no fix is known yet, leaves the existing marker untouched.
     */
    public void updateUserLocation(Location location) {
        if (location == null) return;

        if (mUserLocationMarker != null) mUserLocationMarker.remove();
        mUserLocationMarker = null;

        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        mUserLocationMarker = mMap.addMarker(new MarkerOptions()
                        .position(latLng)
                        .icon(createMapMarker(mMapLocationMode == MAP_LOCATION_COMPASS ? R.drawable.map_my_location_arrow : R.drawable.map_my_location))
                        .anchor(0.5f, 0.5f)
                        .title("My Location")
        );

        // Only USER mode moves the camera. In the other modes the marker is placed and the view is
        // left alone.
        if (!includeUserLocationMarker()) return;

        if (mMapLocationMode == MAP_LOCATION_COMPASS) {
            updateCameraBearing(getRotation());
        } else {
            zoomMarkers(true);
        }
    }
    /**
     * Re-centres on the last known location and sets the bearing while keeping the current zoom
     * and tilt; with no known location it does nothing.
     */
    private void updateCameraBearing(float bearing) {
        if (mMap == null) return;
        Log.d("DEBUG", String.format("updateCameraBearing: %f", bearing));

        if (getLastKnownLocation() != null) {
            CameraPosition oldPos = mMap.getCameraPosition();
            CameraPosition pos = CameraPosition.builder(oldPos).target(new LatLng(getLastKnownLocation().getLatitude(), getLastKnownLocation().getLongitude())).bearing(bearing).build();
            // move camera
            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(pos));
        }
    }
    private boolean includeUserLocationMarker() {
        // True only while following the user and once a marker exists, so zoomMarkers adds the
        // user's position to the bounds only in that case.
        return mMapLocationMode == MAP_LOCATION_USER && mUserLocationMarker != null;
    }
    private void clearCameraUpdateTimer() {
        if(mCameraUpdateTimer != null) mCameraUpdateTimer.cancel();
        mCameraUpdateTimer = null;
    }
    private void startCameraUpdateTimer() {
        // Cancels any running timer first, so at most one timer updates the camera.
        clearCameraUpdateTimer();
        // Runs for one minute with a tick every second. onFinish starts a new timer while still in
        // compass mode, so updates continue until the mode changes or the activity pauses.
        mCameraUpdateTimer = new CountDownTimer(DateUtils.ONE_MIN, DateUtils.ONE_SEC) {
            @Override
            public void onTick(long millisUntilFinished) {
                // update camera every second
                if (mMapLocationMode == MAP_LOCATION_COMPASS) {
                    updateCameraBearing(getRotation());
                }
            }

            @Override
            public void onFinish() {
                // if mode compass - reset timer
                if (mMapLocationMode == MAP_LOCATION_COMPASS) {
                    startCameraUpdateTimer();
                }
            }
        }.start();
    }

    /**
     * Fits the camera to the annotation markers, plus the user marker when following. A single
     * marker gets a fixed close zoom instead, and a map that is not laid out yet retries after its
     * first camera change.
     */
    public void zoomMarkers(final boolean animate) {
        if (mAnnotationMarkers == null) return;

        try {
            // A single marker with no user marker to include would give zero-size bounds, so the
            // camera centres on it at zoom 17 with north up.
            if (!includeUserLocationMarker() && mAnnotationMarkers.length == 1) {

                if (mAnnotationMarkers[0] != null) {
                    CameraPosition pos = CameraPosition.builder(mMap.getCameraPosition()).target(mAnnotationMarkers[0].getPosition()).bearing(0).zoom(17).build();
                    if (animate) {
                        mMap.animateCamera(CameraUpdateFactory.newCameraPosition(pos));
                    } else {
                        mMap.moveCamera(CameraUpdateFactory.newCameraPosition(pos));
                    }
                }
            } else {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                for (Marker marker : mAnnotationMarkers)
                    if (marker != null) builder.include(marker.getPosition());
                if (includeUserLocationMarker()) builder.include(mUserLocationMarker.getPosition());

                LatLngBounds bounds = builder.build();
                double diff_lat = bounds.northeast.latitude - bounds.southwest.latitude;
                // Keeps the latitude span at least 0.002 degrees. For example, a span of 0.0005
                // adds (0.002 - 0.0005) * 0.5 = 0.00075 above and below, so it grows to 0.002.
                if (diff_lat < 2.0f / 1000) {
                    double half_diff_lat = (2.0f / 1000 - diff_lat) * 0.5;
                    // Only Varying Lat
                    LatLng northern_pole = new LatLng(bounds.northeast.latitude + half_diff_lat, bounds.northeast.longitude);
                    LatLng southern_pole = new LatLng(bounds.southwest.latitude - half_diff_lat, bounds.southwest.longitude);
                    builder.include(northern_pole);
                    builder.include(southern_pole);

                    bounds = builder.build();
                }
                // Calculate the latitude span and add 5% of it to the bounds used for centering
                double lat_delta = bounds.northeast.latitude - bounds.southwest.latitude;
                // Extends the top edge by 5 percent of the span. For example, a span of 0.01
                // degrees moves the northern edge up by 0.0005, which leaves headroom for marker
                // icons that stand above their points.
                LatLng delta = new LatLng(bounds.northeast.latitude + 0.05f * lat_delta, bounds.northeast.longitude);
                builder.include(delta);

                // Bounds with padding need the map's size, so this throws IllegalStateException
                // before layout. The catch below handles that case.
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), px(20));
                if (animate) {
                    mMap.animateCamera(cameraUpdate);
                } else {
                    mMap.moveCamera(cameraUpdate);
                }
            }
        } catch (IllegalStateException e) {
            // Map Not Ready
            mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition arg0) {
                    zoomMarkers(animate);
                    mMap.setOnCameraChangeListener(null);
                }
            });
        }
    }

    /**
     * Rebuilds the whole map from mMapData. It clears every marker, line and overlay, then draws
     * in the order path, overlays, annotations, favorites and user location, so later items appear
     * above earlier ones.
     */
    public void drawMap(boolean fitPath, boolean fitMarkers, boolean animate) {
        try {
            mMap.clear();
            mMap.getUiSettings().setRotateGesturesEnabled(true);
            mMap.getUiSettings().setTiltGesturesEnabled(false);
            mMap.getUiSettings().setMapToolbarEnabled(false);
            mMap.getUiSettings().setZoomControlsEnabled(false);

            drawPath(mMapData.getTrackData(mSelectedMapSectionIndex), fitPath, animate);
            drawGroundOverlay();
            // Passing true drops the old marker array, which is needed because mMap.clear() above
            // has already removed those markers from the map.
            drawAnnotations(true);
            drawFavorites(true);
            drawUserLocation();

            if (fitMarkers) zoomMarkers(animate);
        } catch (Exception e) {
            // Errors are only printed, so a failure part-way leaves the map partly drawn.
            e.printStackTrace();
        }
    }

    /**
     * Draws the track as a polyline 3 dp wide in the route colour. When containCenter is set it
     * also fits the camera to the path plus a 5 percent northern margin. Tracks with fewer than
     * two points draw nothing and leave the camera alone.
     */
    public void drawPath(List<MapTrackData> pathData, boolean containCenter, boolean animate) {
        int routeColor = getResources().getColor(R.color.routeColor);
        PolylineOptions options = new PolylineOptions().width(px(3)).color(routeColor);

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        if (pathData != null && pathData.size() > 1) {
            for (int i = 0; i < pathData.size(); i++) {
                LatLng latLng = pathData.get(i).getLatLng();
                options.add(latLng);
                builder.include(latLng);
            }

            mMap.addPolyline(options);

            if (containCenter) {
                try
                {
                    LatLngBounds bounds = builder.build();

                    // Calculate the latitude span and add 5% of it to the bounds used for centering
                    double lat_delta = bounds.northeast.latitude - bounds.southwest.latitude;
                    LatLng delta = new LatLng(bounds.northeast.latitude + 0.05f*lat_delta, bounds.northeast.longitude);
                    builder.include(delta);

                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), px(20));
                    if (animate) {
                        mMap.animateCamera(cameraUpdate);
                    } else {
                        mMap.moveCamera(cameraUpdate);
                    }
                }
                catch (IllegalStateException e)
                {
                    // The map is not laid out yet, so the whole map is redrawn, without animation,
                    // after the first camera change.
                    mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                        @Override
                        public void onCameraChange(CameraPosition arg0) {
                            drawMap(true, false, false);
                            mMap.setOnCameraChangeListener(null);
                        }
                    });
                }
            }
        }
    }

    /**
     * Looks up a generated resource ID by field name through reflection. The field is static, so
     * the argument passed to getInt is ignored, and any lookup failure returns 0.
     */
    private int getResourceId(final String resourceName, final Class<?> resourceType) {
        final Field res;
        try {
            res = resourceType.getDeclaredField(resourceName);
            return res.getInt(res);
        } catch (final Exception ex) {
            Log.d("DEBUG", "No resource ID found for: " + resourceName + " / " + resourceType, ex);
            return 0;
        }
    }

    public void drawGroundOverlay() {
        // A build-configuration flag adds a bundled overlay image stretched over fixed
        // coordinates.
        if (getResources().getBoolean(R.bool.config_enableMapOverlay))
        {
            LatLng northeast = new LatLng(55.709503173828125, 12.580080032348633);
            LatLng southwest = new LatLng(55.693389892578125, 12.559550285339355);
            LatLngBounds bounds = new LatLngBounds(southwest, northeast);

            GroundOverlayOptions groundOverlayOptions = new GroundOverlayOptions()
                    .image(BitmapDescriptorFactory.fromResource(R.drawable.map_overlay))
                    .positionFromBounds(bounds);

            mMap.addGroundOverlay(groundOverlayOptions);
        }

        // Add the overlay from the map data if set
        if (mMapData.getMapOverlay() != null)
        {
            // The overlay file name must match a drawable resource name; 0 from getResourceId
            // means no such drawable, and nothing is added.
            int overlayResourceStringId = getResourceId(mMapData.getMapOverlay().getOverlayFile(), R.drawable.class);
            if (overlayResourceStringId > 0)
            {
                LatLng swLatLng = mMapData.getMapOverlay().getTopLeft();
                LatLng neLatLng = mMapData.getMapOverlay().getBottomRight();
                // Builds the corners from top-left and bottom-right points. For example, top-left
                // (10, 20) and bottom-right (9, 21) give a northeast corner of (10, 21) and a
                // southwest corner of (9, 20).
                LatLng northeast = new LatLng(swLatLng.latitude, neLatLng.longitude);
                LatLng southwest = new LatLng(neLatLng.latitude, swLatLng.longitude);
                LatLngBounds bounds = new LatLngBounds(southwest, northeast);

                GroundOverlayOptions groundOverlayOptions = new GroundOverlayOptions()
                        .image(BitmapDescriptorFactory.fromResource(overlayResourceStringId))
                        .positionFromBounds(bounds);

                mMap.addGroundOverlay(groundOverlayOptions);
            }
        }
    }

    public void drawUserLocation() {
        // When the user bit is set, the marker is placed at the last known location, which may be
        // null, and in that case no marker is drawn.
        if ((mSelectedMarkers & MapData.ANNOTATION_TYPE_USER) > 0) {
            updateUserLocation(getLastKnownLocation());
        } else {
            if (mUserLocationMarker != null) mUserLocationMarker.remove();
            mUserLocationMarker = null;
        }
    }

    /**
     * Creates or updates one marker per MapObject for the selected types and section. A true flag
     * forces every marker to be rebuilt. With false, markers are updated in place if the count
     * matches and rebuilt if it does not. A null or empty list leaves existing markers untouched.
     */
    public void drawAnnotations(final boolean _draw) throws IOException {
        if (_draw && mAnnotationMarkers != null) {
            for (Marker marker : mAnnotationMarkers) {
                marker.remove();
            }
            mAnnotationMarkers = null;
        }

        List<MapObject> allMarkers = mMapData.getMapMarkers(mSelectedMarkers, mSelectedMapSectionIndex);
		if (allMarkers != null && allMarkers.size() > 0) {
			// A different count breaks the index match between list and array, so every marker is
			// rebuilt.
			if (mAnnotationMarkers != null && allMarkers.size() != mAnnotationMarkers.length) {
				for (Marker marker : mAnnotationMarkers) {
					marker.remove();
				}
				mAnnotationMarkers = null;
			}

			if (mAnnotationMarkers == null) {
				mAnnotationMarkers = new Marker[allMarkers.size()];
				for (int i = 0; i < allMarkers.size(); i++) {
					MapObject mapObject = allMarkers.get(i);

					BitmapDescriptor icon;
					// Distance and split markers get a generated icon with the distance written on
					// it, while every other type uses the drawable that MapData maps to its type.
					switch (mapObject.getObjectType()) {
						case MapData.ANNOTATION_TYPE_DIST: // distance marker
							icon = createMapMarker(R.drawable.map_pin_dist_empty, mapObject.getDistance(), false);
							break;
						case MapData.ANNOTATION_TYPE_SPLIT: // time marker
							icon = createMapMarker(R.drawable.map_pin_time_empty, mapObject.getDistance(), true);
							break;
						default:
							icon = createMapMarker(mMapData.getMapMarkerDrawable(mapObject.getObjectType(), false));
							break;
					}

					if (mapObject.getObjectType() == MapData.ANNOTATION_TYPE_DIST ||
                            mapObject.getObjectType() == MapData.ANNOTATION_TYPE_SPLIT) {

						Marker marker = mMap.addMarker(new MarkerOptions()
										.position(mapObject.getLatLng())
										.anchor(0.5f, 0.75f)
										.title(mapObject.getTitle())
										.snippet(mapObject.getDescription())
										.icon(icon)
						);
						// The MapObject is stored on the marker so that onInfoWindowClick can find
						// its link.
						marker.setTag(mapObject);
						mAnnotationMarkers[i] = marker;
					} else {
						Marker marker = mMap.addMarker(new MarkerOptions()
										.position(mapObject.getLatLng())
										.title(mapObject.getTitle())
										.snippet(mapObject.getDescription())
										.icon(icon)
						);
						marker.setTag(mapObject);
						mAnnotationMarkers[i] = marker;
					}
				}
			} else {
				for (int i = 0; i < allMarkers.size(); i++) {
					MapObject mapObject = allMarkers.get(i);
					Marker marker = mAnnotationMarkers[i];
                    marker.setPosition(mapObject.getLatLng());
					marker.setTitle(mapObject.getTitle());
					marker.setTag(mapObject);
					marker.setSnippet(mapObject.getDescription());
					// An open info window does not refresh on its own, so it is hidden and shown
					// again to display the new title and snippet.
					if (marker.isInfoWindowShown()) {
						marker.hideInfoWindow();
						marker.showInfoWindow();
					}
				}
            }
        }
    }

    public BitmapDescriptor createMapMarker(int markerDrawable) {
        return BitmapDescriptorFactory.fromResource(markerDrawable);
    }

    public int px(int dp) {
        // Converts dp to pixels using the screen density, with 0.75 added before truncation. For
        // example, 20 dp at density 2.0 gives 40.75, which becomes 40.
        return (int) ((dp * getResources().getDisplayMetrics().density) + 0.75f);
    }

    public BitmapDescriptor createMapMarker(int markerDrawable, int distance, boolean isEstimated) {
        // Decoded resources may be immutable, and a Canvas needs a mutable bitmap, so the image is
        // copied first.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), markerDrawable).copy(Bitmap.Config.ARGB_8888, true);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setAntiAlias(true);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextSize(px(10));

        int event_distance = App.getEventDistance();
        Canvas canvas = new Canvas(bitmap);
        // Distance 0 and the event's full distance get fixed labels, and the listed fixed
        // distances draw their own labels. Any other distance shows whole kilometres from integer
        // division.
        if (distance == 0) { // START
            canvas.drawText("S", px(11), px(15), paint);
        } else if (distance == event_distance) { // FINISH
            canvas.drawText(getResources().getString(R.string.map_marker_finish), px(11), px(15), paint);
        } else if (distance == 21097) { // HALF
            canvas.drawText("H", px(11), px(15), paint);
        } else if (distance == 42195) { // MARATHON
            canvas.drawText(getResources().getString(R.string.map_marker_finish), px(11), px(15), paint);
        } else if (distance == 1609) { // MILE
            canvas.drawText(getResources().getString(R.string.map_marker_finish), px(11), px(15), paint);
        } else {
            String markerText;
            int km = distance / 1000;
            // For example, 25000 m gives km 25, drawn at x = 12 dp. 5400 m gives "5", and 15000 m
            // gives "15", both drawn at 11 dp.
            if (km > 19) {
                markerText = String.valueOf(km);
                canvas.drawText(markerText, px(12), px(15), paint);
            } else if (km > 9) {
                markerText = String.valueOf(km);
                canvas.drawText(markerText, px(11), px(15), paint);
            } else {
                markerText = String.valueOf(km);
                canvas.drawText(markerText, px(11), px(15), paint);
            }
        }
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /**
     * Writes black bold text centred at 19 dp across and 13 dp down on a copy of the given
     * drawable.
     */
    public BitmapDescriptor createMapMarker(int markerDrawable, String text) {
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), markerDrawable).copy(Bitmap.Config.ARGB_8888, true);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setAntiAlias(true);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextSize(px(10));
        Canvas canvas = new Canvas(bitmap);
        canvas.drawText(text, px(19), px(13), paint);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /**
     * Has an empty body here, so drawMap's call to it adds nothing unless a subclass overrides it.
     */
    public void drawFavorites(boolean drawDevices) throws IOException {

    }
}
