/*
 * Holds one segment of a distance: its id, labels, the split ids where it starts and ends, its map
 * data and two distances, and round-trips them through a Parcel. When a stored distance is 0, it
 * is computed lazily from the parent EventDistance's splits and then kept. For that reason the
 * parent must be set before a distance is read on a segment whose value is still 0. The parent
 * link is not parceled.
 */
package dk.jaldedex.common.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * Event Data class holding event segment data
 * <p/>
 * Including parent info and MapData
 */
public class EventSegment implements Parcelable {

  private EventDistance parent = null; // parent is always EventDistance (not in parcel)

  private String segmentId = "";
  private String title = "";
  private String alias = "";
  private String avgType = "";
  private String startPoint = "";
  private String endPoint = "";

  /**
   * Can become null after readFromParcel when the parcel carried null, which is why the map
   * setters recreate it.
   */
  private MapData mapData = new MapData();

  private int segmentDistance = 0;
  private int raceDistance = 0;


  protected EventSegment() {
  }

  public EventSegment(Parcel in) {
    readFromParcel(in);
  }

  protected EventSegment(EventDistance parent) {
    this.parent = parent;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(segmentId);
    dest.writeString(title);
    dest.writeString(alias);
    dest.writeString(avgType);

    dest.writeString(startPoint);
    dest.writeString(endPoint);

    dest.writeInt(segmentDistance);
    dest.writeInt(raceDistance);

    // Map data is written last; readFromParcel must read the fields in this same order.
    dest.writeParcelable(mapData, 0);
  }

  private void readFromParcel(Parcel in) {

    segmentId = in.readString();
    title = in.readString();
    alias = in.readString();
    avgType = in.readString();

    startPoint = in.readString();
    endPoint = in.readString();

    segmentDistance = in.readInt();
    raceDistance = in.readInt();

    mapData = in.readParcelable(MapData.class.getClassLoader());
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public EventDistance getParent() {
    return parent;
  }

  public void setParent(EventDistance parent) {
    this.parent = parent;
  }

  public String getSegmentId() {
    return segmentId;
  }

  public void setSegmentId(String segmentId) {
    this.segmentId = segmentId;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getAlias() {
    return alias;
  }

  public void setAlias(String alias) {
    this.alias = alias;
  }

  public String getAvgType() {
    return avgType;
  }

  public void setAvgType(String avgType) {
    this.avgType = avgType;
  }

  public String getStartPoint() {
    return startPoint;
  }

  public void setStartPoint(String startPoint) {
    this.startPoint = startPoint;
  }

  public String getEndPoint() {
    return endPoint;
  }

  public void setEndPoint(String endPoint) {
    this.endPoint = endPoint;
  }

  public MapData getMapData() {
    return mapData;
  }

  public void setTrackPoints(List<LatLng> trackPoints) {
    if (mapData == null) {
      mapData = new MapData();
    }
    mapData.setTrackPoints(trackPoints);
  }

  public void addMapObject(MapObject mapObject) {
    if (mapData == null) {
      mapData = new MapData();
    }
    mapData.addMapObject(mapObject);

  }

  /**
   * When 0, it computes the finish split length minus the start split length; with no start split,
   * it uses the finish length measured from zero; with no finish split it stays 0 and is tried
   * again on the next call. Example: a start at 5000 and an end at 12500 give 7500.
   */
  public int getSegmentDistance() {
    if (segmentDistance == 0) {
      EventSplit start = parent.getSplitForId(startPoint);
      EventSplit finish = parent.getSplitForId(endPoint);

      if (finish != null) {
        if (start != null) {
          segmentDistance = finish.getSplitLength() - start.getSplitLength();
        } else {
          segmentDistance = finish.getSplitLength();
        }
      }
    }

    return segmentDistance;
  }

  /**
   * The cumulative split length at the end point, i.e. the distance from the race start to this
   * segment's finish; if the end split is missing it stays 0 and is looked up again on the next
   * call.
   */
  public int getRaceDistance() {
    if (raceDistance == 0) {
      EventSplit finish = parent.getSplitForId(endPoint);

      if (finish != null) {
        raceDistance = finish.getSplitLength();
      }
    }
    return raceDistance;
  }

  public static final Creator<EventSegment> CREATOR = new Creator<EventSegment>() {
    public EventSegment createFromParcel(Parcel in) {
      return new EventSegment(in);
    }

    public EventSegment[] newArray(int size) {
      return new EventSegment[size];
    }
  };

}
