/*
 * Holds one post from a social feed with its author and picture data, and turns the raw post id
 * and picture URL into the forms other code needs. Most members are plain accessors, but the
 * author and message setters clean their input. getPostId, createPictureUrl, createAltPictureUrl
 * and createAppUrl treat Facebook records specially by splitting on "_" or "&". Parcelable support
 * writes and reads the fields in one fixed order and leaves out the two Image fields.
 */
package dk.jaldedex.common.data;

import android.media.Image;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * The Social news record
 *
 */
public class SocialRecord implements Parcelable {
	private Date pubDate = null;
	/**
	 * Neither Image field is written to a Parcel, so both are null in a record rebuilt by the
	 * Parcel constructor.
	 */
	private Image thumb = null;
	private Image profilePic = null;
	private String postId = "";
	private String link = "";
	private String auther = "";
	private String screenName = "";
	private String profilePicUrl = "";
	private String profileId = "";
	private String title = "";
	private String message = "";
	private String pictureId = "";
	private String pictureUrl = "";
	private String altPictureUrl = "";
	private int viewCount = 0;
	private int photoCount = 0;
	private int streamType = 6;

	public SocialRecord(int stype) {
		streamType = stype;
	}

	// constructor from parcel
	public SocialRecord(Parcel in) {
		readFromParcel(in);
	}

	public Date getPubDate() {
		return this.pubDate;
	}

	public void setPubDate(Date date) {
		this.pubDate = date;
	}

	public Image getThumb() {
		return this.thumb;
	}

	public void setThumb(Image image) {
		this.thumb = image;
	}

	public Image getProfilePic() {
		return this.profilePic;
	}

	public void setProfilePic(Image image) {
		this.profilePic = image;
	}

	public String getPostId() {
		// For Facebook the part after the first underscore is returned, so "123_456" gives "456".
		// An id with no underscore, or one starting with it, comes back unchanged. cachedImageName
		// and createAppUrl read the raw field instead.
		if (streamType == SocialStream.STREAM_TYPE_FB
				&& postId.length() > 0) {
			int idx = postId.indexOf("_");
			if (idx > 0)
				return postId.substring(idx + 1);
		}
		return postId;
	}
	public void setPostId(String postId) {
		this.postId = postId;
	}

	public String getLink() {
		return this.link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getAuther() {
		return this.auther;
	}

	/**
	 * trim() runs first and only removes characters up to U+0020, so whitespace next to the
	 * stripped character survives: a leading one followed by a space leaves a leading space. A
	 * null argument throws NullPointerException.
	 */
	public void setAuther(String auther) {
		// strip the "\u2800" character
		this.auther = auther.trim().replace("\u2800", "");
	}

	public String getScreenName() {
		return this.screenName;
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public String getProfilePicUrl() {
		return this.profilePicUrl;
	}

	public void setProfilePicUrl(String profilePic) {
		this.profilePicUrl = profilePic;
	}

	public String getProfileId() {
		return this.profileId;
	}

	public void setProfileId(String profileId) {
		this.profileId = profileId;
	}

	public String getTitle() {
		return this.title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMessage() {
		return this.message;
	}

	public void setMessage(String message) {
		// Replacement scans left to right without rescanning, so three line breaks become two. A
		// null argument throws NullPointerException.
		this.message = message.replace("\n\n", "\n");
	}

	public String getPictureId() {
		return this.pictureId;
	}

	public void setPictureId(String id) {
		this.pictureId = id;
	}

	public String getPictureUrl() {
		return this.pictureUrl;
	}

	public void setPictureUrl(String url) {
		this.pictureUrl = url;
	}

	public String getAltPictureUrl() {
		return this.altPictureUrl;
	}

	public void setAltPictureUrl(String url) {
		this.altPictureUrl = url;
	}

	public int getViewCount() {
		return this.viewCount;
	}

	public void setViewCount(int count) {
		this.viewCount = count;
	}

	public int getPhotoCount() {
		return this.photoCount;
	}

	public void setPhotoCount(int count) {
		this.photoCount = count;
	}

	public int getStreamType() {
		return this.streamType;
	}

	public void setStreamType(int type) {
		this.streamType = type;
	}

	public String getStreamTypeName() {
		// Only the five network types have names; STREAM_TYPE_PHOTO, STREAM_TYPE_MIX and unknown
		// values give an empty string.
		switch (this.streamType) {
		case SocialStream.STREAM_TYPE_FB:
			return "facebook";
		case SocialStream.STREAM_TYPE_TWITTER:
			return "twitter";
		case SocialStream.STREAM_TYPE_INSTAGRAM:
			return "instagram";
		case SocialStream.STREAM_TYPE_YOUTUBE:
			return "youtube";
		case SocialStream.STREAM_TYPE_FLICKR:
			return "flickr";
		}
		return "";
	}

	/**
	 * Prefers profileId over screenName: "img/p.jpg" with profileId "42" gives "usr_42_p.jpg".
	 * Returns null when there is no slash past the first character or both names are empty.
	 */
	public String cachedProfileImageName() {
		int idx = profilePicUrl.lastIndexOf("/");
		if (idx > 0) {
			if (profileId.length() > 0) {
				return String.format("usr_%s_%s", profileId,
						profilePicUrl.substring(idx + 1));
			} else if (screenName.length() > 0) {
				return String.format("usr_%s_%s", screenName,
						profilePicUrl.substring(idx + 1));
			}
		}
		return null;
	}

	/**
	 * Uses the raw postId, underscore included: "1_2" with "img/a.jpg" gives "1_2_a.jpg".
	 * Otherwise the whole pictureUrl is returned, never null.
	 */
	public String cachedImageName() {
		int idx = pictureUrl.lastIndexOf("/");
		if (idx > 0 && postId.length() > 0) {
			return String.format("%s_%s", postId, pictureUrl.substring(idx + 1));
		}
		return pictureUrl;
	}

	public String createPictureUrl() {
		if (streamType == SocialStream.STREAM_TYPE_FB
				&& pictureUrl.length() > 0) {
			// Only pieces after the first "&" can be dropped. For example,
			// "p?x=1&w=130&h=130&url=b_s.jpg" becomes "p?x=1&url=b_n.jpg".
			String[] keys = pictureUrl.split("&");
			String url = "";
			for (String key : keys) {
				if (key.startsWith("w=") || key.startsWith("h="))
					continue;
				if (url.length() > 0)
					url = String.format("%s&%s", url, key);
				else
					url = key;
			}
			// Every "_s." in the rebuilt string is swapped, not just the one in the file name.
			return url.replace("_s.", "_n.");
		}
		return pictureUrl;
	}

	public String createAltPictureUrl() {
		if (streamType == SocialStream.STREAM_TYPE_FB
				&& pictureUrl.length() > 0) {
			final String key = "&url=";
			// Everything after the first "&url=" is returned undecoded, including any later
			// parameters. A match at index 0 is ignored.
			int idx = pictureUrl.indexOf(key);
			if (idx > 0)
				return pictureUrl.substring(idx + key.length());
		}
		return pictureUrl;
	}

	public String createAppUrl() {
		if (streamType == SocialStream.STREAM_TYPE_FB) {
			if (postId.length() > 0) {
				final String key = "_";
				int idx = postId.indexOf(key);
				if (idx > 0) {
					return String.format("fb://profile/%s/",
							postId.substring(0, idx));
				}
			}
		} else if (streamType == SocialStream.STREAM_TYPE_TWITTER) {
			if (postId.length() > 0) {
				return String.format("twitter://status?id=%s", postId);
			}
		} else if (streamType == SocialStream.STREAM_TYPE_INSTAGRAM) {
			if (postId.length() > 0) {
				return String.format("instagram://media?id=%s", postId);
			}
		}
		return "";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// readFromParcel must read in this same order and with the same types. writeValue lets a
		// null date round-trip.
		dest.writeValue(pubDate);
		dest.writeString(postId);
		dest.writeString(link);
		dest.writeString(auther);
		dest.writeString(screenName);
		dest.writeString(profilePicUrl);
		dest.writeString(profileId);
		dest.writeString(title);
		dest.writeString(message);
		dest.writeString(pictureId);
		dest.writeString(pictureUrl);
		dest.writeString(altPictureUrl);
		dest.writeInt(viewCount);
		dest.writeInt(photoCount);
		dest.writeInt(streamType);
	}

	private void readFromParcel(Parcel in) {
		pubDate = (Date) in.readValue(Date.class.getClassLoader());
		postId = in.readString();
		link = in.readString();
		auther = in.readString();
		screenName = in.readString();
		profilePicUrl = in.readString();
		profileId = in.readString();
		title = in.readString();
		message = in.readString();
		pictureId = in.readString();
		pictureUrl = in.readString();
		altPictureUrl = in.readString();
		viewCount = in.readInt();
		photoCount = in.readInt();
		streamType = in.readInt();
	}

	// static field used to regenerate object, individually or as arrays
	public static final Parcelable.Creator<SocialRecord> CREATOR = new Parcelable.Creator<SocialRecord>() {
		public SocialRecord createFromParcel(Parcel pc) {
			return new SocialRecord(pc);
		}

		public SocialRecord[] newArray(int size) {
			return new SocialRecord[size];
		}
	};

}
