/*
 * Builds an EventInfo tree from a SAX stream of event XML. startElement opens a builder object in
 * a member field when a container element such as Record, Distance, Category, Segment, MapInfo,
 * RaceRecord or Configurations begins. endElement fills the open builders from the value of the
 * element that just closed, and attaches a finished child to its parent when the container closes.
 * The set of non-null fields is the parser's position in the tree, so names that repeat, such as
 * Title, Id, GPS or Distance, are routed by which builders are open. After parsing, getEventData
 * returns the root.
 */
package dk.jaldedex.common.data;

import com.google.android.gms.maps.model.LatLng;

import dk.jaldedex.lib.R;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * All parse state lives in instance fields, so one instance follows one document, and the
 * callbacks must arrive in SAX order. Children are expected to close before their parents, and a
 * Data element must open before any Record, because the Record branch reads settings from
 * mEventInfo.
 */
public class EventInfoXMLHandler extends BaseXMLHandler {

    /**
     * Root result; replaced by each Data element opened outside a Record, and null until the first
     * one.
     */
    private EventInfo mEventInfo = null;
    /**
     * Record being built; non-null from a Record's start tag to its end tag, and it gates all
     * per-event handling in endElement.
     */
    private EventData mEvent = null;
    /**
     * Distance being built; Category, NCCategory and Time open only while it is set, and Segment
     * needs it as well.
     */
    private EventDistance mEventDistance = null;
    private EventCategory mEventCategory = null;
    /**
     * Separate builder for non-competitive categories, so a Category and an NCCategory are filled
     * independently and added to different lists of the distance.
     */
    private EventCategory mEventNCCategory = null;
    private EventSegment mEventSegment = null;
    /**
     * Split opened by a Time element; while it is open, a nested Segment element is the split's
     * segment id and does not start a new EventSegment.
     */
    private EventSplit mEventSplit = null;
    private EventConfig mEventConfig = null;
    private EventConfigField mEventField = null;
    /**
     * GPS object being built inside a segment; while it is set, a Distance element belongs to the
     * object and does not start a new EventDistance.
     */
    private MapObject mMapObject = null;
    private MapData mMapData = null;
    private MapSection mMapSection = null;
    private MapOverlay mMapOverlay = null;
    private MarkerConfig mMapMarker = null;
    private RaceRecord mRaceRecord = null;
    /**
     * Name of the open layout group as written in the XML (LeaderBoard, Search or Favourites, in
     * any letter case); null outside a group, which stops a Field from opening.
     */
    private String mLayoutGroup = null;

    /**
     * Returns the EventInfo of the last Data element opened outside a Record, or null if there was
     * none; Records beyond the cap in endElement are not in it.
     */
    public EventInfo getEventData() {
        return mEventInfo;
    }
    
    /**
     * Only opens builder objects; element values are read in endElement, because an element's text
     * arrives between its start and end events. Most containers open only under their required
     * parent, and one whose parent is missing stays unopened.
     */
    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) throws SAXException {
        // The base handler sees each start tag before any builder here is opened.
        super.startElement(uri,localName,qName,attributes);

        if( localName.equalsIgnoreCase("Data") && mEvent == null) {
            // A second Data element starts a new EventInfo, and the one built so far is dropped.
            // Inside a Record, "data" is a Field's template and not the root.
            mEventInfo = new EventInfo();
        } else if( localName.equalsIgnoreCase("Record")) {
            // each Record tag holds one event
            mEvent = new EventData(mEventInfo.getEventSettings());

        } else if( localName.equalsIgnoreCase("MapInfo")) {
            // MapInfo counts only inside a Record; elsewhere mMapData stays null, so MapSection,
            // MapMarker and MapOverlay below stay unopened too.
            if( mEvent != null ) {
                mMapData = new MapData();
            }
        } else if( localName.equalsIgnoreCase("MapSection")) {
            if( mMapData != null ) {
                mMapSection = new MapSection();
            }
        } else if( localName.equalsIgnoreCase("MapMarker")) {
            if( mMapData != null ) {
                mMapMarker = new MarkerConfig();
            }
        } else if( localName.equalsIgnoreCase("MapOverlay")) {
            if( mMapData != null ) {
                mMapOverlay = new MapOverlay();
            }
        } else if( localName.equalsIgnoreCase("RaceRecord")) {
            // A race record also needs an open Record to attach to.
            if( mEvent != null ) {
                mRaceRecord = new RaceRecord();
            }

        } else if( localName.equalsIgnoreCase("Distance")) {
            // The mMapObject check keeps a Distance element inside a GPSObject from replacing the
            // open distance; endElement reads that Distance as the object's own distance.
            if( (mEvent != null) && (mMapObject == null) ) {
                mEventDistance = new EventDistance(mEvent);
            }
        } else if( localName.equalsIgnoreCase("Category")) {
            // Category, NCCategory and Time open only under a Distance.
            if(mEventDistance != null ) {
                mEventCategory = new EventCategory();
            }
        } else if( localName.equalsIgnoreCase("NCCategory")) {
            if(mEventDistance != null ) {
                mEventNCCategory = new EventCategory();
            }
        } else if( localName.equalsIgnoreCase("Time")) {
            if(mEventDistance != null ) {
                mEventSplit = new EventSplit();
            }
        } else if( localName.equalsIgnoreCase("Segment")) {
            // Inside a Time element, Segment holds the split's segment id, so no EventSegment is
            // opened while a split is open.
            if( (mEventDistance != null) && (mEventSplit == null) ) {
                mEventSegment = new EventSegment(mEventDistance);
            }
        } else if( localName.equalsIgnoreCase("GPSObject")) {
            // A GPSObject needs an open segment to be added to.
            if(mEventSegment != null) {
                mMapObject = new MapObject();
            }

        } else if( localName.equalsIgnoreCase("Configurations")) {
            // Configurations opens without checking for a Record, but endElement reads its values
            // only while a Record is open. Resetting mLayoutGroup drops any group left open by an
            // earlier block.
            mEventConfig = new EventConfig();
            mLayoutGroup = null;

        } else if( (localName.equalsIgnoreCase("LeaderBoard")) && (mEventConfig != null) ) {
            // Stores the element's own name so that endElement can recognise the group's closing
            // tag by comparing names.
            mLayoutGroup = localName;
        } else if( (localName.equalsIgnoreCase("Search")) && (mEventConfig != null) ) {
            mLayoutGroup = localName;
        } else if( (localName.equalsIgnoreCase("Favourites")) && (mEventConfig != null) ) {
            mLayoutGroup = localName;
        } else if( localName.equalsIgnoreCase("Field") && (mEventConfig != null) && (mLayoutGroup != null)  ) {
            // A Field opens only inside one of the three layout groups of an open Configurations
            // block.
            mEventField = new EventConfigField();
        }

    }


    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // The base handler sees each end tag first; the value getters used below are read from it.
        super.endElement(uri,localName,qName);

        // Open builders are tested in a fixed order: the distance (with its category, segment and
        // split), then map data, race record and configuration, and last the plain event fields.
        // The first open builder takes the closing element, so a Title that closes inside a
        // Segment sets the segment title and never the event title.
        if( mEvent != null ) {
            // we are in an event element
            if( mEventDistance != null ) {
                // we are in a distance element
                if(mEventCategory != null ) {

                    // we are in a category element
                    if( localName.equalsIgnoreCase("Id")) {
                        mEventCategory.setCategoryId(getElementStringValue());
                    } else if( localName.equalsIgnoreCase("WebTitle")) {
                        mEventCategory.setTitle( getElementStringValue());
                    } else if( localName.equalsIgnoreCase("PrintTitle")) {
                        // PrintTitle is only a fallback and fills the title only while it is
                        // empty, so a non-empty WebTitle wins whichever comes first; a WebTitle
                        // that comes later overwrites it.
                        if( mEventCategory.getTitle().length() == 0 ) {
                            mEventCategory.setTitle( getElementStringValue());
                        }

                    } else if( localName.equalsIgnoreCase("Sex")) {
                        mEventCategory.setGender(getElementStringValue());
                    } else if( localName.equalsIgnoreCase("MinAge")) {
                        mEventCategory.setMinAge(getElementStringValue());
                    } else if( localName.equalsIgnoreCase("MaxAge")) {
                        mEventCategory.setMaxAge( getElementStringValue());
                    } else if( localName.equalsIgnoreCase("Category")) {
                        // add category to distance
                        mEventDistance.addCategory(mEventCategory);
                        // Clearing the builder marks the category as closed, so later Id or Sex
                        // elements no longer reach it.
                        mEventCategory = null;
                    }

                }
                // This chain is separate from the Category check above, so a closing tag can reach
                // both; when a Category ends, this chain runs too, but the name Category matches
                // nothing in it.
                if(mEventNCCategory != null ) {

                    // we are in a non-competitive category element
                    if( localName.equalsIgnoreCase("Id")) {
                        mEventNCCategory.setCategoryId(getElementStringValue());
                    } else if( localName.equalsIgnoreCase("WebTitle")) {
                        mEventNCCategory.setTitle( getElementStringValue());
                    } else if( localName.equalsIgnoreCase("PrintTitle")) {
                        // Same fallback rule as for competitive categories.
                        if( mEventNCCategory.getTitle().length() == 0 ) {
                            mEventNCCategory.setTitle( getElementStringValue());
                        }

                    } else if( localName.equalsIgnoreCase("NCCategory")) {
                        // add non-competitive category to distance
                        mEventDistance.addNCCategory(mEventNCCategory);
                        mEventNCCategory = null;
                    }

                } else if(mEventSegment != null ) {

                    // Inside a segment, an open GPS object takes the closing elements first, so
                    // its Title, Distance and GPS never reach the segment.
                    if(mMapObject != null ) {

                        // we are in a gps object element
                        if( localName.equalsIgnoreCase("Title")) {
                            mMapObject.setTitle(getElementStringValue());
                        } else if( localName.equalsIgnoreCase("Distance")) {
                            mMapObject.setDistance(getElementStringValue());
                        } else if( localName.equalsIgnoreCase("Type")) {
                            mMapObject.setObjectType(getElementStringValue());
                        } else if( localName.equalsIgnoreCase("GPS")) {
                            mMapObject.setLatLng(getElementStringValue());
                        } else if( localName.equalsIgnoreCase("GPSObject")) {
                            // add gps object to segment
                            mEventSegment.addMapObject(mMapObject);
                            // Once the object is cleared, the segment's own values are read again.
                            mMapObject = null;
                        }

                    } else {

                        // we are in a segment element
                        if( localName.equalsIgnoreCase("Id")) {
                            mEventSegment.setSegmentId(getElementStringValue());
                        } else if( localName.equalsIgnoreCase("Title")) {
                            mEventSegment.setTitle(getElementStringValue());
                        } else if( localName.equalsIgnoreCase("StartPoint")) {
                            mEventSegment.setStartPoint(getElementStringValue());
                        } else if( localName.equalsIgnoreCase("EndPoint")) {
                            mEventSegment.setEndPoint(getElementStringValue());
                        } else if( localName.equalsIgnoreCase("MobileAlias")) {
                            mEventSegment.setAlias(getElementStringValue());
                        } else if( localName.equalsIgnoreCase("AvgType")) {
                            mEventSegment.setAvgType(getElementStringValue());

                        } else if(localName.equalsIgnoreCase("GPSTrack") ) {
                            // The whole GPSTrack text is read as one list of points; see
                            // createGpsTrack.
                            mEventSegment.setTrackPoints( createGpsTrack());

                        } else if( localName.equalsIgnoreCase("Segment")) {
                            // add segment to distance
                            mEventDistance.addSegment(mEventSegment);
                            // Clearing the segment lets the distance-level names below apply
                            // again.
                            mEventSegment = null;
                        }
                    }

                } else if(mEventSplit != null ) {

                    // we are in a split element
                    if( localName.equalsIgnoreCase("Id")) {
                        mEventSplit.setSplitId(getElementStringValue());
                    } else if( localName.equalsIgnoreCase("Segment")) {
                        // In a split, Segment is a plain value, matching the rule in startElement
                        // that keeps it from opening a segment.
                        mEventSplit.setSegmentId(getElementStringValue());
                    } else if( localName.equalsIgnoreCase("Title")) {
                        mEventSplit.setTitle(getElementStringValue());
                    } else if( localName.equalsIgnoreCase("Length")) {
                        mEventSplit.setSplitLength(getElementStringValue());
                    } else if( localName.equalsIgnoreCase("Time")) {
                        // add split to distance
                        mEventDistance.addSplit(mEventSplit);
                        mEventSplit = null;
                    }

                } else if( localName.equalsIgnoreCase("DistanceID")) {
                    mEventDistance.setDistanceId(getElementStringValue());
                } else if( localName.equalsIgnoreCase("DistanceStartDate")) {
                    // Dates are converted with the event's time zone as parsed so far, so
                    // TimeZoneInternet has to come earlier in the Record than any date element for
                    // it to take effect.
                    mEventDistance.setDistanceStartDate(getElementDateValue(mEvent.getTimeZone()));
                } else if( localName.equalsIgnoreCase("DistanceEndDate")) {
                    mEventDistance.setDistanceEndDate(getElementDateValue(mEvent.getTimeZone()));
                } else if( localName.equalsIgnoreCase("DistanceTitle")) {
                    mEventDistance.setTitle( getElementStringValue());
                } else if( localName.equalsIgnoreCase("DistanceLength")) {
                    mEventDistance.setDistanceMeters( getElementStringValue());
                } else if( localName.equalsIgnoreCase("Distance")) {
                    // add distance to event
                    mEvent.addDistance(mEventDistance);
                    // After this, elements inside the Record are read as event fields again.
                    mEventDistance = null;
                }

            } else if( mMapData != null ) {

                // we are in a mapdata element
                if( localName.equalsIgnoreCase("FilePrefix")) {
                    // These four map-level names are tested before the open section, marker or
                    // overlay, so an element with one of these names inside those children still
                    // sets the map data.
                    mMapData.setFilePrefix(getElementStringValue());
                } else if( localName.equalsIgnoreCase("MapId")) {
                    mMapData.setMapId( getElementStringValue());
                } else if( localName.equalsIgnoreCase("MapImageRef")) {
                    mMapData.setMapImage( getElementStringValue());
                } else if( localName.equalsIgnoreCase("EnableMultiSelect")) {
                    mMapData.setEnableMultiSelect(getElementBooleanValue());
                } else if(mMapSection != null ) {

                    // we are in a map section element
                    if( localName.equalsIgnoreCase("StartDistance")) {
                        mMapSection.setStartDistance(getElementStringValue());
                    } else if( localName.equalsIgnoreCase("EndDistance")) {
                        mMapSection.setEndDistance(getElementStringValue());
                    } else if( localName.equalsIgnoreCase("SectionMap")) {
                        mMapSection.setSectionMap( getElementStringValue());
                    } else if( localName.equalsIgnoreCase("SectionTitle")) {
                        mMapSection.setSectionTitle( getElementStringValue());
                    } else if( localName.equalsIgnoreCase("SectionTitleDa")) {
                        // The Danish text replaces the default only when the app's language
                        // resource is "da"; since the last setter wins, it takes effect only if it
                        // follows SectionTitle in the XML.
                        if( App.getStringRessource(R.string.app_language).equalsIgnoreCase("da")) {
                            mMapSection.setSectionTitle( getElementStringValue());
                        }
                    } else if( localName.equalsIgnoreCase("MapSection")) {
                        // add mapsection to map data
                        mMapData.addMapSection(mMapSection);
                        mMapSection = null;
                    }

                } else if( mMapMarker != null ) {

                    // we are in a map marker element
                    if( localName.equalsIgnoreCase("MarkerID")) {
                        // The marker id is read as an integer, unlike most values here, which are
                        // passed on as strings.
                        mMapMarker.setMarkerId( getElementIntValue() );

                    } else if( localName.equalsIgnoreCase("MarkerName")) {
                        mMapMarker.setMarkerName(getElementStringValue());

                    } else if( localName.equalsIgnoreCase("MarkerTitle")) {
                        mMapMarker.setTitle( getElementStringValue());
                    } else if( localName.equalsIgnoreCase("MarkerTitleDa")) {
                        // Same language rule as for section titles: it must follow MarkerTitle to
                        // win.
                        if( App.getStringRessource(R.string.app_language).equalsIgnoreCase("da")) {
                            mMapMarker.setTitle( getElementStringValue());
                        }
                    } else if( localName.equalsIgnoreCase("MapMarker")) {
                        // add marker to map data
                        mMapData.addMarkerConfig(mMapMarker);
                        mMapMarker = null;
                    }
                } else if( mMapOverlay != null ) {

                    // we are in a map overlay element
                    if( localName.equalsIgnoreCase("OverlayFile")) {
                        mMapOverlay.setOverlayFile(getElementStringValue());
                    } else if( localName.equalsIgnoreCase("OverlayFileDa")) {
                        if( App.getStringRessource(R.string.app_language).equalsIgnoreCase("da")) {
                            mMapOverlay.setOverlayFile(getElementStringValue());
                        }
                    } else if( localName.equalsIgnoreCase("TopLeft")) {
                        // The corners are read as LatLng values by the base handler's getter.
                        mMapOverlay.setTopLeft(getElementLatLngValue());
                    } else if( localName.equalsIgnoreCase("BottomRight")) {
                        mMapOverlay.setBottomRight(getElementLatLngValue());
                    } else if( localName.equalsIgnoreCase("MapOverlay")) {
                        // set overlay on map data
                        mMapData.setMapOverlay(mMapOverlay);
                        mMapOverlay = null;
                    }

                } else if( localName.equalsIgnoreCase("MapInfo")) {
                    // add mapinfo to event
                    mEvent.setMapData(mMapData);
                    // Clearing the map data returns later elements of the Record to the
                    // event-level branches.
                    mMapData = null;
                }

            } else if(mRaceRecord != null ) {

                // The title check is an if separate from the chain below, so each closing element
                // is tested against both; no name appears in both, so at most one setter runs.
                if(localName.equalsIgnoreCase("RRTitle")) {
                    mRaceRecord.setTitle(getElementStringValue());
                } else if(localName.equalsIgnoreCase("RRTitleDa"))
                {
                    if( App.getStringRessource(R.string.app_language).equalsIgnoreCase("da")) {
                        mRaceRecord.setTitle(getElementStringValue());
                    }
                }
                if(localName.equalsIgnoreCase("RRLongTitle")) {
                    mRaceRecord.setLongTitle( getElementStringValue());
                } else if(localName.equalsIgnoreCase("RRLongTitleDa"))
                {
                    if( App.getStringRessource(R.string.app_language).equalsIgnoreCase("da")) {
                        mRaceRecord.setLongTitle( getElementStringValue());
                    }
                } else if(localName.equalsIgnoreCase("RRGender")) {
                    mRaceRecord.setGender(getElementStringValue());
                } else if(localName.equalsIgnoreCase("RRNation")) {
                    mRaceRecord.setNation(getElementStringValue());
                } else if(localName.equalsIgnoreCase("RRNationCode")) {
                    mRaceRecord.setNationCode( getElementStringValue());
                } else if(localName.equalsIgnoreCase("RRTime")) {
                    // RRTime is kept twice: the raw text as the time name, and the value parsed by
                    // getElementTimeValue as the race time.
                    mRaceRecord.setRaceTimeName( getElementStringValue());
                    mRaceRecord.setRaceTime( getElementTimeValue());
                } else if(localName.equalsIgnoreCase("RRMAxDelay")) {
                    mRaceRecord.setMaxDelay(getElementStringValue());
                } else if(localName.equalsIgnoreCase("RRMaxDelayFG")) {
                    mRaceRecord.setMaxDelayFG(getElementStringValue());

                } else if(localName.equalsIgnoreCase("RaceRecord")) {
                    // The record joins the event's list; clearing it lets the following elements
                    // reach the other branches.
                    mEvent.addRaceRecord(mRaceRecord);
                    mRaceRecord = null;
                }

            } else if(mEventConfig != null ) {

                // While a Configurations block is open, every closing element is handled only
                // here, so event-level names such as Title inside it never reach the event.
                if(localName.equalsIgnoreCase("Configurations")) {
                    mEvent.setConfig(mEventConfig);
                    mEventConfig = null;
                } else if(localName.equalsIgnoreCase(mLayoutGroup)) {
                    // A group's closing tag clears mLayoutGroup, and this test comes before the
                    // Field handling. String.equalsIgnoreCase returns false for a null argument,
                    // so with no group open the test simply fails.
                    mLayoutGroup = null;
                } else if(mEventField != null ) {
                    // Field values: id and width are integers; data and align stay strings.
                    if(localName.equalsIgnoreCase("id")) {
                        mEventField.setFieldId(getElementIntValue());
                    } else if(localName.equalsIgnoreCase("data")) {
                        mEventField.setData(getElementStringValue());
                    } else if(localName.equalsIgnoreCase("align")) {
                        mEventField.setTextAlign(getElementStringValue());
                    } else if(localName.equalsIgnoreCase("width")) {
                        // A width of "auto" in any letter case is stored as 0; any other text is
                        // read as an integer.
                        if( getElementStringValue().equalsIgnoreCase("auto")) {
                            mEventField.setWidth(0);
                        } else {
                            mEventField.setWidth(getElementIntValue());
                        }
                    } else if(localName.equalsIgnoreCase("Field")) {
                        // Group names are compared ignoring case, so "Leaderboard" here matches
                        // the LeaderBoard name stored when the group opened.
                        if( mLayoutGroup.equalsIgnoreCase("Leaderboard")) {
                            mEventConfig.getLeaderBoardLayout().add(mEventField);
                        } else if( mLayoutGroup.equalsIgnoreCase("Search")) {
                            mEventConfig.getSearchLayout().add(mEventField);
                        } else  if( mLayoutGroup.equalsIgnoreCase("Favourites")) {
                            mEventConfig.getFavoritesLayout().add(mEventField);
                        }
                        // Clearing the field means the next Field starts from a fresh object.
                        mEventField = null;
                    }
                } else if(localName.equalsIgnoreCase("ShareMessage")) {
                    // Share settings are taken only when no Field is open.
                    mEventConfig.setShareMessage(getElementStringValue());
                } else if(localName.equalsIgnoreCase("ShareLogo")) {
                    mEventConfig.setShareLogoUrl(getElementStringValue());
                }

            } else if( localName.equalsIgnoreCase("GenderID")) {
                // Each GenderID adds one gender to the event and does not replace earlier ones.
                mEvent.addGender(getElementStringValue());

            } else if( localName.equalsIgnoreCase("EventId")) {
                mEvent.setEventId( getElementStringValue());
            } else if( localName.equalsIgnoreCase("Title")) {
                mEvent.setTitle( getElementStringValue());
            } else if( localName.equalsIgnoreCase("TitleDa")) {
                if( App.getStringRessource(R.string.app_language).equalsIgnoreCase("da")) {
                    mEvent.setTitle(getElementStringValue());
                }
            } else if( localName.equalsIgnoreCase("ShortTitle")) {
                mEvent.setShortTitle(getElementStringValue());
            } else if( localName.equalsIgnoreCase("Location")) {
                mEvent.setLocation(getElementStringValue());
            } else if( localName.equalsIgnoreCase("GPS")) {
                mEvent.setCoordinate( getElementStringValue());
            } else if( localName.equalsIgnoreCase("Nation")) {
                mEvent.setNation(getElementStringValue());
            } else if( localName.equalsIgnoreCase("NationName")) {
                mEvent.setNationName( getElementStringValue());
            } else if( localName.equalsIgnoreCase("NationCode")) {
                mEvent.setCountryCode(getElementStringValue());
            } else if( localName.equalsIgnoreCase("TimeZoneInternet")) {
                // The time zone is read as an integer and used by the date elements that follow
                // it.
                mEvent.setTimeZone( getElementIntValue());
            } else if( localName.equalsIgnoreCase("Date")) {
                mEvent.setDate( getElementDateValue(mEvent.getTimeZone()));
            } else if( localName.equalsIgnoreCase("EndDate")) {
                mEvent.setEndDate( getElementDateValue(mEvent.getTimeZone()));

            } else if( localName.equalsIgnoreCase("Sport")) {
                mEvent.setSport(getElementStringValue());
            } else if( localName.equalsIgnoreCase("Status")) {
                mEvent.setStatus( getElementStringValue());
            } else if( localName.equalsIgnoreCase("TrackerID")) {
                mEvent.setTrackerEventCode(getElementStringValue());
            } else if( localName.equalsIgnoreCase("UseAppTracker")) {
                mEvent.setUseMapTracker(getElementStringValue());
            } else if( localName.equalsIgnoreCase("AppCertificate")) {
                mEvent.setEnableCerticicate(getElementBooleanValue());

            } else if( localName.equalsIgnoreCase("EventText")) {
                mEvent.setAppMessage(getElementStringValue());
            } else if( localName.equalsIgnoreCase("EventAndroidUrl")) {
                mEvent.setAppUrl( getElementStringValue());

            } else if( localName.equalsIgnoreCase("EventEntryUrl")) {
                mEvent.setEventUrl(getElementStringValue());

            } else if( localName.equalsIgnoreCase("EventWebUrl")) {
                // EventWebUrl is a fallback app URL used only if EventAndroidUrl has not already
                // set a non-empty one; an EventAndroidUrl that comes later still overwrites it.
                if(mEvent.getAppUrl().length() == 0) {
                    mEvent.setAppUrl(getElementStringValue());
                }

            } else if( localName.equalsIgnoreCase("EventSplashUrl")) {
                mEvent.setSplashUrl( getElementStringValue());
            } else if( localName.equalsIgnoreCase("EventSplashTime")) {
                mEvent.setSplashTime(getElementIntValue());

            } else if( localName.equalsIgnoreCase("Description")) {
                mEvent.setDescription(getElementStringValue());
            } else if( localName.equalsIgnoreCase("DescriptionEN")) {
                mEvent.setDescriptionEN(getElementStringValue());
            } else if( localName.equalsIgnoreCase("Record")) {
                // add event to event info
                if( mEventInfo.getEvents().size() < 450 ) {
                    // At most 450 events are kept. A Record that closes when 450 are already
                    // stored is parsed in full and then dropped; for example, the 451st Record
                    // finds a size of 450 and is discarded.
                    mEventInfo.addEvent(mEvent);
                }
                // Cleared whether or not the event was kept, so the elements after the Record go
                // to the EventInfo settings branch below.
                mEvent = null;
            } else if( localName.equalsIgnoreCase("SearchRecords")) {
                // These three search settings are written to the EventInfo's settings and not to
                // the event, so a later Record's value overrides an earlier Record's.
                mEventInfo.getEventSettings().setMaxSearchResultsCount(getElementStringValue());
            } else if( localName.equalsIgnoreCase("SearchLive")) {
                mEventInfo.getEventSettings().setEnableAutoSearch(getElementStringValue());
            } else if( localName.equalsIgnoreCase("SearchMinChars")) {
                mEventInfo.getEventSettings().setMinAutoSearchChars(getElementStringValue());

            }

        } else if( mEventInfo != null ) {

            // Outside any Record but after a Data element, closing elements set EventInfo-wide
            // settings; before the first Data element, nothing is stored.
            if( localName.equalsIgnoreCase("AndroidVersion")) {
                mEventInfo.getEventSettings().setAppVersion(getElementStringValue());

            } else if( localName.equalsIgnoreCase("CacheKey")) {
                mEventInfo.getEventSettings().setCacheKey(getElementStringValue());

            } else if( localName.equalsIgnoreCase("MainEventId")) {
                mEventInfo.getEventSettings().setMainEventId(getElementStringValue());

            } else if( localName.equalsIgnoreCase("RefreshInterval")) {
                mEventInfo.getEventSettings().setRefreshInterval(getElementStringValue());
            } else if( localName.equalsIgnoreCase("ReloadInterval")) {
                mEventInfo.getEventSettings().setReloadInterval(getElementStringValue());
            } else if( localName.equalsIgnoreCase("FastReloadInterval")) {
                mEventInfo.getEventSettings().setFastReloadInterval(getElementStringValue());
            } else if( localName.equalsIgnoreCase("MapRefreshInterval")) {
                mEventInfo.getEventSettings().setMapRefreshInterval(getElementStringValue());
            } else if( localName.equalsIgnoreCase("MapReloadInterval")) {
                mEventInfo.getEventSettings().setMapReloadInterval(getElementStringValue());
            } else if( localName.equalsIgnoreCase("MapFastReloadInterval")) {
                mEventInfo.getEventSettings().setMapFastReloadInterval(getElementStringValue());

            } else if( localName.equalsIgnoreCase("TopResults")) {
                mEventInfo.getEventSettings().setTopResultsCount(getElementStringValue());
            } else if( localName.equalsIgnoreCase("MaxTopResults")) {
                mEventInfo.getEventSettings().setMaxTopResultsCount(getElementStringValue());
            } else if( localName.equalsIgnoreCase("MaxLiveResults")) {
                mEventInfo.getEventSettings().setMaxLiveResultsCount(getElementStringValue());
            } else if( localName.equalsIgnoreCase("MaxSearchResults")) {
                // MaxSearchResults here and SearchRecords inside a Record write the same setting,
                // as do MinAutoSearchChars and SearchMinChars, and EnableAutoSearch and
                // SearchLive; whichever closes last wins.
                mEventInfo.getEventSettings().setMaxSearchResultsCount(getElementStringValue());

            } else if( localName.equalsIgnoreCase("MinTrackingDelay")) {
                mEventInfo.getEventSettings().setMinTrackingDelay(getElementStringValue());
            } else if( localName.equalsIgnoreCase("MaxTrackingDelay")) {
                mEventInfo.getEventSettings().setMaxTrackingDelay(getElementStringValue());
            } else if( localName.equalsIgnoreCase("ValidateResults")) {
                mEventInfo.getEventSettings().setValidateResults(getElementStringValue());
            } else if( localName.equalsIgnoreCase("UpdateTracking")) {
                mEventInfo.getEventSettings().setUpdateTracking(getElementStringValue());
            } else if( localName.equalsIgnoreCase("UpdateRaceTime")) {
                mEventInfo.getEventSettings().setUpdateRaceTime(getElementStringValue());
            } else if( localName.equalsIgnoreCase("EnablePreResults")) {
                mEventInfo.getEventSettings().setEnablePreResults(getElementStringValue());
            } else if( localName.equalsIgnoreCase("EnableProfileId")) {
                mEventInfo.getEventSettings().setEnableProfileId(getElementStringValue());

            } else if( localName.equalsIgnoreCase("EnableWCSearch")) {
                mEventInfo.getEventSettings().setEnableWCSearch(getElementStringValue());
            } else if( localName.equalsIgnoreCase("EnableLiveWCSearch")) {
                mEventInfo.getEventSettings().setEnableLiveWCSearch(getElementStringValue());
            } else if( localName.equalsIgnoreCase("EnableAutoSearch")) {
                mEventInfo.getEventSettings().setEnableAutoSearch(getElementStringValue());
            } else if( localName.equalsIgnoreCase("EnableLiveAutoSearch")) {
                mEventInfo.getEventSettings().setEnableLiveAutoSearch(getElementStringValue());
            } else if( localName.equalsIgnoreCase("MinAutoSearchChars")) {
                mEventInfo.getEventSettings().setMinAutoSearchChars(getElementStringValue());
            }
        }
    }

    /**
     * Turns the current element's text into points: the text is split on runs of whitespace and
     * each token on commas, with the first two parts becoming latitude and longitude. For example,
     * "55.6,12.5 55.7,12.6" gives the two points (55.6, 12.5) and (55.7, 12.6). A part that is not
     * a number throws NumberFormatException out of the parse.
     */
    List<LatLng> createGpsTrack() {
        List<LatLng> list = new ArrayList<LatLng>();

        // split gps points
        String[] points = getElementStringValue().split( "\\s+" );
        for(int i = 0; i < points.length; i++ ) {
            String[] gps = points[i].split(",");
            // Tokens with fewer than two parts are skipped, and parts after the second are
            // ignored. Leading whitespace gives an empty first token, which splits into one part
            // and is skipped here.
            if(gps.length >= 2) {
                list.add( new LatLng( Double.parseDouble(gps[0]), Double.parseDouble(gps[1]) ));
            }
        }

        // The list is empty when no token has two parts.
        return list;
    }
}
