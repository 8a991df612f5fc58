/*
 * Holds the details of one video stream: IDs, title, results field, file path, server, and four
 * integer timings. It can be sent across Android components as a Parcelable. A new instance starts
 * with empty strings and zero times. getVideoUrl joins the server and the file path into a
 * playable address.
 */
package dk.jaldedex.common.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Instances are filled one setter at a time by the XML handler, then rebuilt from a Parcel through
 * CREATOR.
 */
public class VideoData implements Parcelable {
     private String streamId;
     private String distanceId;
     private String title;
     private String resultsField;
     private String videoFile;
     private String httpServer;
     private int timeFrom;
     private int timeTo;
     private int offset;
     private int duration;

     public VideoData() {
        streamId  = "";
        distanceId  = "";
        title  = "";
        resultsField  = "";
        videoFile  = "";
        httpServer  = "";
        timeFrom = 0;
        timeTo = 0;
        offset = 0;
        duration = 0;
     }

     /**
      * Used by CREATOR; every field comes from the parcel, in the order writeToParcel wrote them.
      */
     public VideoData(Parcel source) {
         readFromParcel(source);
     }

     /**
      * Writes the four ints first and then the six strings; readFromParcel must read them back in
      * exactly this order, or values land in the wrong fields.
      */
     public void writeToParcel(Parcel dest, int flags) {
         dest.writeInt(timeFrom);
         dest.writeInt(timeTo);
         dest.writeInt(offset);
         dest.writeInt(duration);
         dest.writeString(streamId);
         dest.writeString(distanceId);
         dest.writeString(title);
         dest.writeString(resultsField);
         dest.writeString(videoFile);
         dest.writeString(httpServer);
     }

     private void readFromParcel(Parcel in) {
         timeFrom = in.readInt();
         timeTo = in.readInt();
         offset = in.readInt();
         duration = in.readInt();
         streamId = in.readString();
         distanceId = in.readString();
         title = in.readString();
         resultsField = in.readString();
         videoFile = in.readString();
         httpServer = in.readString();
     }

    /**
     * Returns 0 because no file descriptors are written into the parcel.
     */
    public int describeContents() {
        return 0;
    }

    public String getStreamId() {
        return streamId;
    }

    public void setStreamId(String streamId) {
        this.streamId = streamId;
    }

    public String getDistanceId() {
        return distanceId;
    }

    public void setDistanceId(String distanceId) {
        this.distanceId = distanceId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getResultsField() {
        return resultsField;
    }

    public void setResultsField(String resultsField) {
        this.resultsField = resultsField;
    }

    public String getVideoFile() {
        return videoFile;
    }

    public void setVideoFile(String videoFile) {
        this.videoFile = videoFile;
    }

    public String getHttpServer() {
        return httpServer;
    }

    public void setHttpServer(String httpServer) {
        this.httpServer = httpServer;
    }

    /**
     * Removes every "mp4:" from the file path and puts the server in front. For server "S/" and
     * file "mp4:a/b.mp4" the result is "S/a/b.mp4".
     */
    public String getVideoUrl() {
        return String.format("%s%s", getHttpServer(), getVideoFile().replace("mp4:", ""));
    }

    public int getTimeFrom() {
        return timeFrom;
    }

    public void setTimeFrom(int timeFrom) {
        this.timeFrom = timeFrom;
    }

    public int getTimeTo() {
        return timeTo;
    }

    public void setTimeTo(int timeTo) {
        this.timeTo = timeTo;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * Parcelable requires this static field to rebuild instances and to make typed arrays.
     */
    public static final Parcelable.Creator<VideoData> CREATOR = new Parcelable.Creator<VideoData>() {
        public VideoData createFromParcel(Parcel in) {
            return new VideoData(in);
        }

        public VideoData[] newArray(int size) {
            return new VideoData[size];
        }
    };

 }
