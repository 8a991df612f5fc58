/*
 * Tracks the device's compass heading for a location-aware activity. startMonitoringSensors
 * registers this activity as the listener for the rotation-vector sensor, or for the accelerometer
 * and magnetometer when that sensor is absent, and shows a dialog if neither is available.
 * onSensorChanged turns each event into a rotation matrix and orientation angles, then stores the
 * azimuth in whole degrees for getRotation. onPause unregisters the listener but leaves the
 * monitoring flag set, so onResume re-registers only if monitoring was started and not stopped.
 */
package dk.jaldedex.common.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

public class BaseOrientationActivity extends BaseLocationActivity implements SensorEventListener {

	private SensorManager mSensorManager;
	
	/**
	 * Holds the latest raw values copied from events, so they can be combined with the other
	 * sensor's reading when it arrives later.
	 */
	private final float[] mAccelerometerReading = new float[3];
	private final float[] mMagnetometerReading = new float[3];

	private final float[] mRotationMatrix = new float[9];
	private final float[] mOrientationAngles = new float[3];
	
	private int mAzimuth;
	
	private boolean isAccelerometerReading = false;
	private boolean isMagnetometerReading = false;
	/**
	 * Stays true through onPause, so onResume knows to re-register; only stopMonitoringSensors
	 * clears it.
	 */
	private boolean isMonitoringSensors = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
	}

	@Override
	protected void onResume() {
		super.onResume();
	
		if (isMonitoringSensors) {
			startMonitoringSensors();
		}
		
	}

	@Override
	public void onPause() {
		super.onPause();
		// Don't receive any more updates from either sensor.
		mSensorManager.unregisterListener(this);
		
	}

	public void startMonitoringSensors() {
		Sensor rotationSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
		if (rotationSensor != null) {
			mSensorManager.registerListener(this, rotationSensor, SensorManager.SENSOR_DELAY_NORMAL, SensorManager.SENSOR_DELAY_UI);
			isMonitoringSensors = true;

		} else {
			// Fall back to accelerometer and magnetometer
			Sensor accelerometerSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			Sensor magneticField = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
			if (accelerometerSensor != null && magneticField != null) {
				mSensorManager.registerListener(this, accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL, SensorManager.SENSOR_DELAY_UI);
				mSensorManager.registerListener(this, magneticField, SensorManager.SENSOR_DELAY_NORMAL, SensorManager.SENSOR_DELAY_UI);			
				isMonitoringSensors = true;
			} else {
				noSensorsAlert();		
			}
		}
	}

	
	public void stopMonitoringSensors() {
		mSensorManager.unregisterListener(this);
		isMonitoringSensors = false;
	}
	
	
	
	public void noSensorsAlert() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setMessage("Your device doesn't support the Compass.")
		.setCancelable(false)
		.setNegativeButton("Close",new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// The dialog cannot be cancelled, so pressing Close is the only way out, and it
				// ends the activity.
				finish();
			}
		});
		alertDialog.show();
	}

	@Override
	public void onSensorChanged(SensorEvent event) {

		if(event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
			SensorManager.getRotationMatrixFromVector(mRotationMatrix , event.values);
			// Orientation index 0 is the azimuth in radians from -π to π. Adding 360 and taking
			// the remainder maps it to 0..359 degrees, so -90° becomes 270. The int cast then
			// truncates, so 270.7 becomes 270.
			mAzimuth = (int) ((Math.toDegrees(SensorManager.getOrientation(mRotationMatrix, mOrientationAngles)[0])+360)%360);
		}

		// Get readings from accelerometer and magnetometer.
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			System.arraycopy(event.values, 0, mAccelerometerReading,
					0, mAccelerometerReading.length);
			isAccelerometerReading = true;
		}
		else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			System.arraycopy(event.values, 0, mMagnetometerReading,
					0, mMagnetometerReading.length);
			isMagnetometerReading = true;
		}

		// Stays false until each sensor has reported at least once, so zero-filled arrays never
		// feed the matrix.
		if(isAccelerometerReading && isMagnetometerReading) {
			// Update rotation matrix, which is needed to update orientation angles.
			SensorManager.getRotationMatrix(mRotationMatrix, null,
					mAccelerometerReading, mMagnetometerReading);
			mAzimuth = (int) ((Math.toDegrees(SensorManager.getOrientation(mRotationMatrix, mOrientationAngles)[0])+360)%360);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// do nothing
	}

	/**
	 * Returns 0 until the first usable reading has arrived.
	 */
	public int getRotation() {
		return mAzimuth;
	}

	
}
