/*
 * Shows a social stream's photos as grid cells, each an image loaded from the record's picture URL
 * through ImageLoader. The constructor computes the cell height once from the screen width, and
 * getView applies it to newly inflated cells. reload swaps the stream and tells the list whether
 * to refresh or drop its views.
 */
package dk.jaldedex.common.adapters;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import dk.jaldedex.common.data.ContentRow;
import dk.jaldedex.common.data.ImageLoader;
import dk.jaldedex.common.data.SocialRecord;
import dk.jaldedex.common.data.SocialStream;
import dk.jaldedex.lib.R;

public class PhotoSetGridAdapter extends BaseAdapter {
	private Activity mContext;
	private SocialStream mData;
	private final LayoutInflater mInflater;
	private int mGridSize;
	private ImageLoader mImageLoader;

	public PhotoSetGridAdapter(Context context, ContentRow card, SocialStream data) {
		super();

		// context must be an Activity, since its window manager is needed to read the display
		// metrics.
		mContext = (Activity) context;
		mData = data;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mImageLoader = new ImageLoader(context.getApplicationContext(), R.drawable.social_default, true, false);
        
        DisplayMetrics dm = new DisplayMetrics();
		mContext.getWindowManager().getDefaultDisplay().getMetrics(dm);
		float density = dm.density;
		// Cell height is the screen width minus a 20 dp gap, divided by three. Example: 1080 px
		// wide at density 3 gives a gap of 60 and cells of (1080 - 60) / 3 = 340 px.
		int gap = (int) (20 * density);
		mGridSize = (dm.widthPixels - gap) / 3;
	}

	public void reload(SocialStream data) {
		mData = data;
		
		// A null stream invalidates the list, and getCount then reports 0; otherwise views are
		// refreshed in place.
		if (mData != null)
			notifyDataSetChanged();
		else
			notifyDataSetInvalidated();
	}

	@Override
	public int getCount() {
		return (mData == null ? 0 : mData.getStream().size());
	}

	@Override
	public Object getItem(int position) {
		return mData.getStream().get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = new View(mContext);
			convertView = mInflater.inflate(R.layout.photoset_grid_item, parent, false);
			ImageView imageView = (ImageView) convertView.findViewById(R.id.grid_image);

			//resize the height of the ImageView
			int width = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
			// The height is applied only to newly inflated cells; recycled cells keep the one they
			// already have.
			int height = mGridSize;
			AbsListView.LayoutParams parms = new AbsListView.LayoutParams(width, height);
			imageView.setLayoutParams(parms);
		}

		SocialRecord photo = (SocialRecord) getItem(position);
		ImageView imageView = (ImageView) convertView.findViewById(R.id.grid_image);
		mImageLoader.DisplayImage(photo.getPictureUrl(), imageView);
		return convertView;
	}

}
