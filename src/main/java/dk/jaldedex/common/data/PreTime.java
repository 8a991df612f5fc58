/*
 * Pairs a string id with an integer time of day and makes the pair Parcelable, so it can be passed
 * between Android components.
 */
package dk.jaldedex.common.data;

import android.os.Parcel;
import android.os.Parcelable;

public class PreTime implements Parcelable {

	private String preTimeId = "";
	private int timeOfDay = 0;

	public PreTime() {
	}
	
	public PreTime(Parcel in) {
		this.readFromParcel(in);
	}
	
	public String getPreTimeId() {
		return preTimeId;
	}

	public void setPreTimeId(String preTimeId) {
		this.preTimeId = preTimeId;
	}
	
	public int getTimeOfDay() {
		return timeOfDay;
	}

	public void setTimeOfDay(int timeOfDay) {
		this.timeOfDay = timeOfDay;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The string must be written before the int, in the same order readFromParcel reads them
		// back.
		dest.writeString(preTimeId);
		dest.writeInt(timeOfDay);
	}
	
	private void readFromParcel(Parcel in) {
		this.preTimeId = in.readString();
		this.timeOfDay = in.readInt();
	}

	/**
	 * Required by the Parcelable contract; unparcelling goes through the Parcel constructor.
	 */
	public static final Creator<PreTime> CREATOR =
			new Creator<PreTime>() {
				public PreTime createFromParcel(Parcel in) {
					return new PreTime(in);
				}
				
				public PreTime[] newArray(int size) {
					return new PreTime[size];
				}
	};
}
