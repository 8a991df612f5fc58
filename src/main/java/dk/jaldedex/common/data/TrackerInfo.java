/*
 * Holds one tracker's setup for an event entry: ids, intervals, start time, event title, status,
 * dates and time zone. It is a Parcelable, so Android can pass it between components. The XML
 * handler fills it through its setters while parsing. writeToParcel and readFromParcel must keep
 * the same field order, because a Parcel is read back purely by position. The linked participant
 * and event live only in memory and come back null after unparceling.
 */
package dk.jaldedex.common.data;

import dk.jaldedex.common.helpers.DateUtils;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.SimpleTimeZone;

public class TrackerInfo implements Parcelable {
	
	private int eventId = 0;
	private int entryId = 0;
	/**
	 * Start time in seconds, given as a plain count and shown as hours, minutes and seconds by
	 * getTrackerStartTimeName.
	 */
	private int trackerStartTime = 0;
	private int updateInterval = 0;
	private int dataInterval = 0;
	
	private String eventTitle = "";
	private String trackerId = "";
	private String trackerStatus = "";
	
	/**
	 * Built from eventStartDate plus trackerStartTime when a Record element ends. It stays null if
	 * no start date was parsed.
	 */
	private Calendar trackerStartDate = null;
	private Date eventStartDate = null;
	private Date eventEndDate = null;
	
	/**
	 * Used to parse the event's date strings. setEventTimeZone(int) builds it from a minute
	 * offset.
	 */
	private SimpleTimeZone eventTimeZone = null;
	
	private Runner participant = null;
	private EventData connectedEvent = null;
	
	public TrackerInfo() {
		
	}
	
	public TrackerInfo(Parcel source) {
		readFromParcel(source);
	}
	
	//--------------------------------------------------------------------
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeInt(eventId);
		dest.writeInt(entryId);
		dest.writeInt(trackerStartTime);
		dest.writeInt(updateInterval);
		dest.writeInt(dataInterval);
		
		dest.writeString(eventTitle);
		dest.writeString(trackerId);
		dest.writeString(trackerStatus);
		
		// writeValue stores these Calendar, Date and SimpleTimeZone objects as serialized values
		// and also records nulls, so the matching readValue calls can restore a null field as
		// null.
		dest.writeValue(trackerStartDate);
		dest.writeValue(eventStartDate);
		dest.writeValue(eventEndDate);
		dest.writeValue(eventTimeZone);
	}
	
	private void readFromParcel(Parcel source) {
		eventId = source.readInt();
		entryId = source.readInt();
		trackerStartTime = source.readInt();
		updateInterval = source.readInt();
		dataInterval = source.readInt();
		
		eventTitle = source.readString();
		trackerId = source.readString();
		trackerStatus = source.readString();
		
		trackerStartDate = (Calendar)source.readValue(Calendar.class.getClassLoader());
		eventStartDate = (Date)source.readValue(Date.class.getClassLoader());
		eventEndDate = (Date)source.readValue(Date.class.getClassLoader());
		eventTimeZone = (SimpleTimeZone)source.readValue(SimpleTimeZone.class.getClassLoader());
		
		// Runner and EventData are never written, so a restored copy loses both links; eventId
		// survives because it is a plain int.
		participant = null; 
		connectedEvent = null;
	}
	
	public static final Parcelable.Creator<TrackerInfo> CREATOR = new Parcelable.Creator<TrackerInfo>() {
		@Override
		public TrackerInfo createFromParcel(Parcel parcel) {
			return new TrackerInfo(parcel);
		}

		@Override
		public TrackerInfo[] newArray(int size) {
			return new TrackerInfo[size];
		}
	};

	//--------------------------------------------------------------------
	
	public int getEventId() {
		return eventId;
	}

	public void setEventId(int eventId) {
		this.eventId = eventId;
	}

	public int getEntryId() {
		return entryId;
	}

	public void setEntryId(int entryId) {
		this.entryId = entryId;
	}

	public int getTrackerStartTime() {
		return trackerStartTime;
	}
	
	/**
	 * Splits the seconds with integer division. For example, 3725 gives 3725/3600=1,
	 * (3725%3600)/60=2 and 3725%60=5, so the result is "01:02:05".
	 */
	public String getTrackerStartTimeName() {
		// Format: 00:00:00
		return String.format("%02d:%02d:%02d", trackerStartTime/3600, (trackerStartTime%3600)/60, trackerStartTime%60);
	}

	public void setTrackerStartTime(int trackerStartTime) {
		this.trackerStartTime = trackerStartTime;
	}

	public int getUpdateInterval() {
		return updateInterval;
	}

	public void setUpdateInterval(int updateInterval) {
		this.updateInterval = updateInterval;
	}

	public int getDataInterval() {
		return dataInterval;
	}

	public void setDataInterval(int dataInterval) {
		this.dataInterval = dataInterval;
	}

	public String getEventTitle() {
		return eventTitle;
	}

	public void setEventTitle(String eventTitle) {
		this.eventTitle = eventTitle;
	}

	public String getTrackerId() {
		return trackerId;
	}

	public void setTrackerId(String trackerId) {
		this.trackerId = trackerId;
	}

	public String getTrackerStatus() {
		return trackerStatus;
	}

	public void setTrackerStatus(String trackerStatus) {
		this.trackerStatus = trackerStatus;
	}

	public Calendar getTrackerStartDate() {
		return trackerStartDate;
	}

	public void setTrackerStartDate(Calendar trackerStartDate) {
		this.trackerStartDate = trackerStartDate;
	}

	public Date getEventStartDate() {
		return eventStartDate;
	}

	public void setEventStartDate(Date eventDateRangeStart) {
		this.eventStartDate = eventDateRangeStart;
	}

	public Date getEventEndDate() {
		return eventEndDate;
	}

	public void setEventEndDate(Date eventDateRangeEnd) {
		this.eventEndDate = eventDateRangeEnd;
	}

	public SimpleTimeZone getEventTimeZone() {
		return eventTimeZone;
	}
	
	public void setEventTimeZone(SimpleTimeZone eventTimeZone) {
		this.eventTimeZone = eventTimeZone;
	}

	public void setEventTimeZone(int eventTimeZoneOffset) {
		// Format time string
		String timeString = "GMT";
		// The offset is in minutes. For example, -90 gives the name "GMT-01:30", and 0 keeps plain
		// "GMT". The negative branch negates first so neither field prints its own minus sign. The
		// raw offset is the minutes times DateUtils.ONE_MIN, because SimpleTimeZone takes
		// milliseconds, and the zone gets no daylight-saving rules.
		if (eventTimeZoneOffset < 0)
			timeString = String.format("GMT-%02d:%02d", (-eventTimeZoneOffset)/60, ((-eventTimeZoneOffset)%60));
		else if (eventTimeZoneOffset > 0)
			timeString = String.format("GMT+%02d:%02d", eventTimeZoneOffset/60, (eventTimeZoneOffset%60));
		
		// Create timezone
		this.eventTimeZone = new SimpleTimeZone(eventTimeZoneOffset*DateUtils.ONE_MIN, timeString);
		
		// Debug
		Log.d("DEBUG", "EventTimeZone: "+eventTimeZone.getDisplayName()+" // "+timeString);
	}

	public Runner getParticipant() {
		return participant;
	}

	public void setParticipant(Runner participant) {
		this.participant = participant;
	}

	public EventData getConnectedEvent() {
		return connectedEvent;
	}

	public void setConnectedEvent(EventData connectedEvent) {
		this.connectedEvent = connectedEvent;
		// Keeps eventId in step with the linked event. Passing null clears the link but leaves the
		// last eventId in place.
		if (connectedEvent != null)
			this.eventId = connectedEvent.getEventId();
	}
	
}
