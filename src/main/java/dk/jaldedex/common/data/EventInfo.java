/*
 * Holds the full list of events with one shared EventSettings and answers queries over it: lookup
 * by id, code or index, a split into past and future events, the event closest to now, events near
 * a location, latest and per-nation lists, and web service URLs built from the settings. Every
 * EventData added through addEvent or restored from a parcel is given this same settings object.
 * The future and completed lists are cached together and rebuilt only when one is null or a caller
 * passes force, so addEvent and setEvents leave a stale cache until a forced call. Only settings
 * and events are parceled.
 */
package dk.jaldedex.common.data;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import dk.jaldedex.common.helpers.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Event Infomation data class
 * <p/>
 * Includes all settings
 */
public class EventInfo implements Parcelable {

  public static final String EXTRA_EVENT_LIST = "dk.jaldedex.event_list";
  public static final String EXTRA_EVENT_LOGO = "dk.jaldedex.event_logo";
  public static final String EXTRA_EVENT_ID = "dk.jaldedex.event_id";
  public static final String EXTRA_EVENT_MAP = "dk.jaldedex.event_map";

  public static final int PREF_LOCATION_AGE = -(10 * 60);
  public static final int MAX_LOCATION_AGE = -(20 * 60);
  public static final int MAX_LOCATION_ACCURACY = 2000;
  public static final int MAX_REGISTRATION_EVENTS = 250;
  public static final int MAX_NEAR_ME_EVENTS = 20;
  public static final int MIN_RECENT_EVENTS = 5;
  /**
   * Three search radii, in the units returned by getDistanceToLocation, which getNearMeEvents
   * tries in order, widening until enough recent events are found.
   */
  public static final int MAX_NEAR_ME_DISTANCE1 = 25000;
  public static final int MAX_NEAR_ME_DISTANCE2 = 50000;
  public static final int MAX_NEAR_ME_DISTANCE3 = 250000;
  public static final int MAX_LATEST_EVENTS = 30;
  /**
   * 30*24*60*60 = 2592000; getNearMeEvents compares the negated value against the interval since
   * an event's date.
   */
  public static final int MAX_RECENT_EVENTS_AGE = 30 * 24 * 60 * 60;

  private EventSettings settings = new EventSettings();
  private List<EventData> events = new ArrayList<EventData>();
  /**
   * Filled together by getFutureEvents and getCompletedEvents; null means they must be rebuilt.
   */
  private List<EventData> completedEvents = null;
  private List<EventData> futureEvents = null;

  public EventInfo() {
  }

  public EventInfo(Parcel in) {
    readFromParcel(in);
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeParcelable(settings, 0);
    dest.writeList(events);
  }

  private void readFromParcel(Parcel in) {
    // Settings are read first so that each restored event can be pointed at this single settings
    // instance; the caches are then cleared because they are not parceled.
    settings = in.readParcelable(EventSettings.class.getClassLoader());

    in.readList(this.events, EventData.class.getClassLoader());

    for (EventData data : this.events) {
      data.setEventSettings(settings);
    }

    completedEvents = null;
    futureEvents = null;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public EventSettings getEventSettings() {
    return settings;
  }

  /**
   * Returns the first event whose id equals the main event id from settings, or null.
   */
  public EventData getMainEvent() {
    for (int i = 0; i < events.size(); i++) {
      final EventData event = events.get(i);
      if (settings.getMainEventId() == event.getEventId()) {
        return event;
      }
    }
    return null;
  }

  public void addEvent(EventData event) {
    event.setEventSettings(settings);
    events.add(event);
  }

  public List<EventData> getEvents() {
    return this.events;
  }

  public List<EventData> getEventsForId(int eventId) {
    List<EventData> revents = new ArrayList<EventData>();

    for (EventData event : events) {
      if (event.getEventId() == eventId) {
        revents.add(event);
      }
    }

    return revents;
  }

  public void setEvents(List<EventData> events) {
    this.events = events;
  }

  /**
   * Both caches are rebuilt in one pass: events with a negative interval since now go to
   * completedEvents in list order, and the rest are inserted at index 0, so futureEvents holds
   * them in reverse. Example: future events A, B, C in that order give [C, B, A].
   */
  public List<EventData> getFutureEvents(boolean force) {
    if (force) {
      futureEvents = null;
      completedEvents = null;
    }
    if (futureEvents == null) {
      completedEvents = new ArrayList<EventData>();
      futureEvents = new ArrayList<EventData>();

      for (EventData event : events) {
        if (DateUtils.getTimeIntervalSinceNow(event.getDate()) < 0) {
          completedEvents.add(event);
        } else {
          futureEvents.add(0, event);
        }
      }
    }

    return futureEvents;
  }

  /**
   * Same single pass as getFutureEvents, so calling either one fills both caches.
   */
  public List<EventData> getCompletedEvents(boolean force) {
    if (force) {
      futureEvents = null;
      completedEvents = null;
    }
    if (completedEvents == null) {
      completedEvents = new ArrayList<EventData>();
      futureEvents = new ArrayList<EventData>();

      for (EventData event : events) {
        if (DateUtils.getTimeIntervalSinceNow(event.getDate()) < 0) {
          completedEvents.add(event);
        } else {
          futureEvents.add(0, event);
        }
      }
    }

    return completedEvents;
  }

  /**
   * Takes the head of the reversed future list, that is, the future event that appears last in
   * events, or null when none are in the future.
   */
  public EventData getNextEvent(boolean force) {
    List<EventData> futureEventsLocal = getFutureEvents(force);
    if (futureEventsLocal.size() > 0) {
      return futureEventsLocal.get(0);
    } else {
      return null;
    }
  }

  /**
   * Walks events in order and, at the first event whose date is in the past, returns the index of
   * the event just before it, or 0 if the first event is already past. If none are past it returns
   * the last index, and 0 for an empty list. Example: future, future, past gives 1.
   */
  public int getNextEventIndex() {
    int idx = 0;
    Calendar now = new GregorianCalendar();
    Calendar eventcal = new GregorianCalendar();

    for (int i = 0; i < events.size(); i++) {
      final EventData event = events.get(i);
      final Date eventDate = event.getDate();

      // If Date Difference is negative it means event is gone
      eventcal.setTime(eventDate);
      final long datediff = eventcal.getTimeInMillis() - now.getTimeInMillis();
      // Dividing and multiplying by 1000 truncates toward zero, so an event less than one second
      // in the past (e.g. -999 ms becomes 0) still counts as not past.
      if (datediff / 1000 * 1000 < 0) {
        return idx;
      }

      idx = i;
    }
    return idx;
  }

  /**
   * Head of the completed list in events order, or null when none are in the past.
   */
  public EventData getLastEvent(boolean force) {
    List<EventData> completedEventsLocal = getCompletedEvents(force);
    if (completedEventsLocal.size() > 0) {
      return completedEventsLocal.get(0);
    } else {
      return null;
    }
  }

  /**
   * A single event is returned without checking its date, and an empty list gives null. Otherwise
   * the event with the smallest absolute difference to now, truncated to whole seconds, wins;
   * because the comparison is strict, a tie keeps the earlier event in the list.
   */
  public EventData getClosestEventByDate() {
    if (events.size() == 1) {
      return events.get(0);
    }

    EventData closestEvent = null;
    long mindiff = Long.MAX_VALUE;

    Calendar now = new GregorianCalendar();
    Calendar eventcal = new GregorianCalendar();

    for (EventData event : events) {
      final Date eventDate = event.getDate();

      eventcal.setTime(eventDate);
      final long datediff = eventcal.getTimeInMillis() - now.getTimeInMillis();

      final long diff = datediff / 1000 * 1000;
      final long absdiff = diff <= 0 ? -diff : diff;

      if (absdiff < mindiff) {
        closestEvent = event;
        mindiff = absdiff;
      }
    }
    return closestEvent;
  }

  /**
   * Matches the tracker event code ignoring case and returns the first hit or null.
   */
  public EventData getEventForCode(String eventCode) {
    for (EventData event : this.events) {
      if (event.getTrackerEventCode().equalsIgnoreCase(eventCode)) {
        return event;
      }
    }

    return null;
  }

  public EventData getEventForEventId(int eventId) {
    for (EventData event : this.events) {
      if (event.getEventId() == eventId) {
        return event;
      }
    }

    return null;
  }

  /**
   * Returns 0 when no event matches, which is the same value a match at the first position gives.
   */
  public int getIndexForEvent(int eventId) {
    for (int i = 0; i < events.size(); i++) {
      final EventData event = events.get(i);
      if (event.getEventId() == eventId) {
        return i;
      }
    }

    return 0;
  }

  /**
   * Tries the smallest radius first, and each pass rebuilds the list from scratch in events order,
   * stopping at 20 matches. A match counts as recent when its interval since now is above
   * -2592000; once one pass finds at least 5 recent matches, the wider radii are skipped, and
   * otherwise the widest pass is returned. The 20th match breaks the loop before its recency is
   * counted. A null location gives an empty list.
   */
  public List<EventData> getNearMeEvents(Location location) {
    int recentEventsCount = 0;

    List<EventData> nearMeEvents = new ArrayList<EventData>();

    if (location != null) {
      for (int x = 0; x < 3; x++) {
        int maxNearMeDistance = x == 0 ? MAX_NEAR_ME_DISTANCE1 : x == 1 ? MAX_NEAR_ME_DISTANCE2 : MAX_NEAR_ME_DISTANCE3;
        recentEventsCount = 0;

        nearMeEvents = new ArrayList<EventData>();
        for (EventData event : events) {
          final int distanceToEvent = (int) event.getDistanceToLocation(location);

          if (distanceToEvent < maxNearMeDistance) {
            nearMeEvents.add(event);

            if (nearMeEvents.size() >= MAX_NEAR_ME_EVENTS) {
              break;
            }

            if (DateUtils.getTimeIntervalSinceNow(event.getDate()) > -MAX_RECENT_EVENTS_AGE) {
              recentEventsCount += 1;
            }
          }
        }

        if (recentEventsCount >= MIN_RECENT_EVENTS) {
          break;
        }
      }
    }
    return nearMeEvents;
  }

  public List<EventData> getLatestEvents() {
    return getLatestEvents(MAX_LATEST_EVENTS);
  }

  /**
   * The first max events in list order, or fewer if the list is shorter.
   */
  public List<EventData> getLatestEvents(int max) {
    List<EventData> recentEvents = new ArrayList<EventData>();

    final int maxrecent = Math.min(events.size(), max);

    for (int i = 0; i < maxrecent; i++) {
      recentEvents.add(events.get(i));
    }

    return recentEvents;
  }

  public List<EventData> getLatestEventsForNationAndCode(String nationAndCode) {
    return getLatestEventsForNationAndCode(nationAndCode, MAX_LATEST_EVENTS);
  }

  /**
   * An empty string falls back to getLatestEvents; otherwise it keeps exact matches on nation name
   * and code in list order, capped at max. The size is checked right after each add, so a max of 0
   * or less never stops the loop.
   */
  public List<EventData> getLatestEventsForNationAndCode(String nationAndCode, int max) {
    if (nationAndCode.length() > 0) {
      List<EventData> nationalEvents = new ArrayList<EventData>();

      for (EventData event : events) {
        if (nationAndCode.equals(event.getNationNameAndCode())) {
          nationalEvents.add(event);

          if (nationalEvents.size() == max) {
            break;
          }
        }
      }

      return nationalEvents;
    } else {

      return getLatestEvents(max);

    }
  }

  /**
   * Parameters are appended with "&", so the general URL from settings must already carry a query
   * string.
   */
  public String getRegistrationListUrl() {
    return String.format("%s&method=eventlist_onlineentries&eventlist=true&company=%s", settings.getGenUrl(), settings.getCompany());
  }

  public String getEventListUrl() {
    return String.format("%s&method=eventlist&eventlist=true&company=%s", settings.getGenUrl(), settings.getCompany());
  }

  public String getEventListAllUrl() {
    return String.format("%s&method=eventlist_all&eventlist=true&company=%s", settings.getGenUrl(), settings.getCompany());
  }

  public String getEventListUpcomingUrl() {
    return String.format("%s&method=eventlist_upcoming&eventlist=true&company=%s", settings.getGenUrl(), settings.getCompany());
  }

  public String getEventInfoUrl(int eventId) {
    return getEventInfoUrl(eventId, false);
  }

  /**
   * Uses the base URL rather than the general URL, and adds fullinfo=true only when requested.
   */
  public String getEventInfoUrl(int eventId, boolean fullInfo) {
    if (fullInfo) {
      return String.format("%s&method=eventinfo&eventid=%d&fullinfo=true", settings.getBaseUrl(), eventId);
    } else {
      return String.format("%s&method=eventinfo&eventid=%d", settings.getBaseUrl(), eventId);
    }
  }

  /**
   * Company is fixed at 2 here instead of being taken from settings.
   */
  public String getBeaconInfoUrl() {
    return String.format("%s&method=ibeacons&eventlist=true&company=2", settings.getGenUrl());
  }

  public static final Parcelable.Creator<EventInfo> CREATOR = new Parcelable.Creator<EventInfo>() {
    public EventInfo createFromParcel(Parcel in) {
      return new EventInfo(in);
    }

    public EventInfo[] newArray(int size) {
      return new EventInfo[size];
    }
  };
}
