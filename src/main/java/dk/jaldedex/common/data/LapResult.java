package dk.jaldedex.common.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The result for one lap (a LapTime element). Times are in seconds.
 */
public class LapResult implements Parcelable {
	private String lapFullName = "";
	private int timeRace = 0;
	private int timeLap = 0;
	private int timeTransit = 0;
	private int timeOfDay = 0;

	// constructor from parcel
	public LapResult(Parcel in) {
		readFromParcel(in);
	}

	public LapResult() {
	}

	public String getLapFullName() {
		return this.lapFullName;
	}

	public void setLapFullName(String name) {
		this.lapFullName = name;
	}

	public int getTimeRace() {
		return this.timeRace;
	}

	public void setTimeRace(int t) {
		this.timeRace = t;
	}

	public int getTimeLap() {
		return this.timeLap;
	}

	public void setTimeLap(int t) {
		this.timeLap = t;
	}

	public int getTimeTransit() {
		return this.timeTransit;
	}

	public void setTimeTransit(int t) {
		this.timeTransit = t;
	}

	public int getTimeOfDay() {
		return this.timeOfDay;
	}

	public void setTimeOfDay(int t) {
		this.timeOfDay = t;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order here must match readFromParcel exactly.
		dest.writeString(lapFullName);
		dest.writeInt(timeRace);
		dest.writeInt(timeLap);
		dest.writeInt(timeTransit);
		dest.writeInt(timeOfDay);
	}

	private void readFromParcel(Parcel in) {
		lapFullName = in.readString();
		timeRace = in.readInt();
		timeLap = in.readInt();
		timeTransit = in.readInt();
		timeOfDay = in.readInt();
	}

	public static final Parcelable.Creator<LapResult> CREATOR = new Parcelable.Creator<LapResult>() {
		public LapResult createFromParcel(Parcel pc) {
			return new LapResult(pc);
		}

		public LapResult[] newArray(int size) {
			return new LapResult[size];
		}
	};

}
