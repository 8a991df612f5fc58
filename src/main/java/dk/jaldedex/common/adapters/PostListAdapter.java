/*
 * Presents a ContentGroup's sections as one flat list of post rows, each section under its own
 * sticky header. Every position-based method walks the sections in order and subtracts each
 * section's row count until the position falls inside one. That walk maps a flat position to a
 * section index, to a row index within that section, or to the row itself. Header views show the
 * section's header text. Row views show title, details and a thumbnail through an ImageLoader,
 * with striping that restarts in each section.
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
import dk.jaldedex.common.data.ContentRow;
import dk.jaldedex.common.data.ContentSection;
import dk.jaldedex.common.data.ImageLoader;
import dk.jaldedex.lib.R;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class PostListAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    /**
     * Read on every call rather than cached, so counts and lookups follow the group's sections as
     * they are at that moment.
     */
    private ContentGroup mData;
    private final LayoutInflater mInflater;
    private Context mContext;
    private ImageLoader mImageLoader;

    public PostListAdapter(Context context, ContentGroup data) {
        mContext = context;
        mData = data;
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mImageLoader = new ImageLoader(context.getApplicationContext(), true, false);
    }

    @Override
    public int getCount() {
        int l = 0;
        for (ContentSection c: mData.getSections()) {
            l += c.getRows().size();
        }
        return l;
    }

    /**
     * For sections of 3 and 2 rows, position 4 passes the first section (4 - 3 = 1) and lands in
     * section 1. A position at or past getCount() falls out of the loop and yields 0.
     */
    public int getSectionId(int position) {
        int i = 0;
        for (; i < mData.getSections().size(); i++) {
            int m = mData.getSection(i).getRows().size();
            if (position < m) {
                return i;
            }
            position -= m;
        }
        return 0;
    }

    /**
     * Returns the index inside the position's own section (position 4 gives 1 in the example
     * above), or 0 past the end.
     */
    public long getSectionItemId(int position) {
        for (ContentSection c: mData.getSections()) {
            int m = c.getRows().size();
            if (position < m) {
                return position;
            }
            position -= m;
        }
        return 0;
    }

    public ContentSection getSection(int position) {
        return mData.getSection(getSectionId(position));
    }

    @Override
    public Object getItem(int position) {
        for (ContentSection c: mData.getSections()) {
            int m = c.getRows().size();
            if (position < m) {
                return c.getRows().get(position);
            }
            position -= m;
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public long getHeaderId(int position) {
        return getSectionId(position);
    }

    class HeaderViewHolder {
        TextView header;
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

        // Resolves the section through getSectionId, so a recycled header is always relabelled for
        // the position asked about.
        holder.header.setText(getSection(position).getHeader());
        return convertView;

    }

    class ViewHolder {
        TextView title, details;
        ImageView thumb;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A ViewHolder keeps references to children views to avoid unneccessary calls
        // to findViewById() on each row.
        ViewHolder holder;

        // When convertView is not null, we can reuse it directly, there is no need
        // to re-inflate it. We only inflate a new View when the convertView supplied
        // by ListView is null.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.post_list_item, parent, false);
            holder.title = (TextView) convertView.findViewById(R.id.post_title);
            holder.details = (TextView) convertView.findViewById(R.id.post_details);
            holder.thumb = (ImageView) convertView.findViewById(R.id.post_thumb);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Parity is taken inside the section, so odd rows get cellBack1, even rows cellBack2, and
        // each section starts on cellBack2.
        if (getSectionItemId(position) % 2 > 0) {
            convertView.setBackgroundColor(mContext.getResources().getColor(R.color.cellBack1));
        } else {
            convertView.setBackgroundColor(mContext.getResources().getColor(R.color.cellBack2));
        }

        // Bind the data efficiently with the holder.
        ContentRow item = (ContentRow)getItem(position);
        holder.title.setText(item.getTitle());
        holder.details.setText(item.getDetails());

        // getThumb() must be non-null here. Both branches pass the default drawable to the loader;
        // an empty thumb is sent as an empty string.
        if (item.getThumb().length() > 0) {
            mImageLoader.DisplayImage(item.getThumb(), R.drawable.post_default, holder.thumb);
        } else {
            mImageLoader.DisplayImage("", R.drawable.post_default, holder.thumb);
        }

        return convertView;
    }
}
