/*
 * Pace calculator that links race time in seconds, distance in metres and pace in seconds per
 * kilometre through pace = 1000 * time / distance. A single seek bar edits whichever value was
 * last selected. The label click handlers set mPaceTypeEdit and call configureSeekBar,
 * onProgressChanged snaps the edited value and recomputes the dependent one, and
 * onStopTrackingTouch narrows the bar range around the new value. Preset distances from the radio
 * group go through toggleDistance, which rescales time so the pace stays the same. Defaults and
 * limits depend on App.getApp(), and onPaceSplitClick passes all three values on to
 * PaceSplitActivity.
 */
package dk.jaldedex.common.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import dk.jaldedex.common.data.App;
import dk.jaldedex.lib.R;

public class PaceActivity extends BaseDrawerActivity implements SeekBar.OnSeekBarChangeListener {
	/**
	 * Which value the seek bar edits; onProgressChanged and onStopTrackingTouch switch on this
	 * through mPaceTypeEdit.
	 */
	private static final int PACE_TYPE_EDIT_TIME = 0;
	private static final int PACE_TYPE_EDIT_DIST = 1;
	private static final int PACE_TYPE_EDIT_PACE = 2;
	
	/**
	 * Window widths in seconds used by adjustTimeBondaries; the narrower 10K width applies to
	 * distances of 10 km and below.
	 */
	private static final int MAX_RACETIME_INTERVAL = 3600;
	private static final int MAX_RACETIME_INTERVAL_10K = 1200;
	/**
	 * Pace window in seconds per km and distance window in metres, used when the bar range is
	 * re-centred after a drag.
	 */
	private static final int MAX_PACE_INTERVAL = 120;
	private static final int MAX_DISTANCE_INTERVAL = 10000;
	
	/**
	 * Distances in metres; HM, M and COM are shown with three decimals in updateLabels.
	 */
	private static final int DISTANCE_5K = 5000;
	private static final int DISTANCE_10K = 10000;
	private static final int DISTANCE_15K = 15000;
	private static final int DISTANCE_HM = 21097;
	private static final int DISTANCE_M = 42195;
	private static final int DISTANCE_COM = 86730;
	private static final int DISTANCE_COMA = 50000;
	private static final int DISTANCE_COMB = 56000;
	
	/**
	 * Indexes parsed from each radio button's tag and mapped to a distance in toggleDistance.
	 */
	private static final int DISTANCE_BUTTON_5K = 0;
	private static final int DISTANCE_BUTTON_10K = 1;
	private static final int DISTANCE_BUTTON_15K = 2;
	private static final int DISTANCE_BUTTON_HM = 3;
	private static final int DISTANCE_BUTTON_M = 4;
	private static final int DISTANCE_BUTTON_COMA = 5;
	private static final int DISTANCE_BUTTON_COMB = 6;
	private static final int DISTANCE_BUTTON_COM = 7;
	
	/**
	 * Limits in seconds, metres and seconds per km; onCreate sets them and may widen them per app.
	 */
	private int mMinRaceTime;
	private int mMaxRaceTime;
	private int mMinDistance;
	private int mMaxDistance;
	private int mMinPace;
	private int mMaxPace;
	
	/**
	 * SeekBar progress always starts at 0, so every reading adds this back; with a pace range of
	 * 150..540, progress 30 means 180 s/km.
	 */
	private int mSeekBarOffset;           // Tracks offset to keep progressbar in range for highest values
	private int mPaceTypeEdit;
	private TextView mRaceTimeText;
	private TextView mDistanceText;
	private TextView mPaceText;
	private SeekBar mSeekBar;
	private RadioGroup mRadioGroup;
	
	/**
	 * Time and pace are doubles so repeated scaling keeps fractions; they are rounded only for
	 * display and for the bar.
	 */
	private int    mDistanceValue;
	private double mRaceTimeValue;
	private double mPaceValue;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pace);
		
		setDefaultTitle(R.string.pace_title);
		
		mRadioGroup = (RadioGroup) findViewById(R.id.distance_control);
		
		// 2 to 6 hours (7200..21600 s), and pace 150..540 s/km, shown as 2:30..9:00.
		mMinRaceTime = 2*3600;
		mMaxRaceTime = 6*3600;
		mMinPace     = 150;
		mMaxPace     = 540;
		mMinDistance = 1000;
		mMaxDistance = DISTANCE_M;
		
		// Default values depend on the app
		if (App.getApp().equalsIgnoreCase("CM")) {
			mDistanceValue = DISTANCE_M;
			mRaceTimeValue = 3.5*3600;
			// Example: 3.5 h = 12600 s over 42195 m gives about 298.6 s/km, which is shown as
			// 4:59.
			mPaceValue     = 1000.0*mRaceTimeValue/mDistanceValue;
		} else if (App.getApp().equalsIgnoreCase("CHM")) {
			mDistanceValue = DISTANCE_HM;
			mRaceTimeValue = 1.75*3600;
			mPaceValue     = 1000.0*mRaceTimeValue/mDistanceValue;
			// Checked before the listener is attached at the end of onCreate, so toggleDistance
			// does not run for it.
			mRadioGroup.check(R.id.button_hm);            
		} else if (App.getApp().equalsIgnoreCase("COM")) {
			mDistanceValue = DISTANCE_COM;
			mRaceTimeValue = 7.0*3600;
			mPaceValue     = 1000.0*mRaceTimeValue/mDistanceValue;
			// The maximum is raised so the distance bar can reach 86730 m.
			mMaxDistance   = DISTANCE_COM;
			mMinRaceTime   = 3*3600;
			mMaxRaceTime   = 12*3600;
			mRadioGroup.check(R.id.button_com);            
		} else if (App.getApp().equalsIgnoreCase("DHL")) {
			mDistanceValue = DISTANCE_5K;
			mRaceTimeValue = 0.5*3600;
			mPaceValue     = 1000.0*mRaceTimeValue/mDistanceValue;
			mMaxDistance   = 25000;
			mMinRaceTime   = 3750;
			mMaxRaceTime   = 13500;
		} else if (App.getApp().equalsIgnoreCase("RR")) {
			mDistanceValue = DISTANCE_10K;
			mRaceTimeValue = 1.0*3600;
			mPaceValue     = 1000.0*mRaceTimeValue/mDistanceValue;
		} else {
			mDistanceValue = DISTANCE_10K;
			mRaceTimeValue = 0.75*3600;
			mPaceValue     = 1000.0*mRaceTimeValue/mDistanceValue;
			mRadioGroup.check(R.id.button_10k);            
		}
		
		mRaceTimeText = (TextView)findViewById(R.id.raceTime);
		mDistanceText = (TextView)findViewById(R.id.distance);
		mPaceText     = (TextView)findViewById(R.id.pace);
		
		mSeekBar      = (SeekBar)findViewById(R.id.seekBar);
		mSeekBar.setOnSeekBarChangeListener(this);
		
		mPaceTypeEdit = PACE_TYPE_EDIT_TIME;
		mRaceTimeText.setTextColor(getResources().getColor(R.color.paceTitleSelected));
		// Race time limits are scaled from full-length values to the current distance. With the
		// CHM defaults this gives 7200*21097/42195 ≈ 3599 to 10799. The double cast keeps products
		// such as 43200*86730 from overflowing int.
		configureSeekBar((int)((double)mMinRaceTime*mDistanceValue/mMaxDistance), 
				         (int)((double)mMaxRaceTime*mDistanceValue/mMaxDistance), 
				         mRaceTimeValue);
		updateLabels();
		
		if (mRadioGroup != null)
			mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					// clearCheck in onProgressChanged reports id -1, for which no view is found,
					// so the null check skips it.
					View radioButton = findViewById(checkedId);
					if (radioButton != null) {
						// Each radio button's tag must be a numeric string matching a
						// DISTANCE_BUTTON_* index; any other tag throws NumberFormatException.
						int index = Integer.parseInt(radioButton.getTag().toString());
						toggleDistance(index);
					}
				}
			});
	}

	/**
	 * Selects race time for editing, highlights its label and gives the bar the same
	 * distance-scaled range as onCreate.
	 */
	public void onRaceTimeClick(View v) {
		// Make sure only make this unique
		mPaceTypeEdit = PACE_TYPE_EDIT_TIME;
		
		// Reflect change in labels
		mRaceTimeText.setTextColor(getResources().getColor(R.color.paceTitleSelected));
		mDistanceText.setTextColor(getResources().getColor(R.color.paceTitle));
		mPaceText.setTextColor(getResources().getColor(R.color.paceTitle));
		
		// Adjust seekbar to reflect selected parameter
		configureSeekBar((int)((double)mMinRaceTime*mDistanceValue/mMaxDistance), 
                         (int)((double)mMaxRaceTime*mDistanceValue/mMaxDistance), 
                         mRaceTimeValue);
	}
	
	/**
	 * Distance uses the whole range from mMinDistance to mMaxDistance until the first drag narrows
	 * it.
	 */
	public void onDistanceClick(View v) {
		// Make sure only make this unique
		mPaceTypeEdit = PACE_TYPE_EDIT_DIST;
		
		// Reflect change in labels
		mRaceTimeText.setTextColor(getResources().getColor(R.color.paceTitle));
		mDistanceText.setTextColor(getResources().getColor(R.color.paceTitleSelected));
		mPaceText.setTextColor(getResources().getColor(R.color.paceTitle));

		// Adjust seekbar to reflect selected parameter
		configureSeekBar(mMinDistance, mMaxDistance, mDistanceValue);
	}
	
	/**
	 * Pace uses the whole 150..540 range until the first drag narrows it.
	 */
	public void onPaceClick(View v) {
		// Make sure only make this unique
		mPaceTypeEdit = PACE_TYPE_EDIT_PACE;
		
		// Reflect change in labels
		mRaceTimeText.setTextColor(getResources().getColor(R.color.paceTitle));
		mDistanceText.setTextColor(getResources().getColor(R.color.paceTitle));
		mPaceText.setTextColor(getResources().getColor(R.color.paceTitleSelected));
		
		// Adjust seekbar to reflect selected parameter
		configureSeekBar(mMinPace, mMaxPace, mPaceValue);
	}
	
	/**
	 * Values are passed unrounded; the distance is an int and the time and pace are doubles, which
	 * the receiver must read with matching types.
	 */
	public void onPaceSplitClick(View v) {
		Intent intent = new Intent(getApplicationContext(), PaceSplitActivity.class);
		intent.putExtra(PaceSplitActivity.EXTRA_PACE_SPLIT_DIST, mDistanceValue);
		intent.putExtra(PaceSplitActivity.EXTRA_PACE_SPLIT_TIME, mRaceTimeValue);
		intent.putExtra(PaceSplitActivity.EXTRA_PACE_SPLIT_PACE, mPaceValue);
	    startActivity(intent);
	    overridePendingTransition(R.anim.fade_in, R.anim.hold);
	}
	
	public void onStartTrackingTouch(SeekBar seekBar) {
	}
	
	/**
	 * When the drag ends, the bar range is rebuilt as a window around the new value, so the next
	 * drag moves in finer steps near it.
	 */
	public void onStopTrackingTouch(SeekBar seekBar) {
		switch(mPaceTypeEdit) {
			case PACE_TYPE_EDIT_TIME: {
				adjustTimeBondaries();
				break;
			}
			case PACE_TYPE_EDIT_DIST: {
				adjustDistanceBondaries();
				break;
			}
			case PACE_TYPE_EDIT_PACE: {
				adjustPaceBondaries();
				break;
			}			
		}
	}

	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Calls to setProgress from configureSeekBar also arrive here; skipping them stops the
		// stored values from being snapped again.
		if (!fromUser) return;
		
		int value = progress + mSeekBarOffset;
		switch(mPaceTypeEdit) {
			case PACE_TYPE_EDIT_TIME: {
				// Snap to whole minutes above 10 km, otherwise to 15 seconds
				if (mDistanceValue > DISTANCE_10K) {
					mRaceTimeValue = (value/60)*60;
				} else {
					mRaceTimeValue = (value/15)*15;
				}
				// Editing time keeps the distance and derives the pace.
				mPaceValue = 1000.0*mRaceTimeValue/mDistanceValue;
				break;
			}
			case PACE_TYPE_EDIT_DIST: {
				// Dragging the distance drops any preset selection; the id is -1 when nothing is
				// checked.
				if (mRadioGroup != null && mRadioGroup.getCheckedRadioButtonId() > 0)
					mRadioGroup.clearCheck();
				
				// Make sure we snap to 0.1 until we reach marathon
				if (value < DISTANCE_M) {
					mDistanceValue = (value/100)*100;
				} else {
					mDistanceValue = value;
				}
				// Editing distance keeps the pace and scales the time.
				mRaceTimeValue = mPaceValue*mDistanceValue/1000;
				break;
			}
			case PACE_TYPE_EDIT_PACE: {
				// The pace takes whole seconds per km without snapping, and the distance stays as
				// it is.
				mPaceValue = value;
				mRaceTimeValue = mPaceValue*mDistanceValue/1000;
				break;
			}
		}
		updateLabels();
	}
	
	private void updateLabels() {
		// Rounds to the nearest second, then shows m:ss under an hour and h:mm:ss from an hour up;
		// 12600 becomes 3:30:00.
		int value = (int)(mRaceTimeValue + 0.5);
		
		if (value < 3600) {
			mRaceTimeText.setText(String.format("%d:%02d", (value/60), (value%60)));
		} else {
			mRaceTimeText.setText(String.format("%d:%02d:%02d", value/3600, (value%3600)/60, (value%60)));
		}
		// The standard long distances show metre precision, as in 42.195; others show two
		// decimals, so 12300 becomes 12.30.
		if (mDistanceValue == DISTANCE_M || mDistanceValue == DISTANCE_HM || mDistanceValue == DISTANCE_COM) {
			mDistanceText.setText(String.format("%.3f", ((float)mDistanceValue)/1000));
		} else {
			mDistanceText.setText(String.format("%.2f", ((float)mDistanceValue)/1000));
		}
		
		// Example: a pace of 298.6 rounds to 299 and is shown as 4:59.
		value = (int)(mPaceValue + 0.5);
		mPaceText.setText(String.format("%d:%02d", (value/60), (value%60)));
	}
	
	/**
	 * Maps [min, max] onto the bar's [0, max-min] and rounds the value into it; SeekBar clamps
	 * progress that falls outside its range.
	 */
	private void configureSeekBar(int min, int max, double value) {
		mSeekBarOffset = min;
		mSeekBar.setMax(max - mSeekBarOffset);
		mSeekBar.setProgress((int)(value + 0.5) - mSeekBarOffset);
	}
	
	/**
	 * The full range comes from the pace limits times the distance. When it is wider than the
	 * window, it is cut to a window centred on the current time, or pushed against whichever edge
	 * is near. At 10 km the full range is 1500..5400; with a time of 2700 the window is
	 * 2100..3300.
	 */
	private void adjustTimeBondaries() {
		int time = MAX_RACETIME_INTERVAL; // seconds
		if (mDistanceValue <= DISTANCE_10K) {
			time = MAX_RACETIME_INTERVAL_10K; // seconds
		}
		
		int min = mMinPace*mDistanceValue/1000;
		int max = mMaxPace*mDistanceValue/1000;
		if (max - min > time) {
			if (mRaceTimeValue - (time/2) < min) {
				max = min + time;
			} else if (mRaceTimeValue + (time/2) > max) {
				min = max - time;
			} else {
				min = (int)(mRaceTimeValue) - (time/2);
				max = (int)(mRaceTimeValue) + (time/2);
			}
		}
		configureSeekBar(min, max, mRaceTimeValue);
	}
	
	/**
	 * The window is always 10000 m wide and clamped to the limits. With 3000 m it becomes
	 * 1000..11000, and with 40000 m on a 42195 maximum it becomes 32195..42195.
	 */
	private void adjustDistanceBondaries() {
		int min = mDistanceValue;
		int max = mDistanceValue;
		if ((mDistanceValue - (MAX_DISTANCE_INTERVAL/2)) < mMinDistance) {
			min = mMinDistance;
			max = mMinDistance + MAX_DISTANCE_INTERVAL;
		} else if (mDistanceValue > (mMaxDistance - (MAX_DISTANCE_INTERVAL/2))) {
			min = mMaxDistance - MAX_DISTANCE_INTERVAL;
			max = mMaxDistance;
		} else {
			min = mDistanceValue - (MAX_DISTANCE_INTERVAL/2);
			max = mDistanceValue + (MAX_DISTANCE_INTERVAL/2);
		}
		configureSeekBar(min, max, mDistanceValue);
	}
	
	/**
	 * Same idea as for distance with a 120 s/km window; a pace of 180 is below 150 + 60, so the
	 * window is 150..270.
	 */
	private void adjustPaceBondaries() {
		int min = (int)(mPaceValue); 
		int max = (int)(mPaceValue);
		if (mPaceValue - (MAX_PACE_INTERVAL/2) < mMinPace) {
			min = mMinPace;
			max = mMinPace + MAX_PACE_INTERVAL;
		} else if (mPaceValue > (mMaxPace - (MAX_PACE_INTERVAL/2))) {
			min = mMaxPace - MAX_PACE_INTERVAL;
			max = mMaxPace;
		} else {
			min = (int)(mPaceValue) - (MAX_PACE_INTERVAL/2);
			max = (int)(mPaceValue) + (MAX_PACE_INTERVAL/2);
		}
		configureSeekBar(min, max, mPaceValue);
	}
	
	/**
	 * An unknown index leaves the distance unchanged, so the time is scaled by 1.
	 */
	private void toggleDistance(int index) {
		int lastDistanceValue = mDistanceValue;
		switch(index) {
			case DISTANCE_BUTTON_5K:
				mDistanceValue = DISTANCE_5K;
				break;
			case DISTANCE_BUTTON_10K:
				mDistanceValue = DISTANCE_10K;
				break;
			case DISTANCE_BUTTON_15K:
				mDistanceValue = DISTANCE_15K;
				break;
			case DISTANCE_BUTTON_HM:
				mDistanceValue = DISTANCE_HM;
				break;
			case DISTANCE_BUTTON_M:
				mDistanceValue = DISTANCE_M;
				break;
			case DISTANCE_BUTTON_COMA:
				mDistanceValue = DISTANCE_COMA;
				break;
			case DISTANCE_BUTTON_COMB:
				mDistanceValue = DISTANCE_COMB;
				break;
			case DISTANCE_BUTTON_COM:
				mDistanceValue = DISTANCE_COM;
				break;
		}

		// Scale race time to keep the current pace
		mRaceTimeValue = (mRaceTimeValue*mDistanceValue)/lastDistanceValue;
		
		// Adjust interval of seekbar to support new race distance
		if (mPaceTypeEdit == PACE_TYPE_EDIT_TIME)
			configureSeekBar(mMinPace*mDistanceValue/1000, 
					         mMaxPace*mDistanceValue/1000, 
					         mRaceTimeValue);
		if (mPaceTypeEdit == PACE_TYPE_EDIT_DIST)
			configureSeekBar(mMinDistance, mMaxDistance, mDistanceValue);
		
		updateLabels();
	}
}
