/*
 * Lists the rows of one schedule group under sticky headers and opens a tapped row in
 * WebViewActivity. The group travels in the fragment's argument bundle as a Parcelable, set by
 * newInstance before the fragment is attached. onCreateView only builds the list, and the adapter
 * is bound in onActivityCreated, once the hosting activity exists to serve as its context.
 */
package dk.jaldedex.common.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import dk.jaldedex.common.adapters.ProgramListAdapter;
import dk.jaldedex.common.data.ContentGroup;
import dk.jaldedex.common.data.ContentRow;
import dk.jaldedex.lib.R;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ProgramFragment extends Fragment implements AdapterView.OnItemClickListener {

	public static final String ARG_PROGRAM_GROUP = "program_group";

	private StickyListHeadersListView mStickyList;
	ProgramListAdapter mAdapter;

	static ProgramFragment newInstance(ContentGroup programGroup) {
		ProgramFragment f = new ProgramFragment();

		// Supply the program group as an argument.
		Bundle args = new Bundle();
		// Kept in arguments rather than in a field so the group comes back when the system
		// recreates the fragment.
		args.putParcelable(ARG_PROGRAM_GROUP, programGroup);
		f.setArguments(args);

		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.sticky_header_list, container, false);

		mStickyList = (StickyListHeadersListView) rootView.findViewById(R.id.list);
		mStickyList.setEmptyView(rootView.findViewById(R.id.empty));
		return rootView;
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle args = getArguments();
		ContentGroup group = args.getParcelable(ARG_PROGRAM_GROUP);

		mAdapter = new ProgramListAdapter(getActivity(), group);
		mStickyList.setAdapter(mAdapter);
		mStickyList.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ContentRow row = (ContentRow)mAdapter.getItem(position);
		Intent singleScheduleDetailIntent = new Intent(getActivity(), WebViewActivity.class);
		// A row with an empty title takes its section's header as the web view title instead.
		if (row.getTitle().length() > 0) {
			singleScheduleDetailIntent.putExtra("dk.jaldedex.title", row.getTitle());
		} else {
			singleScheduleDetailIntent.putExtra("dk.jaldedex.title", mAdapter.getSection(position).getHeader());
		}
		singleScheduleDetailIntent.putExtra("dk.jaldedex.url_string", row.getUrl());
		startActivity(singleScheduleDetailIntent);
		// Uses the same fade-in transition as the activities that open detail screens.
		getActivity().overridePendingTransition(R.anim.fade_in, R.anim.hold);
	}

}
