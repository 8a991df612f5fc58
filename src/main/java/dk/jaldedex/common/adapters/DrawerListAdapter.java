/*
 * Feeds the navigation drawer list, where position 0 is a header showing the event logo and the
 * following positions are the rows of the ContentGroup's first section. Two view types keep header
 * and item views from being recycled into each other. Icon names from the data are turned into
 * drawable ids by reflection over R.drawable, and a failed lookup hides the icon instead of
 * failing the view. reload swaps in new data and refreshes the list.
 */
package dk.jaldedex.common.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import dk.jaldedex.common.data.ConfigEvent;
import dk.jaldedex.common.data.ContentGroup;
import dk.jaldedex.common.data.ContentRow;
import dk.jaldedex.lib.R;

import java.lang.reflect.Field;

public class DrawerListAdapter extends BaseAdapter {

    protected static final int TYPE_DRAWER_HEADER = 0;
    protected static final int TYPE_DRAWER_ITEM = 1;
    protected ContentGroup mDrawerData;
    protected Context mContext;
    /**
     * Optional. When it is null the header's logo is left as inflated.
     */
    protected ConfigEvent mConfigEvent;
    protected final LayoutInflater mInflater;

    public DrawerListAdapter(Context context, ContentGroup data) {
        mContext = context;
        mDrawerData = data;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public DrawerListAdapter(Context context, ContentGroup data, ConfigEvent eventData) {
        mContext = context;
        mDrawerData = data;
        mConfigEvent = eventData;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Both data sources are replaced together before notifying, so the list redraws with the new
     * rows and logo in one pass.
     */
    public void reload(ContentGroup data, ConfigEvent eventData) {
        mDrawerData = data;
        mConfigEvent = eventData;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {

        // With no data, or no first section, the drawer is empty, and then even the header is not
        // shown.
        if (mDrawerData == null)
            return 0;

        if (mDrawerData.getSection(0) == null)
            return 0;

        // A first section of 5 rows gives a count of 6.
        return mDrawerData.getSection(0).getRows().size() + 1; // Plus one for the header
    }

    @Override
    public Object getItem(int position) {

        // Positions are shifted by one for the header, so position 3 returns row 2. Position 0
        // returns null.
        if (position > 0)
            return mDrawerData.getSection(0).getRow(position - 1);
        else
            return null;
    }

    @Override
    public int getItemViewType(int position) {
        // Since the item id is the position, position 0 is the header and every other position is
        // an item.
        if (getItemId(position) > 0)
            return TYPE_DRAWER_ITEM;
        else
            return TYPE_DRAWER_HEADER;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of type constants, because the list keeps a separate recycling
        // pool for each type.
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // The list only passes a recycled view of the same type, so the cast of the tag's holder
        // matches the layout.
        int type = this.getItemViewType(position);
        switch (type) {
            case TYPE_DRAWER_HEADER:
                // Get a view to inflate
                if (convertView == null) {
                    holder = new ViewHolder();
                    convertView = mInflater.inflate(R.layout.drawer_list_header, parent, false);
                    holder.icon = (ImageView) convertView.findViewById(R.id.drawer_logo);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                // Set the logo of the app
                if (mConfigEvent != null) {
                    // The icon is made visible first so a recycled header that earlier failed a
                    // lookup shows again when the logo is found.
                    try {
                        holder.icon.setVisibility(View.VISIBLE);
                        // The event thumb is the field name of a drawable in R.drawable.
                        int id = getResourceId(mConfigEvent.getThumb(), R.drawable.class);
                        holder.icon.setImageResource(id);
                    } catch (Exception e) {
                        holder.icon.setVisibility(View.GONE);
                    }
                }
                break;
            case TYPE_DRAWER_ITEM:
                // Get a view to inflate
                if (convertView == null) {
                    holder = new ViewHolder();
                    convertView = mInflater.inflate(R.layout.drawer_list_item, parent, false);
                    holder.title = (TextView) convertView.findViewById(R.id.drawer_title);
                    holder.icon = (ImageView) convertView.findViewById(R.id.drawer_icon);

                    // Primary colours are set at inflation, and they are set again for each row
                    // below since an alert style may have changed them.
                    holder.title.setTextColor(mContext.getResources().getColor(R.color.textColorPrimary));
                    holder.icon.setColorFilter(mContext.getResources().getColor(R.color.textColorPrimary));

                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                // Fill the cell with data
                final ContentRow row = (ContentRow) getItem(position);
                holder.title.setText(row.getTitle());

                // An empty thumb, or a name with no matching drawable, hides the icon.
                if (row.getThumb().length() > 0) {
                    try {
                        holder.icon.setVisibility(View.VISIBLE);
                        int id = getResourceId(row.getThumb(), R.drawable.class);
                        holder.icon.setImageResource(id);
                    } catch (Exception e) {
                        holder.icon.setVisibility(View.GONE);
                    }
                } else {
                    holder.icon.setVisibility(View.GONE);
                }

                // Add style if it is an alert
                if (row.getExtra().equalsIgnoreCase("alert")) {
                    holder.title.setTextColor(mContext.getResources().getColor(R.color.textColorAlert));
                    holder.icon.setColorFilter(mContext.getResources().getColor(R.color.textColorAlert));
                } else {
                    // Non-alert rows get primary colours back explicitly, because a recycled view
                    // may still carry the alert colour.
                    holder.title.setTextColor(mContext.getResources().getColor(R.color.textColorPrimary));
                    holder.icon.setColorFilter(mContext.getResources().getColor(R.color.textColorPrimary));
                }

                break;
            default:
                break;
        }
        return convertView;
    }

    /**
     * Reads the static int field named pVariableName from the given R class, so "ic_menu" yields
     * the value of R.drawable.ic_menu. For a static field the argument to getInt is ignored. Any
     * lookup failure is rethrown as a RuntimeException holding the cause, and the callers above
     * catch it to hide the icon.
     */
    public static int getResourceId(String pVariableName, Class<?> pResourcename) {
        try {
            Field idField = pResourcename.getDeclaredField(pVariableName);
            return idField.getInt(idField);
        } catch (Exception e) {
            throw new RuntimeException("No resource ID found for: "
                    + pVariableName + " / " + pResourcename, e);
        }
    }

    class ViewHolder {
        TextView title;
        ImageView icon;
    }
}
