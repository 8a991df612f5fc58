/*
 * Lists cumulative split times for a race of mDistance metres, one row per started kilometre,
 * under a single fixed header. Each full kilometre shows km times mPace seconds. When the distance
 * is not a whole number of kilometres, the final row shows the full distance with the whole race
 * time.
 */
package dk.jaldedex.common.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import dk.jaldedex.lib.R;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class PaceSplitAdapter extends BaseAdapter implements StickyListHeadersAdapter {
	private Context mContext;
	private final LayoutInflater mInflater;
	private int mDistance = 0;
	private double mRacetime = 0, mPace = 0;
	
	public PaceSplitAdapter(Context context, int distance, double racetime, double pace) {
		mContext = context;
		mDistance = distance;
		mRacetime = racetime;
		mPace = pace;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		// Counts started kilometres: 5000 m gives 5 rows and 5200 m gives 6. A distance of zero or
		// below gives no rows.
		if (mDistance > 0) {
			if (mDistance % 1000 > 0) {
				return (int)(mDistance / 1000) + 1;
			} else {
				return (int)(mDistance / 1000);
			}
		}
		
		return 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public long getHeaderId(int position) {
		// A constant header id keeps all splits under the one column header.
		return (long) 1234;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.pace_list_header, parent, false);
		}
		
		return convertView;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.pace_list_item, parent, false);
			
		    holder.distance = (TextView) convertView.findViewById(R.id.distance);
		    holder.time = (TextView) convertView.findViewById(R.id.time);
		    
		    convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		if (position % 2 > 0) {
			convertView.setBackgroundColor(mContext.getResources().getColor(R.color.cellBack1));
		} else {
			convertView.setBackgroundColor(mContext.getResources().getColor(R.color.cellBack2));
		}

		int km = position + 1;
		
		// Only the last row of a non-whole distance passes this test. For 5200 m, row 6 gives
		// 6000, which is greater than 5200.
		if (km * 1000 > mDistance) {
			// Last shorter interval
			holder.distance.setText(String.format("%.3f km", (float)(mDistance) / (float)(1000)));

			// Adding 0.5 before truncating rounds the race time to whole seconds.
			int paceTime = (int)(mRacetime + 0.5);

			// Times under an hour show as m:ss, and longer ones as h:mm:ss; for example, 3725 s
			// gives 1:02:05.
			if (paceTime < 3600) {
				holder.time.setText(String.format("%d:%02d", (int)(paceTime / 60), (int)(paceTime % 60)));
			} else {
				holder.time.setText(String.format("%d:%02d:%02d", (int)(paceTime / 3600), (int)((paceTime % 3600) / 60), (int)(paceTime % 60)));
			}

		} else {
			holder.distance.setText(String.format("%d km", km));
			
			// With mPace at 300 s per km, row 3 gives 900 s, shown as 15:00.
			int paceTime = (int)((double)km * mPace + 0.5);

			if (paceTime < 3600) {
				holder.time.setText(String.format("%d:%02d", (int)(paceTime / 60), (int)(paceTime % 60)));
			} else {
				holder.time.setText(String.format("%d:%02d:%02d", (int)(paceTime / 3600), (int)((paceTime % 3600) / 60), (int)(paceTime % 60)));
			}
		}
		
		return convertView;
	}
 
	class ViewHolder {
		TextView distance;
		TextView time;
	}
}
