/*
 * Builds a BeaconInfo from a SAX stream of beacon data. A Data element starts the result, each
 * Region element fills one BeaconRegion, and each Record element fills one Beacon; child values
 * are read on their end tags through the base handler's element-value getters. Fields go to
 * whichever of mRegion and mBeacon is open, with the region checked first, so a RegionID tag sets
 * the region's id while a region is open and the beacon's otherwise. When Data closes, each beacon
 * is linked to its region and the list is reordered by ascending priority. getBeaconData is read
 * once parsing ends.
 */
package dk.jaldedex.common.data;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class BeaconInfoXMLHandler extends BaseXMLHandler {

	/**
	 * The result. It stays null until a Data start tag arrives, and endElement ignores every tag
	 * before then, so input with no Data element leaves getBeaconData returning null.
	 */
	private BeaconInfo mBeaconInfo = null;
	/**
	 * The Record being filled. It is set on the Record start tag and cleared once added to
	 * mBeaconInfo on the Record end tag.
	 */
	private Beacon mBeacon = null;
	/**
	 * The Region being filled. Like mBeacon, it is open only between its start and end tags.
	 */
	private BeaconRegion mRegion = null;
	private static final boolean BEACON_TEST_MODE = false;
	
	public BeaconInfo getBeaconData() { return mBeaconInfo; }
	
	@Override
	public void startElement(String nsURI, String strippedName, String tagName,
			Attributes attributes) throws SAXException {
		super.startElement(nsURI, strippedName, tagName, attributes);
		
        if (strippedName.equalsIgnoreCase("Data")) {
        	mBeaconInfo = new BeaconInfo();
        }
        else if (strippedName.equalsIgnoreCase("Record")) {
        	mBeacon = new Beacon();
        }
        else if (strippedName.equalsIgnoreCase("Region")) {
        	mRegion = new BeaconRegion();
        }
	}
	@Override
	public void endElement(String nsURI, String strippedName, String tagName)
			throws SAXException {
		super.endElement(nsURI, strippedName, tagName);
		
		if (mBeaconInfo == null) return;
		
		// While a region is open this branch takes every end tag, including RegionID, so region
		// fields are never mistaken for beacon fields.
		if (mRegion != null) {
			if (strippedName.equalsIgnoreCase("RegionID")) {
				mRegion.setRegionId(getElementStringValue());
			}
			else if (strippedName.equalsIgnoreCase("RegionTitle")) {
				mRegion.setTitle(getElementStringValue());
			}
			else if (strippedName.equalsIgnoreCase("RegionCountryCode")) {
				mRegion.setCountryCode(getElementStringValue());
			}
			else if (strippedName.equalsIgnoreCase("RegionGPSCentre")) {
				mRegion.setCenter(getElementStringValue());
			}
			else if (strippedName.equalsIgnoreCase("RegionGPSRadius")) {
				mRegion.setRadius(getElementIntValue());
			}
			else if (strippedName.equalsIgnoreCase("RegionLastUpdated")) {
				// The region uses the no-argument date getter, while beacon dates below pass the
				// device's default time zone.
				Date cacheKey = getElementDateValue();
				mRegion.setCacheKey(cacheKey);
			}
			
			else if (strippedName.equalsIgnoreCase("Region")) {
				// The info's cache key becomes the largest region key seen. For example, regions
				// keyed 100 and then 250 leave 250, provided the info started lower.
				if (mRegion.getCacheKey() > mBeaconInfo.getCacheKey()) mBeaconInfo.setCacheKey(mRegion.getCacheKey());
				mBeaconInfo.addRegion(mRegion);
				mRegion = null;
			}
		}
		
		else if (mBeacon != null) {
			if (strippedName.equalsIgnoreCase("BeaconID")) {
				mBeacon.setBeaconId(getElementStringValue());
			}
			else if (strippedName.equalsIgnoreCase("BeaconUUID")) {
				mBeacon.setUuid(getElementStringValue());
			}
			else if (strippedName.equalsIgnoreCase("BeaconMajor")) {
				mBeacon.setMajorValue(getElementIntValue());
			}
			else if (strippedName.equalsIgnoreCase("BeaconMinor")) {
				mBeacon.setMinorValue(getElementIntValue());
			}
			else if (strippedName.equalsIgnoreCase("DateStart")) {
				mBeacon.setStartDate(getElementDateValue(TimeZone.getDefault(), false, false));
			}
			else if (strippedName.equalsIgnoreCase("DateEnd")) {
				mBeacon.setEndDate(getElementDateValue(TimeZone.getDefault(), false, false));
			}
			else if (strippedName.equalsIgnoreCase("RegionID")) {
				mBeacon.setRegionId(getElementStringValue());
			}
			else if (strippedName.equalsIgnoreCase("Priority")) {
				mBeacon.setPriority(getElementIntValue());
			}
			else if (strippedName.equalsIgnoreCase("Recurrence")) {
				// The element value is stored times 60, so 5 becomes 300.
				mBeacon.setRecurringInterval(getElementIntValue() * 60);
			}
			else if (strippedName.equalsIgnoreCase("TrackerTimer")) {
				// The element value is stored times 1000, so 3 becomes 3000.
				mBeacon.setRepeatInterval(getElementIntValue() * 1000);
			}
			else if (strippedName.equalsIgnoreCase("Title")) {
				mBeacon.setTitle(getElementStringValue());
			}
			else if (strippedName.equalsIgnoreCase("Teaser")) {
				mBeacon.setTeaser(getElementStringValue());
			}
		
			else if (strippedName.equalsIgnoreCase("Audio")) {
				// Any positive value turns audio on; 0 or a negative value turns it off.
				mBeacon.setAudio(getElementIntValue() > 0 ? true : false);
			}
			else if (strippedName.equalsIgnoreCase("ActionType")) {
				mBeacon.setActionType(getElementIntValue());
			}
			else if (strippedName.equalsIgnoreCase("ActionEventID")) {
				mBeacon.setActionEventId(getElementIntValue());
			}
			else if (strippedName.equalsIgnoreCase("ActionRedirectURL")) {
				mBeacon.setUrl(getElementStringValue());
			}
			else if (strippedName.equalsIgnoreCase("ActionTrackerURL")) {
				mBeacon.setTrackingUrl(getElementStringValue());
			} 
			else if (strippedName.equalsIgnoreCase("Record")) {
				// A beacon is kept only when its Record end tag arrives.
				mBeaconInfo.addBeacon(mBeacon);
				mBeacon = null;
			}
		}
		else if (strippedName.equalsIgnoreCase("Data")) {
			// Link each beacon to its region and order the list by priority
			List<Beacon> orderedBeaconList = new ArrayList<Beacon>();
			int priority = Integer.MIN_VALUE;
			for (Beacon beacon : mBeaconInfo.getBeacons()) {
				// Linking runs only after every region has been read, so a Region element may come
				// after the Records that refer to it.
				BeaconRegion region = mBeaconInfo.getRegionForRegionId(beacon.getRegionId());
				beacon.setGeoRegion(region);
				// Insertion sort into ascending priority, with priority holding the largest value
				// appended so far. Priorities 3, 1, 3, 2 give [3], then [1,3], then [1,3,3], then
				// [1,2,3,3].
				if (beacon.getPriority() >= priority) {
					orderedBeaconList.add(beacon);
					priority = beacon.getPriority();
				}
				else{
					// A lower priority goes before the first strictly higher one, so equal
					// priorities keep input order. A match always exists, because the beacon is
					// below the running maximum already in the list.
					for (int i=0; i<orderedBeaconList.size(); i++) {
						Beacon orderedBeacon = orderedBeaconList.get(i);
						if (beacon.getPriority() < orderedBeacon.getPriority()) {
							orderedBeaconList.add(i, beacon);
							break;
						}
					}
				}
			}
			mBeaconInfo.setBeacons(orderedBeaconList);
		}
	}

}
