/*
 * A SAX handler that turns a tracker authorization XML reply into one TrackerInfo with its Runner.
 * A Data element starts a new TrackerInfo, and an Info block supplies the event title. A Record
 * element creates the Runner, and its fields, the tracker settings, dates and time zone are filled
 * in as each child element ends. Text between tags is gathered into a buffer, which the typed
 * getters convert. Call getTrackerInfo after parsing; it returns null if no Data element appeared.
 */
package dk.jaldedex.common.data;

import android.annotation.SuppressLint;

import dk.jaldedex.common.helpers.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ULTrackerAuthXMLHandler extends DefaultHandler {

	/**
	 * Text of the element currently open, replaced at every start tag. After a child closes, text
	 * still arriving for the parent is not collected, so at the parent's end the buffer holds only
	 * the last child's text.
	 */
	private StringBuffer mElementValue = null;
	private Boolean mElementOn = false;
	private Boolean mIsInfo = false;
	private TrackerInfo mTrackerInfo = null;
	/**
	 * Event offset in minutes. It is compared with TimeZoneInternet values and replaced when they
	 * differ.
	 */
	private int mEventTimeZoneOffset = 0;
	
	public ULTrackerAuthXMLHandler(int eventTimeZoneOffset) {
		// Converts milliseconds to minutes. For example, 3600000 becomes 60, and integer division
		// drops any leftover seconds.
		this.mEventTimeZoneOffset = eventTimeZoneOffset / (60 * 1000); // To minutes
	}
	
	public TrackerInfo getTrackerInfo() {
		return this.mTrackerInfo;
	}
	
	/**
	 * Converts mElementValue to seconds.
	 * 
	 * @return Value in seconds; parsing stops at the first part that is not a number.
	 */
	public int getElementTimeValue() {
		int result = 0;
		
		String timeStr = mElementValue.toString();
		String[] timeNums = timeStr.split(":");
		
		// Walks the colon-separated parts from right to left, weighting them by 1, 60 and 3600.
		// For example, "1:02:05" gives 5 + 2*60 + 1*3600 = 3725, and a bare "90" gives 90. A bad
		// part ends the loop but keeps the parts to its right, so "x:30" gives 30.
		try {
			// Reverse for loop to calculate time
			for (int i = timeNums.length, powIndex = 1; i > 0; i--, powIndex *= 60)
				result += (Integer.parseInt(timeNums[i - 1])) * powIndex;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return result;
	}
	
	public double getElementDecimalValue() {
		double result = 0f;

		try {
			// Empty or non-numeric text yields 0.
			result = Double.parseDouble(mElementValue.toString());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return result;
	}
	
	public int getElementIntValue() {
		int result = 0;

		try {
			// Empty or non-numeric text yields 0, the same value a real "0" gives.
			result = Integer.parseInt(mElementValue.toString());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return result;
	}
	
	@SuppressLint("SimpleDateFormat")
	public Date getElementDateValue() {
		Date parsedDate = null;
		
		String dateStr = mElementValue.toString();
		SimpleDateFormat sdf;
		// Accepts day-first dates with either slashes or dashes as separators, followed by a
		// 24-hour time.
		if (dateStr.contains("/"))
			sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		else
			sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
				
		try {
			// Needs mTrackerInfo to be set, which endElement checks before calling this. The text
			// is read as wall time in the event zone, and unparseable text gives null.
			sdf.setTimeZone(mTrackerInfo.getEventTimeZone());
			parsedDate = sdf.parse(dateStr);
		} catch (ParseException pe) {
			parsedDate = null;
		}
		
		return parsedDate;
	}
	
	//--------------------------------------------------------------------
	// Parsing
	//--------------------------------------------------------------------
	
	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		
		mElementOn = true;
		// Every start tag resets the buffer, so only the innermost element's text is kept.
		mElementValue = new StringBuffer();
		
		if(localName.equalsIgnoreCase("Data")) {
			mTrackerInfo = new TrackerInfo();
			// The zone starts from the constructor's offset and may be replaced when a
			// TimeZoneInternet element ends.
			mTrackerInfo.setEventTimeZone(mEventTimeZoneOffset);
		} else if(localName.equalsIgnoreCase("Info")) {
			mIsInfo = true;
		} else if(localName.equalsIgnoreCase("Record")) {
			if (mTrackerInfo != null) {
				// Copies the title when Record starts, so the Info block must come before Record
				// for the runner to get it. Setting a participant also switches endElement into
				// its record branch.
				Runner runner = new Runner();
				runner.setEventTitle(mTrackerInfo.getEventTitle());
				mTrackerInfo.setParticipant(runner);
			}
		}
	}
	
	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		mElementOn = false;
		
		// End tags before any Data element are ignored.
		if (mTrackerInfo == null)
			return;
		
		// Participant
		if (mTrackerInfo.getParticipant() != null) {
			// Reached once a Record has begun. From then on, every end tag is matched against
			// these field names, and the Info branch below no longer runs.
			if (localName.equalsIgnoreCase("EntryID")) {
				mTrackerInfo.setEntryId(getElementIntValue());
				mTrackerInfo.getParticipant().setEntryId(getElementIntValue());
			} else if (localName.equalsIgnoreCase("FirstName")) {
				mTrackerInfo.getParticipant().setFirstName(mElementValue.toString());
			} else if (localName.equalsIgnoreCase("LastName")) {
				mTrackerInfo.getParticipant().setLastName(mElementValue.toString());
			} else if (localName.equalsIgnoreCase("Bib")) {
				mTrackerInfo.getParticipant().setRaceNo(mElementValue.toString());
			} else if (localName.equalsIgnoreCase("Club")) {
				mTrackerInfo.getParticipant().setClub(mElementValue.toString());
			} else if (localName.equalsIgnoreCase("NationCode")) {
				mTrackerInfo.getParticipant().setNationCode(mElementValue.toString());
			} else if (localName.equalsIgnoreCase("Distance")) {
				mTrackerInfo.getParticipant().setDistanceTitle(mElementValue.toString());
			} else if (localName.equalsIgnoreCase("Category")) {
				mTrackerInfo.getParticipant().setCategoryTitle(mElementValue.toString());
			} else if (localName.equalsIgnoreCase("StartGroup")) {
				mTrackerInfo.getParticipant().setStartGroupTitle(mElementValue.toString());
			} else if (localName.equalsIgnoreCase("TrackerId")) {
				mTrackerInfo.setTrackerId(mElementValue.toString());
			} else if (localName.equalsIgnoreCase("UpdateInterval")) { // Seconds to update DB
				mTrackerInfo.setUpdateInterval(getElementTimeValue());
			} else if (localName.equalsIgnoreCase("DataInterval")) {  // Interval in seconds between each data point
				mTrackerInfo.setDataInterval(getElementTimeValue());
			} else if (localName.equalsIgnoreCase("StartTime")) {
				mTrackerInfo.setTrackerStartTime(getElementTimeValue());
			} else if (localName.equalsIgnoreCase("StartDate")) {
				mTrackerInfo.setEventStartDate(getElementDateValue());
			} else if (localName.equalsIgnoreCase("EndDate")) {
				mTrackerInfo.setEventEndDate(getElementDateValue());
			} else if (localName.equalsIgnoreCase("TimeZoneInternet")) {
				int eventTimeZoneOffset = getElementIntValue();
				if (eventTimeZoneOffset != mEventTimeZoneOffset) {
					// Dates already parsed were read in the old zone, so they shift by old minus
					// new minutes. For example, going from old 60 to new 120 moves them 60 minutes
					// earlier, which is the instant that wall time has at GMT+02:00. Dates parsed
					// after this use the new zone.
					mTrackerInfo.setEventTimeZone(getElementIntValue());
					
					if (mTrackerInfo.getEventStartDate() != null)
						mTrackerInfo.getEventStartDate().setTime(mTrackerInfo.getEventStartDate().getTime() + (mEventTimeZoneOffset * DateUtils.ONE_MIN) - (eventTimeZoneOffset * DateUtils.ONE_MIN)); 
					if (mTrackerInfo.getEventEndDate() != null)
						mTrackerInfo.getEventEndDate().setTime(mTrackerInfo.getEventEndDate().getTime() + (mEventTimeZoneOffset * DateUtils.ONE_MIN) - (eventTimeZoneOffset * DateUtils.ONE_MIN));
					
					mEventTimeZoneOffset = eventTimeZoneOffset;
				}
				
			}  else if(localName.equalsIgnoreCase("Record")) {
				// Combines the start date with the start-time seconds in the event zone, so
				// StartDate and StartTime must end before Record does.
				if (mTrackerInfo.getEventStartDate() != null) {
					Calendar trackerStartDate = DateUtils.getCalendarFromDateAndTime(mTrackerInfo.getEventStartDate(), mTrackerInfo.getTrackerStartTime(), mTrackerInfo.getEventTimeZone());
					mTrackerInfo.setTrackerStartDate(trackerStartDate);
				}
			}
		} 
		// Event info
		else {
			// Before any Record, only the Event title inside an Info block is read.
			if (mIsInfo)  {
				if(localName.equalsIgnoreCase("Event")) {
					mTrackerInfo.setEventTitle(mElementValue.toString());
				} else if(localName.equalsIgnoreCase("Info")) {
					mIsInfo = false;
				}
			}
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		if(mElementOn) {
			String temp = new String(ch, start, length);
			// Turns the two-character sequence backslash-n into a real newline. The text is
			// appended because SAX may split one text node across several calls.
			temp = temp.replace("\\n", "\n"); // Newline
			mElementValue.append(temp);
		}
	}
	
}
