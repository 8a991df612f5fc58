/*
 * Shows posts from a SocialStream, narrowed to one network when the config's name matches one,
 * with a row layout per network. setData does the filtering and is used by both the constructor
 * and reload; it reads mConfig, so the constructor assigns mConfig first. Each record's stream
 * type is its view type, which picks the inflated layout and lets recycled rows match. Rows then
 * fill only the views their layout contains, and images go through an ImageLoader with a default
 * drawable.
 */
package dk.jaldedex.common.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import dk.jaldedex.common.data.ContentGroup;
import dk.jaldedex.common.data.ImageLoader;
import dk.jaldedex.common.data.SocialRecord;
import dk.jaldedex.common.data.SocialStream;
import dk.jaldedex.lib.R;

import java.text.SimpleDateFormat;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Adapter for {@link ListView} or {@link GridView} which use
 * {@link StickyListHeadersListView} in the view.
 * 
 */
public class SocialListAdapter extends BaseAdapter implements StickyListHeadersAdapter {

	private final LayoutInflater mInflater;
	/**
	 * Either the stream passed in, when unfiltered or null, or a new stream holding only the
	 * records of this screen's network.
	 */
	private SocialStream mData;
	private Context mContext;
	private ContentGroup mConfig;

	// local data
	private ImageLoader mImageLoader;
	/**
	 * Formats as abbreviated month, day, then 24-hour hour and minute, in the default locale.
	 */
	private SimpleDateFormat mDataFormatter = new SimpleDateFormat("MMM d, HH:mm");

	public SocialListAdapter(Context c, ContentGroup config, SocialStream data) {
		mContext = c;
		mConfig = config;
		// Needs mConfig already set, since setData calls getStreamType.
		setData(data);

		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mImageLoader = new ImageLoader(mContext.getApplicationContext(), R.drawable.social_default, true, false);
	}

	// 0 facebook, 1 twitter, 2 instagram, 3 youtube, 4 flickr, 6 all streams
	private int getStreamType() {
		// Names are compared ignoring case; any name other than the five networks gives the mixed
		// type, which keeps every record.
		if (mConfig.getName().equalsIgnoreCase("facebook"))
			return SocialStream.STREAM_TYPE_FB;
		else if (mConfig.getName().equalsIgnoreCase("twitter"))
			return SocialStream.STREAM_TYPE_TWITTER;
		else if (mConfig.getName().equalsIgnoreCase("instagram"))
			return SocialStream.STREAM_TYPE_INSTAGRAM;
		else if (mConfig.getName().equalsIgnoreCase("youtube"))
			return SocialStream.STREAM_TYPE_YOUTUBE;
		else if (mConfig.getName().equalsIgnoreCase("flickr"))
			return SocialStream.STREAM_TYPE_FLICKR;
		else
			return SocialStream.STREAM_TYPE_MIX;
	}

	private void setData(SocialStream data) {
		int streamType = getStreamType();

		// create a data list for this screen
		if (streamType == SocialStream.STREAM_TYPE_MIX || data == null)
			mData = data;
		else {
			// For a single network a new SocialStream is built and only records with the same
			// stream type are copied in, e.g. a twitter config keeps only Twitter records.
			mData = new SocialStream(streamType);
			for (SocialRecord item : data.getStream()) {
				if (item.getStreamType() == streamType)
					mData.getStream().add(item);
			}
		}
	}

	/**
	 * Replace the list data and refresh the list.
	 */
	public void reload(SocialStream data) {
		// Filters the new data again with the current config before notifying; a null stream
		// invalidates the list.
		setData(data);
		// update info
		if (data != null) {
			// update adapter
			notifyDataSetChanged();
		} else
			notifyDataSetInvalidated();
	}

	@Override
	public int getCount() {
		if (mData == null)
			return 0;
		else
			return mData.getStream().size();
	}

	@Override
	public Object getItem(int position) {
		// Expects mData to be non-null and the position below getCount.
		return mData.getStream().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// The platform's view recycling needs every type returned by getItemViewType to be below
		// this count.
		return 5;
	}

	@Override
	public int getItemViewType(int position) {

		return ((SocialRecord) getItem(position)).getStreamType();
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		HeaderViewHolder holder;

		if (convertView == null) {
			holder = new HeaderViewHolder();
			convertView = mInflater.inflate(R.layout.list_header, parent, false);
			holder.header = (TextView) convertView.findViewById(R.id.listHeader);
			convertView.setTag(holder);
		} else {
			holder = (HeaderViewHolder) convertView.getTag();
		}

		// Every header shows the header of the config's first section.
		holder.header.setText(mConfig.getSection(0).getHeader());

		return convertView;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// The layout is picked only when inflating; a recycled convertView has the same view type,
		// so it already has the matching layout.
		if (convertView == null) {
			holder = new ViewHolder();

			switch (getItemViewType(position)) {
			case SocialStream.STREAM_TYPE_FB:
				convertView = mInflater.inflate(R.layout.social_fb_item, parent, false);
				break;
			case SocialStream.STREAM_TYPE_INSTAGRAM:
				convertView = mInflater.inflate(R.layout.social_instagram_item, parent, false);
				break;
			case SocialStream.STREAM_TYPE_TWITTER:
				convertView = mInflater.inflate(R.layout.social_twitter_item, parent, false);
				break;
			case SocialStream.STREAM_TYPE_YOUTUBE:
				convertView = mInflater.inflate(R.layout.social_youtube_item, parent, false);
				break;
			case SocialStream.STREAM_TYPE_FLICKR:
				// Config layout 1 selects the alternate Flickr row.
				if (mConfig.getLayout() == 1)
					convertView = mInflater.inflate(R.layout.social_flickr_item_alt1, parent, false);
				else
					convertView = mInflater.inflate(R.layout.social_flickr_item, parent, false);
				break;
			default:
				convertView = mInflater.inflate(R.layout.social_instagram_item, parent, false);
				break;
			}

			// Views missing from the chosen layout come back null and are skipped by the null
			// checks below.
			holder.auther = (TextView) convertView.findViewById(R.id.auther);
			holder.screenName = (TextView) convertView.findViewById(R.id.screenName);
			holder.date = (TextView) convertView.findViewById(R.id.date);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.detail = (TextView) convertView.findViewById(R.id.detail);
			holder.photoCount = (TextView) convertView.findViewById(R.id.photoCount);
			holder.viewCount = (TextView) convertView.findViewById(R.id.viewCount);
			holder.thumb = (ImageView) convertView.findViewById(R.id.thumb);
			holder.picture = (ImageView) convertView.findViewById(R.id.picture);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// set background color
		if (position % 2 > 0) {
			convertView.setBackgroundColor(mContext.getResources().getColor(R.color.cellBack1));
		} else {
			convertView.setBackgroundColor(mContext.getResources().getColor(R.color.cellBack2));
		}

		SocialRecord item = (SocialRecord) getItem(position);

		if (holder.auther != null) {
			holder.auther.setText(item.getAuther());
		}
		if (holder.screenName != null) {
			holder.screenName.setText(item.getScreenName());
		}

		// A missing publication date shows as an empty date text.
		String pubDate = "";
		if (item.getPubDate() != null) {
			pubDate = mDataFormatter.format(item.getPubDate());
		}
		if (holder.date != null) {
			holder.date.setText(pubDate);
		}

		if (holder.title != null) {
			holder.title.setText(item.getTitle());
		}
		if (holder.detail != null) {
			holder.detail.setText(item.getMessage());
		}

		if (holder.photoCount != null) {
			// A count of 3 shows as 3 photos; the view count below works the same way.
			holder.photoCount.setText(String.format("%d %s", item.getPhotoCount(), "photos"));
		}
		if (holder.viewCount != null) {
			holder.viewCount.setText(String.format("%d %s", item.getViewCount(), "views"));
		}

		// An empty profile URL shows the default image in the thumb.
		if (holder.thumb != null) {
			mImageLoader.DisplayImage(item.getProfilePicUrl(), holder.thumb);
		}
		// A non-empty picture URL is loaded, along with the alternate URL, and the picture view is
		// shown; the picture view must exist in every layout used for records that have a picture.
		if (item.getPictureUrl().length() > 0) {
			mImageLoader.DisplayImage(item.getPictureUrl(), item.getAltPictureUrl(), holder.picture);
			holder.picture.setVisibility(View.VISIBLE);
		} else if (item.getStreamType() == SocialStream.STREAM_TYPE_FB
				|| item.getStreamType() == SocialStream.STREAM_TYPE_TWITTER) {
			holder.picture.setVisibility(View.GONE);
		}
		return convertView;
	}

	@Override
	public long getHeaderId(int position) {
		// Constant id, so all rows share one header.
		return 1234;
	}

	class ViewHolder {
		TextView auther;
		TextView screenName;
		TextView date;
		TextView title;
		TextView detail;
		TextView photoCount;
		TextView viewCount;
		ImageView thumb;
		ImageView picture;
	}

	class HeaderViewHolder {
		TextView header;
	}

}
