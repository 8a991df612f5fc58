/*
 * Holds one distance of an event: its start and end dates, id, title, length in meters, its
 * segments and splits, and two category lists, and round-trips them through an Android Parcel.
 * Segments and splits are found by id, and getSegmentForRaceDistance maps a distance onto the
 * segment that covers it. The parent EventData link is set through a constructor or setParent but
 * is not parceled, so an instance rebuilt from a parcel has a null parent until setParent is
 * called.
 */
package dk.jaldedex.common.data;

import android.os.Parcel;
import android.os.Parcelable;

import dk.jaldedex.common.helpers.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Distance dataclass
 *
 */
public class EventDistance implements Parcelable {


  private EventData parent = null; // parent is always EventData (not in parcel)

  private Date distanceStartDate = null;
  private Date distanceEndDate = null;


  private String distanceId = "";
  private String title = "";

  private List<EventSegment> segments = new ArrayList<EventSegment>();
  private List<EventSplit> splits = new ArrayList<EventSplit>();

  private List<EventCategory> categories = new ArrayList<EventCategory>();
  private List<EventCategory> nccategories = new ArrayList<EventCategory>();

  /**
   * Stays 0 until setDistanceMeters is given a parsable number.
   */
  private int distanceMeters = 0;

  /**
   * Lazily filled by getActiveSegmentsCount, where 0 means not yet counted.
   */
  private int activeSegmentsCount = 0;

  public EventDistance() {
  }

  public EventDistance(Parcel in) {
    readFromParcel(in);
  }

  protected EventDistance(EventData parent) {
    this.parent = parent;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // writeValue lets null dates survive the round trip; every write here must keep the same order
    // as the reads in readFromParcel.
    dest.writeValue(distanceStartDate);
    dest.writeValue(distanceEndDate);

    dest.writeString(distanceId);
    dest.writeString(title);

    dest.writeList(segments);
    dest.writeList(splits);

    dest.writeList(categories);
    dest.writeList(nccategories);

    // activeSegmentsCount and parent are not written, so a restored instance recounts and needs
    // its parent set again.
    dest.writeInt(distanceMeters);
  }

  private void readFromParcel(Parcel in) {
    distanceStartDate = (Date) in.readValue(Date.class.getClassLoader());
    distanceEndDate = (Date) in.readValue(Date.class.getClassLoader());

    distanceId = in.readString();
    title = in.readString();

    // readList appends into the target list; the field initializers leave each list empty before
    // this runs, so it ends up holding only the parceled elements.
    in.readList(this.segments, EventSegment.class.getClassLoader());
    in.readList(this.splits, EventSplit.class.getClassLoader());

    in.readList(this.categories, EventCategory.class.getClassLoader());
    in.readList(this.nccategories, EventCategory.class.getClassLoader());

    distanceMeters = in.readInt();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public EventData getParent() {
    return parent;
  }

  public void setParent(EventData parent) {
    this.parent = parent;
  }


  /**
   * Linear scan comparing ids with equals; returns the first match, or null when no segment
   * matches or the list is empty.
   */
  public EventSegment getSegmentForId(String segmentId) {
    for (EventSegment segment : segments) {
      if (segment.getSegmentId().equals(segmentId)) {
        return segment;
      }
    }

    return null;
  }


  /**
   * Returns the first segment, in list order, whose race distance is at least the given one; if
   * none reaches it, it falls back to the first segment, and returns null only when there are no
   * segments. Example: race distances 5000, 10000, 21097 with input 7000 give the 10000 segment,
   * while input 30000 gives the 5000 segment.
   */
  public EventSegment getSegmentForRaceDistance(int raceDistance) {
    for (EventSegment segment : segments) {
      if (segment.getRaceDistance() >= raceDistance) {
        return segment;
      }
    }

    if (segments.size() > 0) {
      return segments.get(0);
    }

    return null;
  }

  public List<EventSegment> getSegments() {
    return segments;
  }

  public void addSegment(EventSegment segment) {
    segments.add(segment);
  }

  /**
   * Counts segments with a positive segmentDistance and keeps the count; when the count comes out
   * 0, the loop runs again on every call. Segments added after a nonzero count are not reflected.
   */
  public int getActiveSegmentsCount() {
    if (activeSegmentsCount == 0) {
      for (EventSegment s : segments) {
        if (s.getSegmentDistance() > 0) {
          activeSegmentsCount += 1;
        }
      }
    }
    return activeSegmentsCount;
  }

  public EventSplit getSplitForId(String splitId) {
    for (EventSplit split : splits) {
      if (split.getSplitId().equals(splitId)) {
        return split;
      }
    }

    return null;
  }

  public List<EventSplit> getSplits() {
    return splits;
  }

  public void addSplit(EventSplit split) {
    splits.add(split);
  }

  public List<EventCategory> getCategories() {
    return categories;
  }

  public void addCategory(EventCategory category) {
    categories.add(category);
  }

  public List<EventCategory> getNCCategories() {
    return nccategories;
  }

  public void addNCCategory(EventCategory category) {
    nccategories.add(category);
  }

  public Date getDistanceStartDate() {
    return distanceStartDate;
  }

  public void setDistanceStartDate(Date distanceStartDate) {
    this.distanceStartDate = distanceStartDate;
  }

  public Date getDistanceEndDate() {
    return distanceEndDate;
  }

  public void setDistanceEndDate(Date distanceEndDate) {
    this.distanceEndDate = distanceEndDate;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getDistanceId() {
    return distanceId;
  }

  public void setDistanceId(String distanceId) {
    this.distanceId = distanceId;
  }

  public int getDistanceMeters() {
    return distanceMeters;
  }

  /**
   * Parses a decimal integer string; on a non-number, including null, the previous value is kept.
   * Example: "42195" sets 42195, and "42.2" leaves it unchanged.
   */
  public void setDistanceMeters(String meters) {
    try {
      this.distanceMeters = Integer.parseInt(meters);
    } catch (NumberFormatException e) {
    }
  }

  /**
   * True only when the interval since now is positive for the start date and negative for the end
   * date, both taken at the moment of the call.
   */
  public boolean isLive() {
    return DateUtils.getTimeIntervalSinceNow(distanceStartDate) > 0 && DateUtils.getTimeIntervalSinceNow(distanceEndDate) < 0;
  }

  /**
   * Rebuilds instances through the Parcel constructor, so the parent link comes back null.
   */
  public static final Parcelable.Creator<EventDistance> CREATOR = new Parcelable.Creator<EventDistance>() {
    public EventDistance createFromParcel(Parcel in) {
      return new EventDistance(in);
    }

    public EventDistance[] newArray(int size) {
      return new EventDistance[size];
    }
  };
}
