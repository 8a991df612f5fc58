/*
 * Carries the live state of one tracked race: segment, distance done, race time and its reference,
 * clock skew, average split and a slow-down flag. It also holds lists of estimated splits and
 * estimated track points. It is Parcelable so the state can cross Android component boundaries,
 * and writeToParcel and readFromParcel must match field by field. Of the two lists, only the
 * estimated splits cross the parcel, so a restored copy has an empty track-point list and a track
 * index of 0.
 */
package dk.jaldedex.common.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class Tracking implements Parcelable {

	private String segmentId = "";
	private int distanceCompleted = 0;
	private int updateLocationInterval = 0;
	/**
	 * Position within estimatedTrackData, set by callers. It is not kept across parceling.
	 */
	private int currentTrackDataIndex = 0;
	private long raceTime = 0;
	private long raceTimeRef = 0;
	private long clockSkew = 0;
	private double avgSplit = 0.0f;
	private boolean slowDownWarning = false;
	
	private List<SplitResult> estimatedSplits = new ArrayList<SplitResult>();
	private List<MapTrackData> estimatedTrackData = new ArrayList<MapTrackData>();
	
	public Tracking() {
		
	}
	
	public Tracking(Parcel source) {
		readFromParcel(source);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(segmentId);
		dest.writeInt(distanceCompleted);
		dest.writeInt(updateLocationInterval);
		dest.writeLong(raceTime);
		dest.writeLong(raceTimeRef);
		dest.writeLong(clockSkew);
		dest.writeDouble(avgSplit);
		// Stored as a one-element boolean array, so readFromParcel must read it back into an array
		// of the same length.
		dest.writeBooleanArray(new boolean[] { slowDownWarning });
		dest.writeList(estimatedSplits);
	}
	
	private void readFromParcel(Parcel source) {
		segmentId = source.readString();
		distanceCompleted = source.readInt();
		updateLocationInterval = source.readInt();
		raceTime = source.readLong();
		raceTimeRef = source.readLong();
		clockSkew = source.readLong();
		avgSplit = source.readDouble();
		boolean[] boolVals = { false };
		// readBooleanArray fills the array it is given and needs that array to match the written
		// length, which is 1 here.
		source.readBooleanArray(boolVals);
		slowDownWarning = boolVals[0];
		// readList appends to the existing list. The list is empty here because readFromParcel
		// only runs from the Parcel constructor on a fresh instance. SplitResult's class loader
		// lets its items be rebuilt.
		source.readList(estimatedSplits, SplitResult.class.getClassLoader());
	}
	
	public static final Parcelable.Creator<Tracking> CREATOR = new Parcelable.Creator<Tracking>() {
		@Override
		public Tracking createFromParcel(Parcel createdFromParcel) {
			return new Tracking(createdFromParcel);
		}

		@Override
		public Tracking[] newArray(int size) {
			return new Tracking[size];
		}

	};
	
	//--------------------------------------------------------------------

	public String getSegmentId() {
		return segmentId;
	}

	public void setSegmentId(String segmentId) {
		this.segmentId = segmentId;
	}

	public int getDistanceCompleted() {
		return distanceCompleted;
	}

	public void setDistanceCompleted(int distanceCompleted) {
		this.distanceCompleted = distanceCompleted;
	}

	public long getRaceTime() {
		return raceTime;
	}

	public void setRaceTime(long raceTime) {
		this.raceTime = raceTime;
	}

	public long getRaceTimeRef() {
		return raceTimeRef;
	}

	public void setRaceTimeRef(long raceTimeRef) {
		this.raceTimeRef = raceTimeRef;
	}

	public long getClockSkew() {
		return clockSkew;
	}

	public void setClockSkew(long clockSkew) {
		this.clockSkew = clockSkew;
	}

	public double getAvgSplit() {
		return avgSplit;
	}

	public void setAvgSplit(double avgSplit) {
		this.avgSplit = avgSplit;
	}

	public boolean isSlowDownWarning() {
		return slowDownWarning;
	}

	public void setSlowDownWarning(boolean slowDownWarning) {
		this.slowDownWarning = slowDownWarning;
	}

	public List<SplitResult> getEstimatedSplits() {
		return estimatedSplits;
	}

	public void setEstimatedSplits(List<SplitResult> estimatedSplits) {
		// Keeps the caller's list object itself. addEstmatedSplit appends to whatever list was
		// last set here.
		this.estimatedSplits = estimatedSplits;
	}
	
	public void addEstmatedSplit(SplitResult estimatedSplit) {
		// Null splits are dropped without notice.
		if (estimatedSplit != null)
			this.estimatedSplits.add(estimatedSplit);
	}

	public int getUpdateLocationInterval() {
		return updateLocationInterval;
	}

	public void setUpdateLocationInterval(int updateLocationInterval) {
		this.updateLocationInterval = updateLocationInterval;
	}

	public List<MapTrackData> getEstimatedTrackData() {
		return estimatedTrackData;
	}
	
	public void addEstimatedTrackData(MapTrackData trackPoint) {
		// The guard tests the list, not the point, so null points are stored as given.
		if (estimatedTrackData != null)
			estimatedTrackData.add(trackPoint);
	}

	public int getCurrentTrackDataIndex() {
		return currentTrackDataIndex;
	}

	public void setCurrentTrackDataIndex(int currentTrackDataIndex) {
		this.currentTrackDataIndex = currentTrackDataIndex;
	}

}
