/*
 * Renders result rows for a list with sticky headers, on top of ResultListAdapter, whose inherited
 * fields (mEvent, mResultType, mSplitDistance, mInflater, mContext) it reads. getView switches on
 * the item view type. Front-runner rows go back to the base class, and result rows fill six
 * columns whose content, alignment and width come from the event config's field layout. Load-more
 * rows ask the context for more results. Headers show the split distance when one is set,
 * otherwise the runner's own timing point or last distance name.
 */
package dk.jaldedex.common.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dk.jaldedex.athletetracker.R;
import dk.jaldedex.common.activities.ResultFragment;
import dk.jaldedex.common.data.EventConfigField;
import dk.jaldedex.common.data.Runner;

import java.util.List;

/**
 * Adapter for {@link ListView} or {@link GridView} which use
 * {@link StickyListHeadersListView} in the view.
 * 
 */
public class ResultListAdapterExt extends ResultListAdapter {

	/**
	 * Caches the six column views of a result row so a recycled row skips the findViewById
	 * lookups; field1 to field6 map to entries 0 to 5 of the field layout.
	 */
	static class ViewHolder {
		TextView field1;
		TextView field2;
		TextView field3;
		TextView field4;
		TextView field5;
		TextView field6;
	}

	static class HeaderViewHolder {
		TextView distance;
	}

	public ResultListAdapterExt(Context c, int resultType) {
		super(c, resultType);
	}

	/**
	 * Called on every result row bind. mEvent and its config must already be set, and a non-null
	 * list must hold at least six entries, because getView indexes 0 to 5 without checking the
	 * size.
	 */
	public List<EventConfigField> getFieldLayout() {
		// result type 13 shows the favorites layout
		if (mResultType == ResultFragment.RESULT_FRAGMENT_TYPE_FAVORITES)
			return mEvent.getConfig().getFavoritesLayout();
		else
			return mEvent.getConfig().getLeaderBoardLayout();
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		HeaderViewHolder holder;

		if (convertView == null) {
			holder = new HeaderViewHolder();
			convertView = mInflater.inflate(R.layout.list_header, parent, false);
			holder.distance = (TextView) convertView.findViewById(R.id.listHeader);
			convertView.setTag(holder);
		} else {
			holder = (HeaderViewHolder) convertView.getTag();
		}

		// A non-null split distance labels every header the same, so per-runner titles are only
		// used when it is null.
		if (mSplitDistance != null)
			holder.distance.setText(mSplitDistance);
		else {
			Runner data = (Runner) getItem(position);
			// An empty timing point title falls back to the last distance name of the runner at
			// this position.
			if (data.getTimingPointTitle().length() > 0)
				holder.distance.setText(data.getTimingPointTitle());
			else
				holder.distance.setText(data.getResults().getLastDistanceName(true));
		}

		return convertView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		int itemType = getItemViewType(position);

		// Type 1 is a runner row and type 2 the load-more row; the front-runner row (type 0) is the
		// base adapter's.
		switch (itemType) {

		case TYPE_FRONT_RUNNER:
			return super.getView(position, convertView, parent);

		case TYPE_RESULTS:
			List<EventConfigField> fieldLayout = getFieldLayout();

			// Gravity and layout params are applied only when a row is first inflated; a recycled
			// row keeps the ones it was created with, while its text is set again below.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(dk.jaldedex.lib.R.layout.fields_item, parent, false);
				holder.field1 = (TextView) convertView.findViewById(dk.jaldedex.lib.R.id.field1);
				holder.field2 = (TextView) convertView.findViewById(dk.jaldedex.lib.R.id.field2);
				holder.field3 = (TextView) convertView.findViewById(dk.jaldedex.lib.R.id.field3);
				holder.field4 = (TextView) convertView.findViewById(dk.jaldedex.lib.R.id.field4);
				holder.field5 = (TextView) convertView.findViewById(dk.jaldedex.lib.R.id.field5);
				holder.field6 = (TextView) convertView.findViewById(dk.jaldedex.lib.R.id.field6);

				// With a null layout the columns keep the alignment and size from the inflated
				// XML, and no text is set on them.
				if (fieldLayout != null) {
				holder.field1.setGravity(fieldLayout.get(0).getTextAlign());
				holder.field2.setGravity(fieldLayout.get(1).getTextAlign());
				holder.field3.setGravity(fieldLayout.get(2).getTextAlign());
				holder.field4.setGravity(fieldLayout.get(3).getTextAlign());
				holder.field5.setGravity(fieldLayout.get(4).getTextAlign());
				holder.field6.setGravity(fieldLayout.get(5).getTextAlign());

				holder.field1.setLayoutParams(fieldLayout.get(0).getLayoutParams());
				holder.field2.setLayoutParams(fieldLayout.get(1).getLayoutParams());
				holder.field3.setLayoutParams(fieldLayout.get(2).getLayoutParams());
				holder.field4.setLayoutParams(fieldLayout.get(3).getLayoutParams());
				holder.field5.setLayoutParams(fieldLayout.get(4).getLayoutParams());
				holder.field6.setLayoutParams(fieldLayout.get(5).getLayoutParams());
				}

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Even positions get cellBack1 and odd ones cellBack2, e.g. position 4 uses cellBack1
			// and position 5 uses cellBack2.
			if (position % 2 == 0) {
				convertView.setBackgroundColor(mContext.getResources().getColor(R.color.cellBack1));
			} else {
				convertView.setBackgroundColor(mContext.getResources().getColor(R.color.cellBack2));
			}

			Runner data = (Runner) getItem(position);

			// set data
			if (fieldLayout != null) {
				// Each column's getData() value selects which runner field is shown in that
				// column.
				holder.field1.setText(data.getFieldValue(fieldLayout.get(0).getData()));
				holder.field2.setText(data.getFieldValue(fieldLayout.get(1).getData()));
				holder.field3.setText(data.getFieldValue(fieldLayout.get(2).getData()));
				holder.field4.setText(data.getFieldValue(fieldLayout.get(3).getData()));
				holder.field5.setText(data.getFieldValue(fieldLayout.get(4).getData()));
				holder.field6.setText(data.getFieldValue(fieldLayout.get(5).getData()));
			}
			break;

		case TYPE_LOAD_MORE:
			// More results are requested each time this row is bound, so scrolling it back into
			// view asks again; the row is inflated fresh every time instead of reusing
			// convertView.
			mContext.loadMoreResults();
			convertView = mInflater.inflate(R.layout.load_more_item, parent, false);
			if (position % 2 == 0) {
				convertView.setBackgroundColor(mContext.getResources().getColor(R.color.cellBack1));
			} else {
				convertView.setBackgroundColor(mContext.getResources().getColor(R.color.cellBack2));
			}
			break;
		}
		return convertView;
	}
}
