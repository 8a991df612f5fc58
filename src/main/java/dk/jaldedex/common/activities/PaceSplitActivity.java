/*
 * Shows the pace splits for one race in a list with sticky headers. PaceSplitAdapter builds the
 * rows from the distance, race time and pace that PaceActivity put in the intent. When an extra is
 * missing, its value falls back to 0.
 */
package dk.jaldedex.common.activities;

import android.content.Intent;
import android.os.Bundle;

import dk.jaldedex.common.adapters.PaceSplitAdapter;
import dk.jaldedex.lib.R;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class PaceSplitActivity extends BaseDrawerActivity {

	/**
	 * Keys shared with PaceActivity; the distance is read as an int and the time and pace as
	 * doubles, matching how they were put.
	 */
	public static final String EXTRA_PACE_SPLIT_DIST = "pace_split_dist";
	public static final String EXTRA_PACE_SPLIT_TIME = "pace_split_time";
	public static final String EXTRA_PACE_SPLIT_PACE = "pace_split_pace";

	private StickyListHeadersListView mStickyList;
	private PaceSplitAdapter mAdapter;
	private int mDistance;
	private double mPace;
	private double mRacetime;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sticky_header_list);
		
		setDefaultTitle(R.string.pace_split_title);
		
		try {
			Intent intent = getIntent();
			// A missing extra yields the 0 default rather than an exception.
			mDistance = intent.getIntExtra(EXTRA_PACE_SPLIT_DIST, 0);
			mRacetime = intent.getDoubleExtra(EXTRA_PACE_SPLIT_TIME, 0);
			mPace     = intent.getDoubleExtra(EXTRA_PACE_SPLIT_PACE, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
				
		// Get the ListView and set everything up
		mStickyList = (StickyListHeadersListView) findViewById(R.id.list);
		// The empty view is shown whenever the adapter has no rows.
		mStickyList.setEmptyView(findViewById(R.id.empty));
		
		// Setup custom adapter and hook to list view
		mAdapter = new PaceSplitAdapter(this, mDistance, mRacetime, mPace);
		mStickyList.setAdapter(mAdapter);

	}
}
