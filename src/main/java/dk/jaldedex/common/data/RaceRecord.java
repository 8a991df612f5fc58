/*
 * Holds one race's text details plus integer time and delay limits, and flattens them into an
 * Android Parcel and back so a record can pass between components. writeToParcel and
 * readFromParcel must agree on field order, and CREATOR rebuilds records through the Parcel
 * constructor.
 */
package dk.jaldedex.common.data;

import android.os.Parcel;
import android.os.Parcelable;

public class RaceRecord implements Parcelable {
	
	private String title = "";
	private String longTitle = "";
	private String gender = "";
	private String nation = "";
	private String nationCode = "";
	private String raceTimeName = "";
	private int raceTime = 0;
	private int maxDelay = 0;
	private int maxDelayFG = 0;
	
	public RaceRecord(){}
	
	/**
	 * Fields are filled in the same order writeToParcel wrote them.
	 */
	public RaceRecord(Parcel in) {
		readFromParcel(in);
	}
	
	public String getTitle(){
		return this.title;
	}
	
	public void setTitle(String title){
		this.title = title;
	}
	
	public String getLongTitle(){
		return this.longTitle;
	}
	
	public void setLongTitle(String longTitle){
		this.longTitle = longTitle;
	}
	
	public String getGender(){
		return this.gender;
	}
	
	public void setGender(String gender){
		this.gender = gender;
	}
	
	public String getNation(){
		return this.nation;
	}
	
	public void setNation(String nation){
		this.nation = nation;
	}
	
	public String getNationCode(){
		return this.nationCode;
	}
	
	public void setNationCode(String nationCode){
		this.nationCode = nationCode;
	}
	
	public String getRaceTimeName(){
		// Prefixes the title, so title "100m" and raceTimeName "Final" give "100m: Final".
		return String.format("%s: %s", this.title, this.raceTimeName);
	}
	
	public void setRaceTimeName(String raceTimeName){
		this.raceTimeName = raceTimeName;
	}
	
	public int getRaceTime(){
		return this.raceTime;
	}
	
	public void setRaceTime(int raceTime){
		this.raceTime = raceTime;
	}
	
	/**
	 * Returns the FG limit when fg is true and the plain limit otherwise.
	 */
	public int getMaxDelay(boolean fg){
		return fg?maxDelayFG:maxDelay;
	}

	public int getMaxDelay()
	{
		return maxDelay;
	}
	
	/**
	 * Takes text; input that Integer.parseInt rejects, such as "" or "abc", leaves the previous
	 * value (0 by default) unchanged.
	 */
	public void setMaxDelay(String maxDelay){
		try{
			this.maxDelay = Integer.parseInt(maxDelay);
		}
		catch(NumberFormatException e){
		}
	}

	public int getMaxDelayFG()
	{
		return maxDelayFG;
	}
	
	/**
	 * Same parsing rule as setMaxDelay, applied to the FG limit.
	 */
	public void setMaxDelayFG(String maxDelay){
		try{
			this.maxDelayFG = Integer.parseInt(maxDelay); 
		}
		catch(NumberFormatException e){
		}
	}

	@Override
	public int describeContents() {
		// Zero means the contents hold no special objects such as file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(longTitle);
		dest.writeString(gender);
		dest.writeString(nation);
		dest.writeString(nationCode);
		dest.writeInt(raceTime);
		dest.writeInt(maxDelay);
		dest.writeInt(maxDelayFG);
	}
	
	/**
	 * Reads five strings, then three ints, exactly as writeToParcel writes them; reordering either
	 * side shifts every later value.
	 */
	private void readFromParcel(Parcel in){
		title = in.readString();
		longTitle = in.readString();
		gender = in.readString();
		nation = in.readString();
		nationCode = in.readString();
		raceTime = in.readInt();
		maxDelay = in.readInt();
		maxDelayFG = in.readInt();
	}

	
	
	/**
	 * Android uses this to rebuild single records and arrays of them from a Parcel.
	 */
	public static final Parcelable.Creator<RaceRecord> CREATOR = new Parcelable.Creator<RaceRecord>() {
		public RaceRecord createFromParcel(Parcel in) {
			return new RaceRecord(in);
		}

		public RaceRecord[] newArray(int size) {
			return new RaceRecord[size];
		}
	};

}
