/*
 * Holds the result for one split: ids, distance, race, split, transit and segment times, averages
 * and ranks, and turns them into display strings. Times are formatted by Results, except the time
 * of day, which is formatted here. avgType decides whether averages print as plain numbers or go
 * through Results.speedTimeName. Gender rank names take their prefixes from string resources
 * fetched through App. The object crosses components as a Parcel with a fixed field order.
 */
package dk.jaldedex.common.data;

import android.os.Parcel;
import android.os.Parcelable;

import dk.jaldedex.lib.R;

/**
 * The result for one split
 * 
 */
public class SplitResult implements Parcelable {
	public final static int AVG_TYPE_UNKNOWN = 0;
	public final static int AVG_TYPE_TIME = 1;
	public final static int AVG_TYPE_SPEED = 2;
	private String splitId = "";
	private String segmentId = "";
	private String distanceTitle = "";
	private int distanceLength = 0;
	private int timeRace = 0;
	private int timeSplit = 0;
	private int timeTransit = 0;
	private int timeSegment = 0;
	private int timeOfDay = 0;
	/**
	 * Only AVG_TYPE_SPEED prints averages as numbers; TIME and UNKNOWN both go through
	 * Results.speedTimeName.
	 */
	private int avgType = AVG_TYPE_UNKNOWN;
	private double avgSplit = 0;
	private double avgSegment = 0;
	private int rankOverall = 0;
	private int rankGender = 0;
	private int rankCategory = 0;
	private int rankStartGroup = 0;
	
	private boolean isEstimated = false;

	// constructor from parcel
	public SplitResult(Parcel in) {
		readFromParcel(in);
	}

	public SplitResult() {
	}
	
	public boolean isEstimated(){
		return isEstimated;
	}
	
	public void setEstimated(boolean isEstimated){
		this.isEstimated = isEstimated;
	}

	public String getSplitId() {
		return this.splitId;
	}

	/**
	 * An empty or non-numeric id, or one too large for an int, prints a stack trace and yields 0,
	 * so a failure cannot be told apart from an id of 0.
	 */
	public int getSplitIdValue() {
		int splitC;
		try {
			splitC = Integer.parseInt(splitId);
		} catch (Exception e) {
			e.printStackTrace();
			splitC = 0;
		}
		return splitC;
	}

	public void setSplitId(String id) {
		this.splitId = id;
	}

	public String getSegmentId() {
		return this.segmentId;
	}

	/**
	 * Same parsing rule as getSplitIdValue: any failure gives 0.
	 */
	public int getSegmentIdValue() {
		int segmentC;
		try {
			segmentC = Integer.parseInt(segmentId);
		} catch (Exception e) {
			e.printStackTrace();
			segmentC = 0;
		}
		return segmentC;
	}

	public void setSegmentId(String id) {
		this.segmentId = id;
	}

	public int getDistanceLenght() {
		return this.distanceLength;
	}

	/**
	 * Whole kilometres get no decimals, anything else gets one. 4000 gives "4", 4200 gives "4.2"
	 * and 42195 gives "42.2". String.format uses the default locale, so the separator may be a
	 * comma.
	 */
	public String getDistanceName() {
		String distanceStr;
		if (distanceLength % 1000 > 0)
			distanceStr = String.format("%.1f", (distanceLength / 1000F));
		else
			distanceStr = String.format("%.0f", (distanceLength / 1000F));
		return distanceStr;
	}

	public void setDistanceLength(int length) {
		this.distanceLength = length;
	}

	public String getDistanceTitle() {
		return this.distanceTitle;
	}

	public void setDistanceTitle(String title) {
		this.distanceTitle = title;
	}

	public int getTimeRace() {
		return this.timeRace;
	}

	public String getTimeRaceName() {
		// The time fields are raw ints; their text comes from Results.timeName.
		return Results.timeName(timeRace);
	}

	public void setTimeRace(int t) {
		this.timeRace = t;
	}

	public int getTimeSplit() {
		return this.timeSplit;
	}

	public String getTimeSplitName() {
		return Results.timeName(timeSplit);
	}

	public void setTimeSplit(int t) {
		this.timeSplit = t;
	}

	public int getTimeTransit() {
		return this.timeTransit;
	}

	public String getTimeTransitName() {
		return Results.timeName(timeTransit);
	}

	public void setTimeTransit(int t) {
		this.timeTransit = t;
	}

	public int getTimeSegment() {
		return this.timeSegment;
	}

	public String getTimeSegmentName() {
		return Results.timeName(timeSegment);
	}

	public void setTimeSegment(int t) {
		this.timeSegment = t;
	}

	public int getTimeOfDay() {
		return this.timeOfDay;
	}

	public String getTimeOfDayName() {
		// Splits the value into hours, minutes and seconds, so 45296 gives "12:34:56". Hours are
		// not wrapped, so 90000 gives "25:00:00".
		return String.format("%02d:%02d:%02d", timeOfDay / 3600,
				(timeOfDay % 3600) / 60, timeOfDay % 60);
	}

	public void setTimeOfDay(int t) {
		this.timeOfDay = t;
	}

	public int getAvgType() {
		return this.avgType;
	}

	public void setAvgType(int type) {
		this.avgType = type;
	}

	public double getAvgSplit() {
		return this.avgSplit;
	}

	public String getAvgSplitName() {
		if (avgType == AVG_TYPE_SPEED)
			return String.format("%.2f", avgSplit);
		return Results.speedTimeName(avgSplit);
	}
    public String getAvgSplitNameUL() {
        // Unlike getAvgSplitName, an average of zero or less gives an empty string for both types.
        if(avgSplit>0){
		if (avgType == AVG_TYPE_SPEED)
			return String.format("%d.%02d", (int)avgSplit,(int)(avgSplit*100)%100);
		return Results.speedTimeName(avgSplit);
		}
        return "";
	}

	public void setAvgSplit(double s) {
		this.avgSplit = s;
	}

	public double getAvgSegment() {
		return this.avgSegment;
	}

	public String getAvgSegmentName() {
		if (avgType == AVG_TYPE_SPEED)
			return String.format("%.2f", avgSegment);
		return Results.speedTimeName(avgSegment);
	}

	public void setAvgSegment(double s) {
		this.avgSegment = s;
	}

	public int getRankOverall() {
		return this.rankOverall;
	}

	public void setRankOverall(int r) {
		this.rankOverall = r;
	}

	public int getRankGender() {
		return this.rankGender;
	}

	/**
	 * A gender of "M", "W" or "X" prefixes the rank with the matching resource string, any other
	 * code gives the bare number, and a rank of zero or less gives "-". A null gender throws
	 * NullPointerException.
	 */
	public String getRankGenderName(String gender) {
		if (rankGender > 0) {
			String rankGName;
			if (gender.equals("M"))
				rankGName = String.format(
						"%s%d",
						App.getStringRessource(R.string.app_gender_men_prefix),
						rankGender);
			else if (gender.equals("W"))
				rankGName = String
						.format("%s%d",
								App.getStringRessource(R.string.app_gender_women_prefix),
								rankGender);
			else if (gender.equals("X"))
				rankGName = String.format(
						"%s%d",
						App.getStringRessource(R.string.app_gender_mix_prefix),
						rankGender);
			else
				rankGName = String.format("%d", rankGender);

			return rankGName;
		}
		return "-";
	}

	public void setRankGender(int r) {
		this.rankGender = r;
	}

	public int getRankCategory() {
		return this.rankCategory;
	}

	/**
	 * No prefix here, only the number, or "-" for a rank of zero or less.
	 */
	public String getRankCategoryName() {
		if (rankCategory > 0) {
			String rankCName;

			rankCName = String.format("%d", rankCategory);

			return rankCName;
		}
		return "-";
	}

	public void setRankCategory(int r) {
		this.rankCategory = r;
	}

	public int getRankStartGroup() {
		return this.rankStartGroup;
	}

	public void setRankStartGroup(int r) {
		this.rankStartGroup = r;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// readFromParcel must read in exactly this order.
		dest.writeString(splitId);
		dest.writeString(segmentId);
		dest.writeString(distanceTitle);
		dest.writeInt(distanceLength);
		dest.writeInt(timeRace);
		dest.writeInt(timeSplit);
		dest.writeInt(timeTransit);
		dest.writeInt(timeSegment);
		dest.writeInt(timeOfDay);
		dest.writeInt(avgType);
		dest.writeDouble(avgSplit);
		dest.writeDouble(avgSegment);
		dest.writeInt(rankOverall);
		dest.writeInt(rankGender);
		dest.writeInt(rankCategory);
		dest.writeInt(rankStartGroup);
		// The flag travels as a one-element array. readFromParcel must pass an array of the same
		// length, because Parcel.readBooleanArray rejects a length mismatch.
		dest.writeBooleanArray(new boolean[]{isEstimated});
	}

	private void readFromParcel(Parcel in) {
		splitId = in.readString();
		segmentId = in.readString();
		distanceTitle = in.readString();
		distanceLength = in.readInt();
		timeRace = in.readInt();
		timeSplit = in.readInt();
		timeTransit = in.readInt();
		timeSegment = in.readInt();
		timeOfDay = in.readInt();
		avgType = in.readInt();
		avgSplit = in.readDouble();
		avgSegment = in.readDouble();
		rankOverall = in.readInt();
		rankGender = in.readInt();
		rankCategory = in.readInt();
		rankStartGroup = in.readInt();
		boolean[] read = new boolean[]{false};
		in.readBooleanArray(read);
		isEstimated = read[0];
	}

	public static final Parcelable.Creator<SplitResult> CREATOR = new Parcelable.Creator<SplitResult>() {
		public SplitResult createFromParcel(Parcel pc) {
			return new SplitResult(pc);
		}

		public SplitResult[] newArray(int size) {
			return new SplitResult[size];
		}
	};

}
