/*
 * Adds fused location to the drawer activity. A GoogleApiClient is built in onCreate only when
 * Play services are available. It connects in onStart, stops location updates in onPause and
 * disconnects in onStop, so every use checks for null and connection. startUpdatingLocation
 * registers for updates at once when connected, and otherwise sets requestLocationOnConnect so
 * that onConnected tries again. Permission denials and connection failures go to
 * onLocationUpdateFailed, a hook for subclasses. checkLastKnownLocation reads the cached fix and
 * uses its age to keep it or to start fresh updates.
 */
package dk.jaldedex.common.activities;

import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import dk.jaldedex.common.helpers.DateUtils;

/**
 * Requires GoogleApi LocationServices, will verify that GooglePlayServices is
 * installed.
 */
public class BaseLocationActivity extends BaseDrawerActivity
		implements
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener,
		LocationListener {
	/**
	 * Set to true when the permission prompt has been shown; read back by
	 * didRequestLocationPermission.
	 */
	public static final String PREFS_DID_REQUEST_LOCATION = "dk.jaldedex.did_request_location";
	public static final String PREFS_SELECTED_EVENTID = "dk.jaldedex.selected_event_id";
	public static final String PREFS_CLOSEST_EVENTID = "dk.jaldedex.closest_event_id";

	/**
	 * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
	 */
	protected static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;

	/**
	 * Request code passed to startResolutionForResult when a connection failure has a resolution.
	 */
	protected static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;

	/**
	 * Bounds compared with the age from DateUtils.getTimeIntervalSinceNow: an age below
	 * MAX_LOCATION_AGE drops the fix, and an age below PREFERED_LOCATION_AGE (-15 * 60 = -900)
	 * starts fresh updates instead of accepting the fix.
	 */
	protected static final int MAX_LOCATION_AGE = Integer.MIN_VALUE;
	protected static final int PREFERED_LOCATION_AGE = -15 * 60;

	protected GoogleApiClient mGoogleApiClient;
	protected LocationRequest mLocationRequest;
	protected Location mLastKnownLocation = null;

	/**
	 * Set when updates are asked for before the client is connected; onConnected reads it and
	 * calls startUpdatingLocation again.
	 */
	protected boolean requestLocationOnConnect = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Check if GooglePlay is available
		if (isGooglePlayServiceAvailable(false)) {
			// No dialogs are shown here; without Play services the client stays null and every
			// location call below skips its work.
			mGoogleApiClient = new GoogleApiClient.Builder(this)
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this)
					.addApi(LocationServices.API)
					.build();
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// Connect to google play
		if (mGoogleApiClient != null && !mGoogleApiClient.isConnected()) {
			mGoogleApiClient.connect();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Clean up location requests
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
			// Updates stop on pause, but the client stays connected until onStop.
			stopUpdatingLocation();
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
			mGoogleApiClient.disconnect();
		}
	}

	protected void stopUpdatingLocation() {
		Log.d("DEBUG", "stopUpdatingLocation");
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
			LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
		}
	}

	protected void startUpdatingLocation() {
		Log.d("DEBUG", "startUpdatingLocation");
		// Without permission nothing is requested and no prompt is shown, since false is passed.
		if (checkLocationPermission(false)) {
			// The request is built once and reused: balanced power, a 5000 ms interval and a
			// fastest interval of 1000 ms.
			if (mLocationRequest == null) {
				mLocationRequest = LocationRequest.create()
						.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
						.setInterval(5000)
						.setFastestInterval(1000);
			}

			// We might not be connected yet, in which case, store location request and perform on connection
			if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
				// The flag is cleared so a later onConnected does not register a second time.
				requestLocationOnConnect = false;
				LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
			} else {
				requestLocationOnConnect = true;
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the coarse location request code is handled; empty results or a denial both count
		// as failure.
		switch (requestCode) {
		case PERMISSION_REQUEST_COARSE_LOCATION: {

			// An interrupted request delivers empty results
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startUpdatingLocation();
			} else {
				onLocationUpdateFailed();
			}
		}
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		Log.d("DEBUG", "onConnected");

		// Fullfill connection request
		if (requestLocationOnConnect) {
			// The client is connected by now, so this call registers the stored request.
			startUpdatingLocation();
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {
		Log.d("DEBUG", "onConnectionSuspended");
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		Log.d("DEBUG", "Location services connection failed with code " + connectionResult.getErrorCode());

		// The resolution flow is started if one exists, but the failure is reported right away
		// either way.
		if (connectionResult.hasResolution()) {
			try {
				connectionResult.startResolutionForResult(this, CONNECTION_FAILURE_RESOLUTION_REQUEST);
			} catch (IntentSender.SendIntentException e) {
				e.printStackTrace();
			}
		}

		onLocationUpdateFailed();
	}

	@Override
	public void onLocationChanged(Location location) {
		Log.d("DEBUG", "onLocationChanged");

		// Only caches the fix; getLastKnownLocation and checkLastKnownLocation return it.
		mLastKnownLocation = location;
	}

	/**
	 * Default only logs; subclasses override it to react to denied permission or a failed
	 * connection.
	 */
	public void onLocationUpdateFailed() {
		Log.d("DEBUG", "onLocationUpdateFailure");
	}

	public boolean didRequestLocationPermission() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		return preferences.getBoolean(PREFS_DID_REQUEST_LOCATION, false);
	}

	public Location getLastKnownLocation() {
		return mLastKnownLocation;
	}

	public Location checkLastKnownLocation(boolean shouldUpdateLocation, boolean shouldRequestPermission) {
		// Needs permission (prompting if asked) and a connected client; otherwise the cached field
		// is returned unchanged.
		if (checkLocationPermission(shouldRequestPermission) && mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
			mLastKnownLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
			if (mLastKnownLocation != null) {
				long age = DateUtils.getTimeIntervalSinceNow(mLastKnownLocation.getTime());
				float accuracy = mLastKnownLocation.getAccuracy();

				Log.d("DEBUG",
						String.format("LastKnowLocation = {%s, %s}, age=%d, accuracy=%f", mLastKnownLocation.getLatitude(),
								mLastKnownLocation.getLongitude(), age, accuracy));

				// With age -600 the fix is kept and accepted in the else branch, and updates stop;
				// with age -1200 it is below -900, so updates start if asked, and the old fix is
				// still returned unless it is below MAX_LOCATION_AGE.
				if (age < BaseLocationActivity.MAX_LOCATION_AGE) {
					mLastKnownLocation = null;
				}

				if (age < BaseLocationActivity.PREFERED_LOCATION_AGE) {
					if (shouldUpdateLocation) {
						startUpdatingLocation();
					}
				} else {
					onLocationChanged(mLastKnownLocation);
					stopUpdatingLocation();
				}
			} else if (shouldUpdateLocation) {
				startUpdatingLocation();
			}
		}
		return mLastKnownLocation;
	}

	/**
	 * Returns true only when permission is already granted; when prompting it still returns false,
	 * the answer arrives in onRequestPermissionsResult, and the prompt flag is committed at once.
	 */
	public boolean checkLocationPermission(boolean proposePermissionIfNeeded) {
		// Permission is granted
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			return true;
		}

		// Permission is denied, request it if wanted
		else {
			if (proposePermissionIfNeeded) {
				ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.ACCESS_COARSE_LOCATION },
						PERMISSION_REQUEST_COARSE_LOCATION);

				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean(PREFS_DID_REQUEST_LOCATION, true);
				editor.commit();
			}
		}

		return false;
	}

	/**
	 * Returns true only if Play services, permission (prompting if missing) and isLocationEnabled
	 * all pass; a dialog appears here only for disabled location, and only when showDialogs is
	 * set.
	 */
	public boolean checkLocationService(boolean showDialogs) {
		if (isGooglePlayServiceAvailable(showDialogs)) {
			if (checkLocationPermission(true)) {
				if (isLocationEnabled()) {
					return true;
				} else {
					if (showDialogs) {
						showNoticeDialog(NoticeDialogFragment.APP_DIALOG_NO_LOCATION);
					}
				}
			}
		}

		return false;
	}
}
