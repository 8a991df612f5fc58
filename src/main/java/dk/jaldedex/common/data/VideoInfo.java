package dk.jaldedex.common.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * The video streams of an event (videostreams XML), in document order.
 */
public class VideoInfo implements Parcelable {
    private List<VideoData> streams = new ArrayList<VideoData>();

    public VideoInfo() {
    }

    public VideoInfo(Parcel source) {
        readFromParcel(source);
    }

    public void addStream(VideoData stream) {
        streams.add(stream);
    }

    public List<VideoData> getStreams() {
        return streams;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(streams);
    }

    /**
     * readList appends to the list the field initializer has already made.
     */
    private void readFromParcel(Parcel in) {
        in.readList(streams, VideoData.class.getClassLoader());
    }

    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<VideoInfo> CREATOR = new Parcelable.Creator<VideoInfo>() {
        public VideoInfo createFromParcel(Parcel in) {
            return new VideoInfo(in);
        }

        public VideoInfo[] newArray(int size) {
            return new VideoInfo[size];
        }
    };

}
