/*
 * Holds an ordered list of SocialRecord items plus the stream type that labels them, and can be
 * sent through a Parcel as a whole. The type constants here are the values SocialRecord compares
 * its own stream type against.
 */
package dk.jaldedex.common.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class SocialStream implements Parcelable {
	public final static int STREAM_TYPE_FB = 0;
	public final static int STREAM_TYPE_TWITTER = 1;
	public final static int STREAM_TYPE_INSTAGRAM = 2;
	public final static int STREAM_TYPE_YOUTUBE = 3;
	public final static int STREAM_TYPE_FLICKR = 4;
	public final static int STREAM_TYPE_PHOTO = 5;
	
	public final static int STREAM_TYPE_MIX = 6;

	private int streamType = STREAM_TYPE_MIX;

	private List<SocialRecord> stream = new ArrayList<SocialRecord>();

	public SocialStream(int streamType) {
		this.streamType = streamType;
	}

	// constructor from parcel
	public SocialStream(Parcel in) {
		readFromParcel(in);
	}

	/**
	 * Returns the list field itself, so changes made by callers alter this stream.
	 */
	public List<SocialRecord> getStream() {
		return stream;
	}

	public int getStreamType() {
		return this.streamType;
	}

	public void setStreamType(int type) {
		this.streamType = type;
	}

	public void addStreamRecord(SocialRecord sr) {
		stream.add(sr);
	}

	public void insertStreamRecord(int index, SocialRecord sr) {
		stream.add(index, sr);
	}

	/**
	 * Removes and then inserts at the same position. An index equal to size just appends, while a
	 * larger or negative index throws IndexOutOfBoundsException.
	 */
	public void replaceStreamRecord(int index, SocialRecord sr) {
		if (index < stream.size())
			stream.remove(index);
		stream.add(index, sr);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(streamType);
		dest.writeList(stream);
	}

	private void readFromParcel(Parcel in) {
		streamType = in.readInt();
		// readList appends, relying on the field initializer having created an empty list before
		// the constructor body runs.
		in.readList(stream,
				SocialRecord.class.getClassLoader());
	}

	public static final Parcelable.Creator<SocialStream> CREATOR = new Parcelable.Creator<SocialStream>() {
		public SocialStream createFromParcel(Parcel pc) {
			return new SocialStream(pc);
		}

		public SocialStream[] newArray(int size) {
			return new SocialStream[size];
		}
	};

}
