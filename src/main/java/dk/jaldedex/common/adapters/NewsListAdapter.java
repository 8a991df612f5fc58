/*
 * Shows a list of NewsItem under one sticky header, whose text is the config row's title. Each row
 * gives a title, a date and a thumbnail loaded through ImageLoader. The data starts unset, so the
 * list stays empty until reload is called with a list. The config's type picks both the row layout
 * and the default image: "external", in any letter case, uses the ext layout and drawable, and any
 * other type uses the plain ones.
 */
package dk.jaldedex.common.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import dk.jaldedex.common.data.ContentRow;
import dk.jaldedex.common.data.ImageLoader;
import dk.jaldedex.common.data.NewsData.NewsItem;
import dk.jaldedex.lib.R;

import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class NewsListAdapter extends BaseAdapter implements StickyListHeadersAdapter {
	private Context mContext;
	private final LayoutInflater mInflater;
	private List<NewsItem> mData;
	private ContentRow mConfig;
	private ImageLoader mImageLoader;
	
	public NewsListAdapter(Context context, ContentRow config) {
		this.mContext = context;
		this.mConfig = config;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The loader is given the application context rather than the context passed to this
		// adapter.
		mImageLoader = new ImageLoader(mContext.getApplicationContext(), true, false);
	}
	
	public void reload(List<NewsItem> data) {
		this.mData = data;
		
		if (mData != null) {
			notifyDataSetChanged();
		} else {
			notifyDataSetInvalidated();
		}
	}

	@Override
	public int getCount() {
		// Before the first reload, or after reload(null), the list has no rows.
		if (mData == null) return 0;
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		// Expects loaded data and a position below getCount, since List.get throws for an index
		// out of range.
		return (NewsItem)mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public long getHeaderId(int position) {
		// A constant id puts every row under the single header.
		return (long) 1234;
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

		holder.header.setText(mConfig.getTitle());

		return convertView;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			View view;

			holder = new ViewHolder();
			// The layout is chosen only when a view is first inflated, and recycled views keep
			// theirs. mConfig's type must therefore stay the same for the adapter's whole life.
			if (mConfig.getType().equalsIgnoreCase("external")) {
				view = mInflater.inflate(R.layout.news_feed_ext_item, parent, false);
			} else {
				view = mInflater.inflate(R.layout.news_feed_item, parent, false);
			}

		    holder.title = (TextView) view.findViewById(R.id.title);
		    holder.date = (TextView) view.findViewById(R.id.date);
			holder.thumb = (ImageView) view.findViewById(R.id.thumb);

		    view.setTag(holder);

			convertView = view;
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Rows alternate colours by flat position: odd positions get cellBack1 and even positions
		// get cellBack2.
		if (position % 2 > 0) {
			convertView.setBackgroundColor(mContext.getResources().getColor(R.color.cellBack1));
		} else {
			convertView.setBackgroundColor(mContext.getResources().getColor(R.color.cellBack2));
		}
		
		NewsItem item = (NewsItem) getItem(position);
		
		holder.title.setText(item.getTitle());
		holder.date.setText(item.getDate());
		
		if (mConfig.getType().equalsIgnoreCase("external")) {
			// Prefers the thumbnail URL, then the full image URL. With neither, an empty URL is
			// passed together with the default drawable.
			if (item.getThumbUrl().length() > 0) {
				mImageLoader.DisplayImage(item.getThumbUrl(), R.drawable.ext_news_default, holder.thumb);
			} else if (item.getImageUrl().length() > 0) {
				mImageLoader.DisplayImage(item.getImageUrl(), R.drawable.ext_news_default, holder.thumb);
			} else {
				mImageLoader.DisplayImage("", R.drawable.ext_news_default, holder.thumb);
			}
		} else {
			if (item.getThumbUrl().length() > 0) {
				mImageLoader.DisplayImage(item.getThumbUrl(), R.drawable.news_default, holder.thumb);
			} else if (item.getImageUrl().length() > 0) {
				mImageLoader.DisplayImage(item.getImageUrl(), R.drawable.news_default, holder.thumb);
			} else {
				mImageLoader.DisplayImage("", R.drawable.news_default, holder.thumb);
			}
		}
		
		return convertView;
	}
 
	class HeaderViewHolder {
		TextView header;
	}
	
	class ViewHolder {
		TextView title;
		TextView date;
		ImageView thumb;
	}
}
