/*
 * Holds the news items parsed from a feed and carries them between Android components as a
 * Parcelable. Items are appended one at a time through setNewsItem, and the whole list is written
 * and read in one step. Each NewsItem is an inner-class instance, so it can only be created
 * through an existing NewsData. NewsItem setters tidy their input by dropping flagged titles,
 * stripping a trailing slash and reformatting dates.
 */
package dk.jaldedex.common.data;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class NewsData implements Parcelable {
	
	/**
	 * getNewsItems returns this live list, so callers see later additions and can change it.
	 */
	private List<NewsItem> newsItems = new ArrayList<NewsItem>();
	
	public NewsData() {
	}
	
	public NewsData(Parcel in) {
		this.readFromParcel(in);
	}
	
	public List<NewsItem> getNewsItems() {
		return newsItems;
	}
	
	/**
	 * Appends rather than replaces, despite the setter-style name, and keeps duplicates.
	 */
	public void setNewsItem(NewsItem newsItem) {
		newsItems.add(newsItem);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeList(newsItems);
	}
	
	private void readFromParcel(Parcel in) {
		// Reads into the existing empty list, so a new instance ends up holding exactly the
		// parcelled items.
		in.readList(this.newsItems, NewsItem.class.getClassLoader());
	}

	public static final Creator<NewsData> CREATOR =
			new Creator<NewsData>() {
				public NewsData createFromParcel(Parcel in) {
					return new NewsData(in);
				}
				
				public NewsData[] newArray(int size) {
					return new NewsData[size];
				}
	};
	
	public class NewsItem implements Parcelable {
		
		/**
		 * setTitle rejects any title that begins with this marker.
		 */
		private static final String NT_Prefix = "[NT]";
		
		private String title = "";
		private String guid = "";
		private String url = ""; 
		private String pubDate = "";
		private String creator = "";
		private String description = "";
		private String content = "";
		private String imageUrl = "";
		private String thumbUrl = "";
		/**
		 * Never parcelled; readFromParcel resets it to null.
		 */
		private Bitmap bmp = null;
		
		public NewsItem() {
		}
		
		public NewsItem(Parcel in) {
			this.readFromParcel(in);
		}
		
		public String getGuid() {
			return guid;
		}
		
		public void setGuid(String guid) {
			this.guid = guid;
		}
		
		public String getNewsId() {
			String id;
			if (!TextUtils.isEmpty(this.guid)) {
				if (this.guid.lastIndexOf("=") > 0) {
					id = this.guid.substring(guid.lastIndexOf('=') + 1);
				} else {
					id = this.guid.substring(guid.lastIndexOf('/') + 1);
				}
			} else {
				id = this.url.substring(url.lastIndexOf('/') + 1);				
			}
			return id;
		}
		
		public String getTitle() {
			return title;
		}
		
		public void setTitle(String title) {
			// A title starting with "[NT]" is ignored, and the previous title (empty by default)
			// stays.
			if (!title.startsWith(NT_Prefix, 0)) {
				this.title = title;
			}
		}
		
		public String getUrl() {
			return url;
		}
		
		public void setUrl(String url) {
			if (url.endsWith("/")) {
				this.url = url.substring(0, url.lastIndexOf('/'));
			} else {
				this.url = url;
			}
		}
		
		public String getDate() {
			return pubDate;
		}
		
		public void setDate(String date) {
			try {
				// Parses dates such as "Tue, 3 Mar 2015 14:05:00 +0100" and reformats them in the
				// default locale and time zone, for example "3. Mar 14:05" under English and
				// +0100. On a parse error pubDate keeps its old value.
				SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
				Date inpudDate = sdf.parse(date);
				this.pubDate = new SimpleDateFormat("d. MMM HH:mm").format(inpudDate);
			} catch (ParseException e) {
				//ignore
			}
		}
		
		public String getCreator() {
			return creator;
		}
		
		public void setCreator(String creator) {
			this.creator = creator; 
		}
		
		public String getDescription() {
			return description;
		}
		
		public void setDescription(String description) {
			this.description = description;
		}
		
		public String getContent() {
			return content;
		}
		
		public void setContent(String content) {
			this.content = content;
		}
		
		public String getImageUrl() {
			return imageUrl;
		}
		
		public void setImageUrl(String imageUrl) {
			this.imageUrl = imageUrl;
		}
		
		public String getThumbUrl() {
			return thumbUrl;
		}
		
		public void setThumbUrl(String thumbUrl) {
			this.thumbUrl = thumbUrl;
		}

		public Bitmap getBmp() {
			return bmp;
		}

		public void setBmp(Bitmap bmp) {
			this.bmp = bmp;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// The write order here must match readFromParcel field by field.
			dest.writeString(title);
			dest.writeString(url);
			dest.writeString(pubDate);
			dest.writeString(creator);
			dest.writeString(description);
			dest.writeString(content);
			dest.writeString(imageUrl);
			dest.writeString(thumbUrl);
		}
		
		private void readFromParcel(Parcel in) {
			this.title = in.readString();
			this.url = in.readString();
			this.pubDate = in.readString();
			this.creator = in.readString();
			this.description = in.readString();
			this.content = in.readString();
			this.imageUrl = in.readString();
			this.thumbUrl = in.readString();
			this.bmp = null;
		}

		public final Creator<NewsItem> CREATOR =
				new Creator<NewsItem>() {
					public NewsItem createFromParcel(Parcel in) {
						return new NewsItem(in);
					}
					
					public NewsItem[] newArray(int size) {
						return new NewsItem[size];
					}
		};
	}
}
