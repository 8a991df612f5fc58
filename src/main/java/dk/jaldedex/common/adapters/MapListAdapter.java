/*
 * Joins two MapObject lists into one list under sticky headers, with mMapObjects first and
 * mStafetObjects after it. The header id is the item's type, so each list gets its own header.
 * Either list may be null, and a null list counts as empty. reload swaps in new lists and tells
 * the list view to refresh. Each row shows a title, an optional description and the marker
 * drawable MapData gives for the object's type.
 */
package dk.jaldedex.common.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import dk.jaldedex.common.data.MapData;
import dk.jaldedex.common.data.MapObject;
import dk.jaldedex.lib.R;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class MapListAdapter extends BaseAdapter implements StickyListHeadersAdapter {
	private Context mContext;
	private final LayoutInflater mInflater;
	private MapData mMapData;
	/**
	 * These type values are also used as header ids, so they must stay distinct.
	 */
	protected static final int TYPE_MAP_OBJECT = 0;
	protected static final int TYPE_STAFET_OBJECT = 1;
	private List<MapObject> mMapObjects = new ArrayList<MapObject>();
	private List<MapObject> mStafetObjects = new ArrayList<MapObject>();
	
	public MapListAdapter(Context context, List<MapObject> mapObjects, List<MapObject> stafetObjects, MapData mapData) {
		this.mContext = context;
		this.mMapData = mapData;
		this.mMapObjects = mapObjects;
		this.mStafetObjects = stafetObjects;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void reload(List<MapObject> mapObjects, List<MapObject> stafetObjects) {
		this.mMapObjects = mapObjects;
		this.mStafetObjects = stafetObjects;
		
		// When both lists are null there is no data at all, so the view is invalidated instead of
		// merely refreshed.
		if (mMapObjects == null && mStafetObjects == null) notifyDataSetInvalidated();
		else notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		int count = 0;
		if (mMapObjects != null) count += mMapObjects.size();
		if (mStafetObjects != null) count += mStafetObjects.size();

		return count;
	}

	/**
	 * Positions below the size of mMapObjects are type 0, and every other position is type 1,
	 * including any past the end. With 3 map objects, position 3 is type 1.
	 */
	public long getItemType(int position) {
		if (mMapObjects != null && position < mMapObjects.size()) return TYPE_MAP_OBJECT;
		return TYPE_STAFET_OBJECT;
	}
	
	@Override
	public Object getItem(int position) {
		if (mMapObjects != null) {
			if (position < mMapObjects.size()) return mMapObjects.get(position);
			
			// Shifts the position into the second list. With 3 map objects, position 4 becomes
			// index 1 of mStafetObjects.
			position -= mMapObjects.size();
		}

		if (mStafetObjects != null && position < mStafetObjects.size()) return mStafetObjects.get(position);
	
		return null;
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public long getHeaderId(int position) {
		return getItemType(position);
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

		if (getItemType(position) == TYPE_MAP_OBJECT) {
			holder.header.setText(R.string.map_places_label);
		} else {
			holder.header.setText(R.string.map_company_label);
		}
		
		return convertView;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.map_marker_item, parent, false);
			
		    holder.title = (TextView) convertView.findViewById(R.id.marker_title);
		    holder.description = (TextView) convertView.findViewById(R.id.marker_description);
		    holder.image = (ImageView) convertView.findViewById(R.id.marker_image);
		    
		    convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		MapObject mo = (MapObject) getItem(position);
		
		holder.title.setText(mo.getTitle());
		
		// An empty description hides its view so it leaves no gap. The view is made visible again
		// here because a recycled row may have had it hidden.
		if (mo.getDescription().length() > 0) {
			holder.description.setText(mo.getDescription());
			holder.description.setVisibility(View.VISIBLE);
		} else {
			holder.description.setVisibility(View.GONE);
		}
		
		// A value above zero is taken as a drawable resource id. Otherwise the image is hidden,
		// and it is shown again for recycled rows.
		if (mMapData.getMapMarkerDrawable(mo.getObjectType(), false) > 0) {
			holder.image.setImageResource(mMapData.getMapMarkerDrawable(mo.getObjectType(), false));
			holder.image.setVisibility(View.VISIBLE);
		} else {
			holder.image.setVisibility(View.GONE);
		}
		
		return convertView;
	}
 
	class HeaderViewHolder {
		TextView header;
	}
	
	class ViewHolder {
		TextView title;
		TextView description;
		ImageView image;
	}
}
