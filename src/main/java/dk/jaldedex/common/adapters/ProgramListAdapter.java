/*
 * Lists a ContentGroup's programme rows as one flat list with a sticky header per section. It uses
 * the same section walk as the post list to turn a flat position into a section, an in-section
 * index or a row. A row is clickable only when its URL is non-empty, and the caret icon follows
 * that same test. Each text field of a row is hidden when its text is empty, so missing parts take
 * no space.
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
import dk.jaldedex.lib.R;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class ProgramListAdapter extends BaseAdapter implements StickyListHeadersAdapter {
    ContentGroup mData;
    Context mContext;
    private final LayoutInflater mInflater;

    public ProgramListAdapter(Context context, ContentGroup data) {
        mContext = context;
        mData = data;
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // Total rows of all sections; headers add no positions.
        int l = 0;
        for (ContentSection c: mData.getSections()) {
            l += c.getRows().size();
        }
        return l;
    }

    @Override
    public Object getItem(int position) {
        // Subtracts each section's row count until the position fits; for sections of 2 and 4
        // rows, position 3 returns row 1 of the second section. Past the end it returns null.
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

    /**
     * Index of the section holding the position, found by the same subtraction; positions past the
     * end give 0.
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
     * Index of the row within its own section, used only for background striping; 0 past the end.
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
    public long getHeaderId(int position) {
        return getSectionId(position);
    }

    @Override
    public boolean isEnabled(int position) {
        // getItem must return a row with a non-null URL here, so the position has to be below
        // getCount().
        ContentRow item = (ContentRow)getItem(position);
        if (item.getUrl().length() > 0) {
            return true;
        }
        return false;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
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

        // Header text always comes from the position's section, so a reused header view shows the
        // right title.
        holder.header.setText(getSection(position).getHeader());
        return convertView;
    }

    class ViewHolder {
        TextView extra, title, details;
        ImageView caret;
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
            convertView = mInflater.inflate(R.layout.program_data, parent, false);
            holder.extra = (TextView) convertView.findViewById(R.id.program_time);
            holder.title = (TextView) convertView.findViewById(R.id.program_title);
            holder.details = (TextView) convertView.findViewById(R.id.program_description);
            holder.caret = (ImageView) convertView.findViewById(R.id.imageView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Stripes by index inside the section: odd rows cellBack1, even rows cellBack2, restarting
        // with each section.
        if (getSectionItemId(position) % 2 > 0) {
            convertView.setBackgroundColor(mContext.getResources().getColor(R.color.cellBack1));
        } else {
            convertView.setBackgroundColor(mContext.getResources().getColor(R.color.cellBack2));
        }

        // Bind the data efficiently with the holder.
        ContentRow item = (ContentRow)getItem(position);

        // Shows the caret exactly for rows that isEnabled reports as clickable, both testing for a
        // non-empty URL.
        if (item.getUrl().length() > 0) {
            holder.caret.setVisibility(View.VISIBLE);
        } else {
            holder.caret.setVisibility(View.GONE);
        }

        // Both visibility branches are set because a recycled view may still carry the previous
        // row's GONE or VISIBLE state.
        holder.extra.setText(item.getExtra());
        if (item.getExtra().length() > 0) {
            holder.extra.setVisibility(View.VISIBLE);
        } else {
            holder.extra.setVisibility(View.GONE);
        }

        // An empty title collapses its view, so a row can show only time and details.
        holder.title.setText(item.getTitle());
        if (item.getTitle().length() > 0) {
            holder.title.setVisibility(View.VISIBLE);
        } else {
            holder.title.setVisibility(View.GONE);
        }

        // getDetails() must be non-null, like extra and title above, or the length check fails.
        holder.details.setText(item.getDetails());
        if (item.getDetails().length() > 0) {
            holder.details.setVisibility(View.VISIBLE);
        } else {
            holder.details.setVisibility(View.GONE);
        }

        return convertView;
    }
}
