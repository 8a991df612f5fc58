/*
 * Builds a list of Runner objects from a SAX stream of race-result XML, one Runner per Record
 * element. startElement creates the object for an element that is opening and raises section
 * flags. endElement writes each closing element's text into whichever object is current and
 * commits finished objects to their parent. getResultData then hands back the list, optionally
 * re-ordered by progress. All state lives in the current-object fields and flags, so one instance
 * serves one parse. The Info section must come before any Record, because the event title is
 * copied into each runner when its Record opens.
 */
package dk.jaldedex.common.data;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import dk.jaldedex.common.helpers.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Reads element text only through the base class's getElementStringValue, getElementIntValue,
 * getElementTimeValue, getElementDecimalValue and getElementDateValue helpers, always from
 * endElement.
 */
public class ResultDataXMLHandler extends BaseXMLHandler {
	
	/**
	 * Runner under construction; non-null only between a Record's opening and closing tags.
	 */
	private Runner mRunner = null;
	/**
	 * Split being filled inside a Time or EstimatedTime element; cleared when it is committed or
	 * its section closes.
	 */
	private SplitResult mSplit = null;
	private PreTime mPreTime = null;
	private LapResult mLap = null;
	/**
	 * Track point being filled inside the GPSEstimated section; also reused nowhere else.
	 */
	private MapTrackData mTrackData = null;
	/**
	 * Stays null until a Data element opens, and endElement ignores every tag while it is null.
	 */
	private List<Runner> mResults;
	/**
	 * Non-null only inside a Pictures element, which also makes it act as that section's flag in
	 * endElement.
	 */
	private List<String> mPictures;
	private EventData mEvent;
	/**
	 * Section flags: each is raised when its container element opens and lowered only when the
	 * same container closes in endElement.
	 */
	private Boolean mIsInfo = false;
	private Boolean mIsTimes = false;
	private Boolean mIsPreTimes = false;
	private Boolean mIsLaps = false;
	private Boolean mIsTracking = false;
	private Boolean mIsTrackingEstimate = false;
	private Boolean mIsTrackDataEstimates = false;
	/**
	 * Event name read from Info and stamped onto each Runner as its Record opens.
	 */
	private String mEventTitle = "";	
	
	/**
	 * The event supplies the date and time zone used for ClockStart, DistanceStartDate and
	 * DistanceEndDate, so it is dereferenced whenever those elements appear.
	 */
	public ResultDataXMLHandler(EventData event) {
		super();
		mResults = null;
		mPictures = null;
		mEvent = event;
		mRunner = null;
		mSplit = null;
		mPreTime = null;
		mLap = null;
		mTrackData = null;
		mEventTitle = "";
		mIsInfo = false;
		mIsTimes = false;
		mIsPreTimes = false;
		mIsLaps = false;
		mIsTracking = false;
		mIsTrackingEstimate = false;
		mIsTrackDataEstimates = false;
	}
	
	/**
	 * With sortByDistance false, or before any Data element, returns the internal list itself
	 * (possibly null); otherwise returns a new list built by insertion sort.
	 */
	public List<Runner> getResultData(boolean sortByDistance) {
		
		// The sort orders by last distance descending, then by last race time ascending within
		// equal distances.
		if(sortByDistance==false || mResults==null)
			return mResults;
		
		// Example with A(5000, 1200), B(8000, 2000), C(5000, 1100): A is appended; B beats A on
		// distance and goes to index 0; C ties A on distance and is faster, so it lands at index
		// 1, giving B, C, A.
		List<Runner> results = new ArrayList<Runner>();
		for (Runner r : mResults) {
			// Stays false when no existing entry is beaten, so the runner goes to the end; runners
			// equal in both keys therefore keep their document order.
			boolean appended = false;			
			for (int i =0; i<results.size();i++) {
				Runner x = results.get(i);
				if (r.getResults().getLastDistance()>x.getResults().getLastDistance()) {
					results.add(i, r);
					appended = true;
					break;
				}
				else if (r.getResults().getLastDistance()==x.getResults().getLastDistance() && r.getResults().getLastTimeRaceTicks()<x.getResults().getLastTimeRaceTicks()) {
					results.add(i, r);
					appended = true;
					break;
				}				
			}
			if (appended==false)
				results.add(r);
		} 
		return results;
	}

	// START XML PARSING
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// The base class handles the element first, then this method only creates objects and
		// raises flags; no values are read here.
		super.startElement(uri, localName, qName, attributes);
		if (localName.equalsIgnoreCase("Data")) {
			// A second Data element starts a fresh list, discarding runners collected so far.
			mResults = new ArrayList<Runner>();
		} else if (localName.equalsIgnoreCase("Info")) {
			mIsInfo = true;
		} else if (localName.equalsIgnoreCase("Record")) {
			mRunner = new Runner();
			mRunner.setEventTitle(mEventTitle);
		} else if (localName.equalsIgnoreCase("Times")) {
			mIsTimes = true;
		} else if (localName.equalsIgnoreCase("Time")) {
			// Time and EstimatedTime both start a SplitResult; which list it joins is decided on
			// close by the active section flag.
			mSplit = new SplitResult();
		} else if (localName.equalsIgnoreCase("PreTimes")) {
			mIsPreTimes = true;
		} else if (localName.equalsIgnoreCase("PreTime")) {
			mPreTime = new PreTime();
		} else if (localName.equalsIgnoreCase("LapTimes")) {
			mIsLaps = true;
		} else if (localName.equalsIgnoreCase("LapTime")) {
			mLap = new LapResult();
		} else if (localName.equalsIgnoreCase("Tracking")) {
			mIsTracking = true;
		} else if (localName.equalsIgnoreCase("TimesEstimated")) {
			mIsTrackingEstimate = true;
		} else if (localName.equalsIgnoreCase("EstimatedTime")) {
			mSplit = new SplitResult();
			mSplit.setEstimated(true);
		} else if (localName.equalsIgnoreCase("GPSEstimated")) {
			mIsTrackDataEstimates = true;
		} else if (localName.equalsIgnoreCase("Pictures")) {
			// Creating the list is what routes the following PictureUrl tags to the pictures
			// branch in endElement.
			mPictures = new ArrayList<String>();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);

		// Nothing is recorded until a Data element has opened.
		if (mResults==null)			
			return;
		
		// Outside a Record only the Info section's Event title is kept; every other closing tag is
		// ignored. Inside a Record the else-if chain checks sections in a fixed priority, so a tag
		// such as DistanceTitle inside Times fills the split and never reaches the runner fields.
		if (mRunner==null) {		
			
			if (mIsInfo) {
				if (localName.equalsIgnoreCase("Event")) {
					mEventTitle = getElementStringValue();
				} else if (localName.equalsIgnoreCase("Info")) {
					mIsInfo = false;
				}
			}			
			
		} else if (mIsTrackingEstimate) {
			
			// Closing the container drops any unfinished split so it cannot leak into a later
			// section.
			if (localName.equalsIgnoreCase("TimesEstimated")) {
				mIsTrackingEstimate = false;
				mSplit = null;
				
			} else if (mSplit==null) {
				// Tags that close inside TimesEstimated but outside an EstimatedTime element are
				// skipped.
				return;
				
			} else if (localName.equalsIgnoreCase("DistanceLength")) {
				mSplit.setDistanceLength(getElementIntValue());
			} else if (localName.equalsIgnoreCase("DistanceTitle")) {
				mSplit.setDistanceTitle(getElementStringValue());
			} else if (localName.equalsIgnoreCase("Segment")) {
				mSplit.setSegmentId(getElementStringValue());
			} else if (localName.equalsIgnoreCase("TimeRace")) {
				mSplit.setTimeRace(getElementTimeValue());
			} else if (localName.equalsIgnoreCase("TimeSplit")) {
				mSplit.setTimeSplit(getElementTimeValue());
			} else if (localName.equalsIgnoreCase("TimeTrans")) {
				mSplit.setTimeTransit(getElementTimeValue());
			} else if (localName.equalsIgnoreCase("TimeSegment")) {
				mSplit.setTimeSegment(getElementTimeValue());
			} else if (localName.equalsIgnoreCase("TimeOfDay")) {
				mSplit.setTimeOfDay(getElementTimeValue());
			} else if (localName.equalsIgnoreCase("AvgSplit")) {
				// A decimal point marks the value as a speed, otherwise it is read as a time;
				// AvgSplit and AvgSegment share one avg type, so the later of the two decides it.
				if (getElementStringValue().contains(".")) {
					mSplit.setAvgSplit(getElementDecimalValue());
					mSplit.setAvgType(SplitResult.AVG_TYPE_SPEED);
				} else {
					mSplit.setAvgSplit(getElementTimeValue());
					mSplit.setAvgType(SplitResult.AVG_TYPE_TIME);
				}
			} else if (localName.equalsIgnoreCase("AvgSegment")) {
				if (getElementStringValue().contains(".")) {
					mSplit.setAvgSegment(getElementDecimalValue());
					mSplit.setAvgType(SplitResult.AVG_TYPE_SPEED);
				} else {
					mSplit.setAvgSegment(getElementTimeValue());
					mSplit.setAvgType(SplitResult.AVG_TYPE_TIME);
				}
			} else if (localName.equalsIgnoreCase("EstimatedTime")) {
				// Committing on the element's close means all its child values are already set.
				mRunner.getResults().getTracking().addEstmatedSplit(mSplit);
				mSplit = null;
			}

		} else if (mIsTrackDataEstimates) {
			
			// Values go into the object held in mTrackData, which is created only when a
			// GPSSequence closes; each GPSSequence close stores the object filled so far and
			// starts a fresh one, and closing GPSEstimated stores the last one.
			if (localName.equalsIgnoreCase("GPSDistance")) {
				mTrackData.setDistanceLength(getElementStringValue());
			} else if (localName.equalsIgnoreCase("GPSEstimate")) {
				// Expects "latitude,longitude"; any other number of comma-separated parts is
				// ignored, while non-numeric parts make parseDouble throw NumberFormatException.
				String coord = getElementStringValue();
				String[] strings = coord.split(",");
				if (strings.length==2) {
					mTrackData.setCoordinate(new LatLng(Double.parseDouble(strings[0]), Double.parseDouble(strings[1])));
				}
			} else if (localName.equalsIgnoreCase("GPSSequence")) {
				if (mTrackData!=null)
					mRunner.getResults().getTracking().addEstimatedTrackData(mTrackData);
				mTrackData = new MapTrackData();				
			} else if (localName.equalsIgnoreCase("GPSEstimated")) {
				if (mTrackData!=null) {
					mRunner.getResults().getTracking().addEstimatedTrackData(mTrackData);
					mTrackData = null;
				}
				mIsTrackDataEstimates = false;
			}
			
		} else if (mIsTracking) {
				
			// Live tracking values go onto the runner's tracking object rather than onto a split.
			if (localName.equalsIgnoreCase("Segment")) {
				mRunner.getResults().getTracking().setSegmentId(getElementStringValue());
			} else if (localName.equalsIgnoreCase("DistanceCompleted")) {
				// Integer.parseInt throws NumberFormatException on empty or non-numeric text.
				mRunner.getResults().getTracking().setDistanceCompleted(Integer.parseInt(getElementStringValue()));
			} else if (localName.equalsIgnoreCase("AvgHHMMSS")) {
				mRunner.getResults().getTracking().setAvgSplit(getElementTimeValue());
			} else if (localName.equalsIgnoreCase("AvgMilliSecs")) {
				// Integer division truncates, so 65432 milliseconds becomes 65.
				mRunner.getResults().getTracking().setAvgSplit(Integer.parseInt(getElementStringValue())/1000);
			} else if (localName.equalsIgnoreCase("RaceTimerHHMMSS")) {
				// Race time and its reference start equal. Skew is the negated interval from
				// getTimeIntervalSinceNow for the start time minus this race time; it is computed
				// only if a start time exists, which ClockStart sets, so ClockStart must close
				// earlier in the Record.
				mRunner.getResults().getTracking().setRaceTime(getElementTimeValue());
				mRunner.getResults().getTracking().setRaceTimeRef(getElementTimeValue());
				if (mRunner.getResults().getStartTime()!=null) {
					long skew = -DateUtils.getTimeIntervalSinceNow(mRunner.getResults().getStartTime())-mRunner.getResults().getTracking().getRaceTime();
					mRunner.getResults().getTracking().setClockSkew(skew);
					Log.d("DEBUG", String.format("Clock skew: %d", mRunner.getResults().getTracking().getClockSkew()));
				}				
			} else if (localName.equalsIgnoreCase("RaceTimerMilliSecs")) {
				// Same as the HH:MM:SS form, but from milliseconds truncated by division by 1000,
				// e.g. 3600999 gives 3600.
				mRunner.getResults().getTracking().setRaceTime(Integer.parseInt(getElementStringValue())/1000);
				mRunner.getResults().getTracking().setRaceTimeRef(Integer.parseInt(getElementStringValue())/1000);
				if (mRunner.getResults().getStartTime()!=null) {
					long skew = -DateUtils.getTimeIntervalSinceNow(mRunner.getResults().getStartTime())-mRunner.getResults().getTracking().getRaceTime();
					mRunner.getResults().getTracking().setClockSkew(skew);
					Log.d("DEBUG", String.format("Tracking Clock Skew: %d", mRunner.getResults().getTracking().getClockSkew()));
				}				
			} else if (localName.equalsIgnoreCase("SlowDownWarning")) {
				// Only "Yes", in any letter case, turns the warning on; any other text turns it
				// off.
				mRunner.getResults().getTracking().setSlowDownWarning((getElementStringValue().equalsIgnoreCase("Yes")));
			} else if (localName.equalsIgnoreCase("GPSUpdatedMillisecs")) {
				// Milliseconds truncated by integer division, e.g. 1500 becomes 1.
				mRunner.getResults().getTracking().setUpdateLocationInterval(Integer.parseInt(getElementStringValue())/1000);
			} else if (localName.equalsIgnoreCase("GPSPosition")) {
				String coord = getElementStringValue();
				String[] strings = coord.split(",");
				if (strings.length==2) {	
					// The point takes whatever DistanceCompleted was set before it, so
					// DistanceCompleted must close earlier to be attached; the point joins the
					// same list as the GPSEstimated track data.
					MapTrackData data = new MapTrackData();
					data.setCoordinate(new LatLng(Double.parseDouble(strings[0]), Double.parseDouble(strings[1])));
					data.setDistanceLength(mRunner.getResults().getTracking().getDistanceCompleted());
					mRunner.getResults().getTracking().addEstimatedTrackData(data);
				}
				
			} else if (localName.equalsIgnoreCase("Tracking")) {
				mIsTracking = false;
			}

		} else if (mIsTimes) {
			
			// Closing Times drops any unfinished split.
			if (localName.equalsIgnoreCase("Times")) {
				mIsTimes = false;
				mSplit = null;
				
			} else if (mSplit==null) {
				// Tags inside Times but outside a Time element are skipped.
				return;
				
			} else if (localName.equalsIgnoreCase("DistanceLength")) {
				mSplit.setDistanceLength(getElementIntValue());
			} else if (localName.equalsIgnoreCase("DistanceTitle")) {
				mSplit.setDistanceTitle(getElementStringValue());
			} else if (localName.equalsIgnoreCase("Id")) {
				// Only this section reads an Id for splits; estimated splits get none.
				mSplit.setSplitId(getElementStringValue());
			} else if (localName.equalsIgnoreCase("Segment")) {
				mSplit.setSegmentId(getElementStringValue());
			} else if (localName.equalsIgnoreCase("TimeRaceRankDistance")) {
				mSplit.setRankOverall(getElementIntValue());
			} else if (localName.equalsIgnoreCase("TimeRaceRankDistanceSex")) {
				mSplit.setRankGender(getElementIntValue());
			} else if (localName.equalsIgnoreCase("TimeRaceRankDistanceCategory")) {
				mSplit.setRankCategory(getElementIntValue());				
			} else if (localName.equalsIgnoreCase("TimeRaceRankDistanceStartGroup")) {
				mSplit.setRankStartGroup(getElementIntValue());					
			} else if (localName.equalsIgnoreCase("TimeRace")) {
				mSplit.setTimeRace(getElementTimeValue());
			} else if (localName.equalsIgnoreCase("TimeSplit")) {
				mSplit.setTimeSplit(getElementTimeValue());
			} else if (localName.equalsIgnoreCase("TimeTrans")) {
				mSplit.setTimeTransit(getElementTimeValue());
			} else if (localName.equalsIgnoreCase("TimeSegment")) {
				mSplit.setTimeSegment(getElementTimeValue());
			} else if (localName.equalsIgnoreCase("TimeOfDay")) {
				mSplit.setTimeOfDay(getElementTimeValue());
			} else if (localName.equalsIgnoreCase("AvgSplit")) {
				if (getElementStringValue().contains(".")) {
					mSplit.setAvgSplit(getElementDecimalValue());
					mSplit.setAvgType(SplitResult.AVG_TYPE_SPEED);
				} else {
					mSplit.setAvgSplit(getElementTimeValue());
					mSplit.setAvgType(SplitResult.AVG_TYPE_TIME);
				}
			} else if (localName.equalsIgnoreCase("AvgSegment")) {
				if (getElementStringValue().contains(".")) {
					mSplit.setAvgSegment(getElementDecimalValue());
					mSplit.setAvgType(SplitResult.AVG_TYPE_SPEED);
				} else {
					mSplit.setAvgSegment(getElementTimeValue());
					mSplit.setAvgType(SplitResult.AVG_TYPE_TIME);
				}
			} else if (localName.equalsIgnoreCase("Time")) {
				// The split is added to the runner's split list, whose count later decides whether
				// a gun-time start is filled in.
				mRunner.getResults().addSplit(mSplit);
				mSplit = null;
			}
						
		} else if (mIsPreTimes) {
			
			// Unlike the other sections nothing is cleared here, as mPreTime is already null after
			// each commit.
			if (localName.equalsIgnoreCase("PreTimes")) {
				mIsPreTimes = false;
				
			} else if (mPreTime==null) {
				// Tags inside PreTimes but outside a PreTime element are skipped.
				return;
				
			} else if (localName.equalsIgnoreCase("Id")) {
				mPreTime.setPreTimeId(getElementStringValue());
			} else if (localName.equalsIgnoreCase("TimeOfDay")) {
				mPreTime.setTimeOfDay(getElementTimeValue());
			} else if (localName.equalsIgnoreCase("PreTime")) {
				mRunner.getResults().addPreTime(mPreTime);
				mPreTime = null;
			}

		} else if (mIsLaps) {
			
			// Closing LapTimes drops any unfinished lap.
			if (localName.equalsIgnoreCase("LapTimes")) {
				mIsLaps = false;
				mLap=null;
				
			} else if (mLap==null) {
				// Tags inside LapTimes but outside a LapTime element are skipped.
				return;
				
			} else if (localName.equalsIgnoreCase("LapFullName")) {
				mLap.setLapFullName(getElementStringValue());
			} else if (localName.equalsIgnoreCase("LapTimeRace")) {
				mLap.setTimeRace(getElementTimeValue());
			} else if (localName.equalsIgnoreCase("LapTimeLap")) {
				mLap.setTimeLap(getElementTimeValue());
			} else if (localName.equalsIgnoreCase("LapTimeTrans")) {
				mLap.setTimeTransit(getElementTimeValue());
			} else if (localName.equalsIgnoreCase("LapTimeDay")) {
				mLap.setTimeOfDay(getElementTimeValue());
			} else if (localName.equalsIgnoreCase("LapTime")) {
				mRunner.getResults().addLap(mLap);
				mLap = null;
			}

		} else if (mPictures!=null) {
			
			// Each URL is appended in document order; the list is handed to the runner only when
			// Pictures closes.
			if (localName.equalsIgnoreCase("PictureUrl")) {
				mPictures.add(getElementStringValue());
			} else if (localName.equalsIgnoreCase("Pictures")) {
				mRunner.setPictures(mPictures);
				mPictures = null;
			}
			
		} else {
			
			// Runner info
			if (localName.equalsIgnoreCase("EntryID")) {
				// Reached only when no section flag is set, so these are the Record's direct
				// fields.
				mRunner.setEntryId(getElementIntValue());
			} else if (localName.equalsIgnoreCase("ProfileID1")) {
				mRunner.setProfileId1(getElementStringValue());
			} else if (localName.equalsIgnoreCase("AllowPublic")) {
				mRunner.setAllowPublic(getElementStringValue());
			} else if (localName.equalsIgnoreCase("FirstName")) {
				mRunner.setFirstName(getElementStringValue());
			} else if (localName.equalsIgnoreCase("LastName")) {
				mRunner.setLastName(getElementStringValue());
			} else if (localName.equalsIgnoreCase("Bib")) {
				mRunner.setRaceNo(getElementStringValue());
			} else if (localName.equalsIgnoreCase("Gender")) {
				mRunner.setGender(getElementStringValue());
			} else if (localName.equalsIgnoreCase("BirthYear")) {
				// Integer.parseInt throws NumberFormatException on empty or non-numeric text.
				mRunner.setBirthYear(Integer.parseInt(getElementStringValue()));				
			} else if (localName.equalsIgnoreCase("Team")) {
				mRunner.setTeam(getElementStringValue());
			} else if (localName.equalsIgnoreCase("Club")) {
				mRunner.setClub(getElementStringValue());
			} else if (localName.equalsIgnoreCase("City")) {
				mRunner.setCity(getElementStringValue());
			} else if (localName.equalsIgnoreCase("Nation")) {
				mRunner.setNation(getElementStringValue());
			} else if (localName.equalsIgnoreCase("NationCode")) {
				mRunner.setNationCode(getElementStringValue());			
			} else if (localName.equalsIgnoreCase("Distance")) {
				mRunner.setDistanceId(getElementStringValue());
			} else if (localName.equalsIgnoreCase("Category")) {
				mRunner.setCategoryId(getElementStringValue());
			} else if (localName.equalsIgnoreCase("StartGroup")) {
				mRunner.setStartGroupId(getElementStringValue());
			} else if (localName.equalsIgnoreCase("DistanceTitle")) {
				mRunner.setDistanceTitle(getElementStringValue());
			} else if (localName.equalsIgnoreCase("CategoryTitle")) {
				mRunner.setCategoryTitle(getElementStringValue());
			} else if (localName.equalsIgnoreCase("StartGroupTitle")) {
				mRunner.setStartGroupTitle(getElementStringValue());
			} else if (localName.equalsIgnoreCase("TimingPoint")) {
				mRunner.setTimingPointTitle(getElementStringValue());
			} else if (localName.equalsIgnoreCase("PhotoUrl")) {
				mRunner.setPhotoUrl(getElementStringValue());
			} else if (localName.equalsIgnoreCase("GPSLastHeartRate")) {
				mRunner.setHeartRate(Integer.parseInt(getElementStringValue()));
			} else if (localName.equalsIgnoreCase("AVGHeartRate")) {
				mRunner.setAvgHeartRate(Integer.parseInt(getElementStringValue()));
			} else if (localName.equalsIgnoreCase("Status")) {
				mRunner.getResults().setFinishStatus(getElementStringValue());
			} else if (localName.equalsIgnoreCase("Rank")) {
				mRunner.getResults().setRank(getElementIntValue());
			} else if (localName.equalsIgnoreCase("TimeRaceRankDistance")) {
				mRunner.getResults().setLastRankOverall(getElementIntValue());
			} else if (localName.equalsIgnoreCase("TimeRaceRankDistanceSex")) {
				mRunner.getResults().setLastRankGender(getElementIntValue());
			} else if (localName.equalsIgnoreCase("TimeRaceRankDistanceCategory")) {
				mRunner.getResults().setLastRankCategory(getElementIntValue());				
			} else if (localName.equalsIgnoreCase("TimeRaceRankDistanceStartGroup")) {
				mRunner.getResults().setLastRankStartGroup(getElementIntValue());					
			} else if (localName.equalsIgnoreCase("Time")) {
				// This last race time and the last distance below are the two keys getResultData
				// sorts on.
				mRunner.getResults().setLastTimeRaceTicks(getElementTimeValue());
			} else if (localName.equalsIgnoreCase("DistanceCompleted")) {
				mRunner.getResults().setLastDistance(getElementIntValue());
			} else if (localName.equalsIgnoreCase("Laps")) {
				mRunner.getResults().setLaps(getElementIntValue());
			} else if (localName.equalsIgnoreCase("LapsKm")) {
				// A decimal value is scaled by 1000 and truncated, e.g. 2.5 becomes 2500.
				mRunner.getResults().setLapsDistance((int)((double)1000.0*getElementDecimalValue()));
			} else if (localName.equalsIgnoreCase("DistanceStartDate")) {
				// Dates are interpreted in the event's time zone.
				mRunner.getResults().setDistanceStartDate(getElementDateValue(mEvent.getTimeZone()));
			} else if (localName.equalsIgnoreCase("DistanceEndDate")) {
				mRunner.getResults().setDistanceEndDate(getElementDateValue(mEvent.getTimeZone()));
			} else if (localName.equalsIgnoreCase("LastTime")) {
				// Only a positive value is stored, so a zero LastTime never overwrites an earlier
				// finish time.
				int t = getElementTimeValue();
				if (t>0)
					mRunner.getResults().setFinishTicks(t);
			} else if (localName.equalsIgnoreCase("LastTimeNet")) {
				int t = getElementTimeValue();
				if (t>0)
					mRunner.getResults().setNettoTicks(t);
			} else if (localName.equalsIgnoreCase("LastTimeGross")) {
				int t = getElementTimeValue();
				if (t>0)
					mRunner.getResults().setBruttoTicks(t);
			} else if (localName.equalsIgnoreCase("TimeFinish")) {
				// TimeFinish is a fallback used only while no finish time is set, so a positive
				// LastTime wins in either order: before it, TimeFinish is skipped; after it,
				// LastTime overwrites.
				if (mRunner.getResults().getFinishTicks()==0)
					mRunner.getResults().setFinishTicks(getElementTimeValue());
			} else if (localName.equalsIgnoreCase("TimeFinishNet")) {
				// Same fallback rule as TimeFinish, here for the net time.
				if (mRunner.getResults().getNettoTicks()==0)
					mRunner.getResults().setNettoTicks(getElementTimeValue());
			} else if (localName.equalsIgnoreCase("TimeFinishGross")) {
				// Same fallback rule as TimeFinish, here for the gross time.
				if (mRunner.getResults().getBruttoTicks()==0)
					mRunner.getResults().setBruttoTicks(getElementTimeValue());
			} else if (localName.equalsIgnoreCase("ClockGun")) {
				// Kept so a Record without ClockStart can take its start from the gun time when
				// the Record closes.
				mRunner.getResults().setGunTicks(getElementTimeValue());
			} else if (localName.equalsIgnoreCase("ClockStart")) {
				// The start combines these ticks with the distance start date if DistanceStartDate
				// closed earlier, or else with the event date, in the event time zone.
				mRunner.getResults().setStartTicks(getElementTimeValue());	
				Calendar startTime = DateUtils.getCalendarFromDateAndTime(mRunner.getResults().getDistanceStartDate()!=null ? mRunner.getResults().getDistanceStartDate() : mEvent.getDate(), mRunner.getResults().getStartTicks(), mEvent.getTimeZone());
				mRunner.getResults().setStartTime(startTime);
			} else if (localName.equalsIgnoreCase("Record")) {

				// A runner with no ClockStart but with a live race time or at least one split gets
				// its start from the gun time; with no gun time either, the start stays unset.
				if (mRunner.getResults().getStartTicks()==0 && (mRunner.getResults().getTracking().getRaceTime()>0 || mRunner.getResults().getSplitCount()>0)) {
					if (mRunner.getResults().getGunTicks()>0) {
						// If this is only a tracking result - we fill in the start time from the gun time reference
						mRunner.getResults().setStartTicks(mRunner.getResults().getGunTicks());
						Calendar startTime = DateUtils.getCalendarFromDateAndTime(mRunner.getResults().getDistanceStartDate()!=null ? mRunner.getResults().getDistanceStartDate() : mEvent.getDate(), mRunner.getResults().getStartTicks(), mEvent.getTimeZone());
						mRunner.getResults().setStartTime(startTime);
						// The skew is recomputed against the gun-derived start, with the same
						// formula as the RaceTimer tags.
						if (mRunner.getResults().getTracking().getRaceTime()>0) {
							// Just check for the intervals skew and log the data
							long skew = -DateUtils.getTimeIntervalSinceNow(mRunner.getResults().getStartTime())-mRunner.getResults().getTracking().getRaceTime();
							mRunner.getResults().getTracking().setClockSkew(skew);
							Log.d("DEBUG", String.format("Clock skew (from gun time): %d", mRunner.getResults().getTracking().getClockSkew()));
						}
					}
				}
					
				// Runners are stored in document order; clearing mRunner sends later tags outside
				// any Record back to the Info branch.
				mResults.add(mRunner);
				mRunner = null;
			}
			
		}

	}
}
