/*
 * Holds one beacon region: its id, title, country code, centre point and radius, plus runtime
 * values such as distance to centre, state, the live and inside flags, and a cache key taken from
 * its last-updated date. It travels between Android components as a Parcelable through
 * writeToParcel and the Parcel constructor, which must handle the fields in the same order. It can
 * also be Java-serialized.
 */
package dk.jaldedex.common.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import dk.jaldedex.common.helpers.DateUtils;

import java.io.Serializable;
import java.util.Date;

public class BeaconRegion implements Parcelable, Serializable {
	
	private static final long serialVersionUID = -4323234729040438645L;
	
	private String regionId = "";
	private String title = "";
	private String countryCode = "";
	
	private double latitude = 0.0;
	private double longtitude = 0.0;
	private int distanceToCenter = 0;
	private int radius = 0;
	private int state = 0;
	private long cacheKey = 0;
	
	private boolean isLive = false;
	private boolean isInside = false;
	
	public BeaconRegion() {}
	public BeaconRegion(Parcel in) { readFromParcel(in); }
	
	@Override
	public int describeContents() { return 0; }
	/**
	 * The field order here is the wire format that readFromParcel reads back. A new field must be
	 * added at the same position in both methods.
	 */
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(regionId);
		out.writeString(title);
		out.writeString(countryCode);
		
		out.writeDouble(latitude);
		out.writeDouble(longtitude);
		out.writeInt(distanceToCenter);
		out.writeInt(radius);
		out.writeInt(state);
		out.writeLong(cacheKey);
		
		// The two flags are sent as one boolean array of length 2.
		boolean[] variables = new boolean[]{
				isLive,
				isInside
		};
		out.writeBooleanArray(variables);
	}
	
	private void readFromParcel(Parcel in) {
		regionId = in.readString();
		title = in.readString();
		countryCode = in.readString();
		
		latitude = in.readDouble();
		longtitude = in.readDouble();
		distanceToCenter = in.readInt();
		radius = in.readInt();
		state = in.readInt();
		cacheKey = in.readLong();
		
		// Parcel.readBooleanArray fills a preset array, so this array must have the written length
		// of 2.
		boolean[] variables = new boolean[]{false,false};
		in.readBooleanArray(variables);
		
		isLive = variables[0];
		isInside = variables[1];
	}
	
	public static final Parcelable.Creator<BeaconRegion> CREATOR = new Parcelable.Creator<BeaconRegion>() {
		public BeaconRegion createFromParcel(Parcel in) {
			return new BeaconRegion(in);
		}
		public BeaconRegion[] newArray(int size) {
			return new BeaconRegion[size];
		}
	};
	
	public boolean isLive() { return isLive; }
	public void setLive(boolean isLive) { this.isLive = isLive; }
	
	public boolean isInside() { return isInside; }
	public void setInside(boolean isInside) { this.isInside = isInside; }
	
	public long getCacheKey() { return cacheKey; }
	/**
	 * Stores the date as the epoch value from DateUtils.getEpochTime, so the cache key and
	 * getIdentifier both change when RegionLastUpdated changes.
	 */
	public void setCacheKey(Date cacheKey) { 
		this.cacheKey = DateUtils.getEpochTime(cacheKey); 
	}
	
	public String getRegionId() { return regionId; }
	public void setRegionId(String regionId) { this.regionId = regionId; }
	
	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	
	public String getCountryCode() { return countryCode; }
	public void setCountryCode(String countryCode) { this.countryCode = countryCode; }
	
	/**
	 * Builds a new LatLng on each call. The centre is 0,0 until setCenter parses one.
	 */
	public LatLng getCenter() { return new LatLng(latitude, longtitude); }
	/**
	 * Expects "latitude,longitude": "55.5,12.25" gives latitude 55.5 and longitude 12.25. Any
	 * other number of comma parts leaves the centre unchanged, and a non-numeric part makes
	 * Double.parseDouble throw NumberFormatException.
	 */
	public void setCenter(String center) {
		String[] latLong = center.split(",");
		if (latLong.length == 2) {
			latitude = Double.parseDouble(latLong[0]);
			longtitude = Double.parseDouble(latLong[1]);
		}
	}
	
	public int getDistanceToCenter() { return distanceToCenter; }
	public void setDistanceToCenter(int distanceToCenter) { this.distanceToCenter = distanceToCenter; }
	
	public int getRadius() { return radius; }
	public void setRadius(int radiuis) { this.radius = radiuis; }
	
	public int getState() { return state; }
	public void setState(int state) { this.state = state; }
	
	/**
	 * Joins id and cache key with a dot, so id "R7" with cache key 1000 gives "R7.1000". A region
	 * with a newer last-updated date therefore gets a new identifier.
	 */
	public String getIdentifier() {
		return String.format("%s.%d", regionId, cacheKey);
	}

}
