package dk.jaldedex.common.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import dk.jaldedex.common.data.Beacon;
import dk.jaldedex.common.data.BeaconApp;
import dk.jaldedex.common.data.BeaconInfo;
import dk.jaldedex.common.data.BeaconInfoLoader;
import dk.jaldedex.common.data.BeaconRegion;
import dk.jaldedex.common.helpers.DateUtils;
import dk.jaldedex.common.services.BeaconGeofenceService;
import dk.jaldedex.lib.R;

import java.util.ArrayList;

import org.altbeacon.beacon.BeaconManager;

/**
 * Keeps geofences for beacon regions in step with the "pref_beacons_enabled" preference. It loads
 * beacon info through a loader and reacts to beacon region entries reported through BeaconApp.
 */
public class BeaconActivity extends BaseLocationActivity
		implements NoticeDialogFragment.NoticeDialogListener, ActionDialogFragment.ActionDialogListener,  ResultCallback<Status> {

	protected static final int BEACON_DIALOG_ID = 10;
	protected static final int BEACON_INFO_REQUEST = 99;

	protected Beacon mBeacon = null;

	private boolean isBeaconInfoLoaded = false;
	private boolean isBeaconsEnabled = false;

	private ArrayList<Geofence> mGeofenceList = new ArrayList<>();
	private PendingIntent mGeofencePendingIntent = null;

	@SuppressLint("DefaultLocale") @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

		isBeaconsEnabled = settings.getBoolean("pref_beacons_enabled", false);

		// verifyBeacons reads the flag set on the previous line, so the order matters. Errors are
		// not shown on create.
		isBeaconsEnabled = verifyBeacons(false);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Stop receiving beacon callbacks
		((BeaconApp) getApplicationContext()).setMonitoringActivity(null);
	}

	@Override
	public void onResume() {
		super.onResume();

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// Work is redone only when the preference differs from the state this activity last
		// applied.
		if (isBeaconsEnabled != settings.getBoolean("pref_beacons_enabled", false)) {
			// Redo Beacon based on preferences
			isBeaconsEnabled = settings.getBoolean("pref_beacons_enabled", false);
			isBeaconsEnabled = verifyBeacons(true);
			// Cleared so that checkBeaconInfo starts the loader again.
			isBeaconInfoLoaded = false;
			if (isBeaconsEnabled) {
				checkBeaconInfo();
			} else {
				// Turn off using Beacons
				stopMonitoringGeoGeofences();
				((BeaconApp) getApplicationContext()).setBeaconInfo(new BeaconInfo(), true);
				// Destroying the loader lets a later initLoader with the same id create a fresh
				// loader instead of reusing this one.
				getSupportLoaderManager().destroyLoader(BEACON_INFO_REQUEST);
			}
		}
		((BeaconApp) getApplicationContext()).setMonitoringActivity(this);

	}


	/////////////////////////////////////////////////////////////////////
	// OVERRIDES
	/////////////////////////////////////////////////////////////////////


	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			// Matches the request code passed to requestPermissions in onDialogPositiveClick.
			case 1 : {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Log.d("DEBUG", "coarse location permission granted");
					//  Location permission granted
					startUpdatingLocation();
					isBeaconsEnabled = verifyBeacons(true);
					checkBeaconInfo();

				} else {
					// Location permission denied
					onLocationUpdateFailed();
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
					SharedPreferences.Editor editor = settings.edit();
					// The denial is persisted, so onResume sees the preference and the flag agree
					// and does not retry.
					editor.putBoolean("pref_beacons_enabled", false);
					editor.commit();
					isBeaconsEnabled = false;
					showNoticeDialog(NoticeDialogFragment.APP_DIALOG_LOCATION_RESTRICTED);
				}
				return;
			}
		}
	}

	@Override
	public void onResult(Status status) {
		if (!status.isSuccess()) {
			Log.e("DEBUG", "Error adding Geofences: " + status.toString());
		}
	}

	@Override
	public void onDialogPositiveClick(NoticeDialogFragment dialog) {
		if (dialog.getMessageId() == 5) {
			// Below API 23 nothing is requested here.
			if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.M ) {
				requestPermissions(
						new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
						1);
			}
		}
	}

	@Override
	public void onDialogPositiveClick(DialogFragment dialog, int dialogId) {
		if (dialogId == BEACON_DIALOG_ID) {
			// mBeacon was stored by didEnterBeaconRegion before the dialog with this id was shown.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mBeacon.getUrl()));
			startActivity(intent);
			overridePendingTransition(R.anim.fade_in, R.anim.hold);
		}
	}

	@Override
	public void onDialogCancelClick(DialogFragment dialog, int dialogId) {
		// User cancelled the dialog
	}



	/////////////////////////////////////////////////////////////////////
	// BEACON INFORMATION
	/////////////////////////////////////////////////////////////////////	

	
	public void checkBeaconInfo() {
		if (isBeaconsEnabled) {
			if (!isBeaconInfoLoaded) {
				getSupportLoaderManager().initLoader(BEACON_INFO_REQUEST, null, beaconInfoLoaderListener);
			}
		}
	}

	/**
	 * Returns true whenever the availability check runs without throwing, even when a notice about
	 * unavailable beacons or disabled location is shown. Without location permission, the current
	 * flag is returned unchanged.
	 */
	private boolean verifyBeacons(boolean showErrors) {
		if (isBeaconsEnabled) {
			if (checkLocationPermission(false)) {
				try {
					// Check if beacon functionality is available, may throw RuntimeException
					BeaconManager beaconManager = BeaconManager.getInstanceForApplication(this);
					if (!beaconManager.checkAvailability()) {
						showNoticeDialog(NoticeDialogFragment.BEACON_DIALOG_BLE_DISABLED);
					} else {
						// Check if Google Location service is up and running correctly
						if (isGooglePlayServiceAvailable(true)) {
							if (!isLocationEnabled()) {
								showNoticeDialog(NoticeDialogFragment.BEACON_DIALOG_NO_LOCATION);
							}
						}
					}
					return true;
				} catch (RuntimeException e) {
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
					SharedPreferences.Editor editor = settings.edit();
					editor.putBoolean("pref_beacons_enabled", false);
					editor.commit();
					isBeaconsEnabled = false;
					((BeaconApp) getApplicationContext()).setBeaconInfo(new BeaconInfo(), true);
					if (showErrors) {
						showNoticeDialog(NoticeDialogFragment.BEACON_DIALOG_BLE_NOT_SUPPORTED);
					}
				}
			}
		}

		return isBeaconsEnabled;
	}

	
	
	private void updateBeaconInfo(BeaconInfo beaconInfo) {
		if (beaconInfo != null) {

			// The previous geofences are removed before the new set is added.
			stopMonitoringGeoGeofences();
			mGeofenceList.clear();

			// 1. Set All Regions to Off
			for (BeaconRegion region : beaconInfo.getRegions()) {
				region.setLive(false);
			}
			// 2. Set Active Regions
			for (Beacon beacon : beaconInfo.getBeacons()) {
				// A region goes live if any of its beacons is live or becomes live within one day.
				if (beacon.getGeoRegion() != null && beacon.isLiveOrPending(DateUtils.ONE_DAY)) {
					// Up to 1 day before activation
					beacon.getGeoRegion().setLive(true);
				}
			}
			// 3. Create Geofence Array
			for (BeaconRegion region : beaconInfo.getRegions()) {
				if (region.isLive()) {
					addGeofence(region);
				}
			}

			// Adds nothing when the client is disconnected or no region is live.
			startMonitoringGeoGeofences();

			((BeaconApp) getApplicationContext()).setBeaconInfo(beaconInfo, false);			
		}
		else {
			Log.d("DEBUG", "No Beacon Data");
		}
	}

	
	
	/////////////////////////////////////////////////////////////////////
	// GEOFENCE
	/////////////////////////////////////////////////////////////////////	

	private void addGeofence(BeaconRegion region) {
		if (region != null) {
			Log.d("DEBUG", "Adding Geofence for Region: " + region.getRegionId());
			mGeofenceList.add(new Geofence.Builder()
					// Set the request ID of the geofence. This is a string to identify this
					// geofence.
					.setRequestId(region.getIdentifier())

					// Set the circular region of this geofence.
					.setCircularRegion(
							region.getCenter().latitude,
							region.getCenter().longitude,
							region.getRadius()
					)

					// The geofence never expires.
					.setExpirationDuration(Geofence.NEVER_EXPIRE) 

					// Set the transition types of interest. Alerts are only generated for these
					// transition. We track entry and exit transitions.
					.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)

					// Create the geofence.
					.build());

		}
	}

	private void startMonitoringGeoGeofences() {

		// Without a connected client, the request is dropped and is not retried here.
		if ((mGoogleApiClient == null) || !mGoogleApiClient.isConnected()) {
			return;
		}

		if (mGeofenceList == null || mGeofenceList.size() == 0) {
			return;
		}

		try {
			Log.d("DEBUG", "startMonitoringGeoGeofences");
			LocationServices.GeofencingApi.addGeofences(
					mGoogleApiClient,
					getGeofencingRequest(),
					getGeofencePendingIntent()
			).setResultCallback(this); // Result processed in onResult().

		} catch (SecurityException securityException) {
			logSecurityException(securityException);
		}
	}

	private void stopMonitoringGeoGeofences() {

		if ((mGoogleApiClient == null) || !mGoogleApiClient.isConnected()) {
			return;
		}

		try {
			Log.d("DEBUG", "stopMonitoringGeoGeofences");
			// should not be called if connection isn't available
			LocationServices.GeofencingApi.removeGeofences(mGoogleApiClient, getGeofencePendingIntent()).setResultCallback(this); // Result processed in onResult().
		} catch (SecurityException securityException) {
			logSecurityException(securityException);
		}
	}

	private GeofencingRequest getGeofencingRequest() {
		GeofencingRequest.Builder builder = new GeofencingRequest.Builder();


		// The INITIAL_TRIGGER_ENTER flag indicates that geofencing service should trigger a
		// GEOFENCE_TRANSITION_ENTER notification when the geofence is added and if the device
		// is already inside that geofence.
		builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);

		// Add the geofences to be monitored by geofencing service.
		builder.addGeofences(mGeofenceList);
		// Return a GeofencingRequest.
		return builder.build();
	}

	/**
	 * Gets a PendingIntent to be sent for each geofence transition.
	 */
	private PendingIntent getGeofencePendingIntent() {
		// Reuse the PendingIntent if we already have it.
		if (mGeofencePendingIntent != null) {
			return mGeofencePendingIntent;
		}
		Intent intent = new Intent(this, BeaconGeofenceService.class);
		// We use FLAG_UPDATE_CURRENT so that we get the same pending intent back when calling
		// addgeofence() and removeGeofence().
		return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}	

	private void logSecurityException(SecurityException securityException) {
		Log.e("ERROR", "Invalid location permission. " +
				"You need to use ACCESS_FINE_LOCATION with geofences", securityException);
	}
	
	
	
	/** Beacon Info Loader **/
	private LoaderManager.LoaderCallbacks<BeaconInfo> beaconInfoLoaderListener = new LoaderManager.LoaderCallbacks<BeaconInfo>() {
		@Override
		public Loader<BeaconInfo> onCreateLoader(int id, Bundle args) {
			Log.d("DEBUG", "onCreateLoader<BeaconInfo>");
			return new BeaconInfoLoader(BeaconActivity.this, BeaconApp.getBeaconInfoUrl());
		}

		@Override
		public void onLoadFinished(Loader<BeaconInfo> loader, BeaconInfo data) {
			Log.d("DEBUG", "onLoadFinished<BeaconInfo>");
			
			// Null data leaves isBeaconInfoLoaded false, so a later checkBeaconInfo calls
			// initLoader again.
			if (data != null) {
				// Save Only on Success
				isBeaconInfoLoaded = true;
				updateBeaconInfo(data);
			}
		}

		@Override
		public void onLoaderReset(Loader<BeaconInfo> loader) {
			Log.d("DEBUG", "onLoaderReset<BeaconInfo>");
		}
	};


	// Beacon Monitoring
	public void didEnterBeaconRegion(Beacon beacon) {
		if (beacon != null) {
			Log.d("DEBUG", String.format("didEnterBeaconRegion: %d.%d", beacon.getMajorValue(), beacon.getMinorValue()));
			// Action type 1 offers the beacon's URL in a dialog. Type 5 navigates to an event only
			// when its id is positive. Other types are ignored.
			if (beacon.getActionType() == Beacon.BEACON_ACTION_CONTENT) {
				mBeacon = beacon;
				ActionDialogFragment.showDialog(getSupportFragmentManager(), BEACON_DIALOG_ID, beacon.getTitle(), beacon.getTeaser());
			} else if (beacon.getActionType() == Beacon.BEACON_ACTION_EVENT) {
				if (beacon.getActionEventId() > 0) {
					navigateToEvent(beacon.getActionEventId());
				}
			}
		}
	}

	public void didExitBeaconRegion(Beacon beacon) {
		Log.d("DEBUG", String.format("didExitBeaconRegion: %d.%d", beacon.getMajorValue(), beacon.getMinorValue()));
	}


	/**
	 * Hook for subclasses; this default does nothing.
	 */
	protected void navigateToEvent(int eventId) {
		// Overridden by subclasses
	}



}
