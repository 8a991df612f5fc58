/*
 * Shows one social stream as a list with sticky headers and pull-to-refresh, and opens a tapped
 * record either in PhotoSetActivity or in an outside viewer. The content group and stream go into
 * the fragment arguments in newInstance and are read back in onCreate. onCreateView builds the
 * list and refresh layout, and onActivityCreated then attaches the adapter to that list, so the
 * two must run in that order. A pull asks the hosting SocialActivity to reload, and the spinner
 * keeps running until setStreamData is called or the device turns out to be offline.
 */
package dk.jaldedex.common.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import dk.jaldedex.common.adapters.SocialListAdapter;
import dk.jaldedex.common.data.ContentGroup;
import dk.jaldedex.common.data.SocialRecord;
import dk.jaldedex.common.data.SocialStream;
import dk.jaldedex.lib.R;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class SocialFragment extends Fragment implements AdapterView.OnItemClickListener, OnRefreshListener {
    public static final String ARG_SOCIAL_GROUP = "social_group";
    public static final String ARG_SOCIAL_STREAM = "social_stream";

    /**
     * Set in onCreate from getActivity(), so the fragment must be hosted by a SocialActivity or
     * the cast fails.
     */
    private SocialActivity                  mContext = null;
    private ContentGroup                    mConfig = null;
    private SocialStream                    mStreamData = null;
    private StickyListHeadersListView       mStickyList = null;
    private PullToRefreshLayout             mPullToRefreshLayout;
    private SocialListAdapter               mAdapter = null;

    /**
     * Both values are stored as parcelables in the arguments, so they come back when the system
     * recreates the fragment. config must not be null, because its name is read for the log line.
     */
    static SocialFragment newInstance(ContentGroup config, SocialStream stream) {
        SocialFragment   f = new SocialFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_SOCIAL_GROUP, config);
        args.putParcelable(ARG_SOCIAL_STREAM, stream);
        f.setArguments(args);

        Log.d("DEBUG", String.format("Created SocialFragment (%s)", config.getName()));

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();

        mContext = (SocialActivity) getActivity();
        mConfig = args.getParcelable(ARG_SOCIAL_GROUP);
        mStreamData = args.getParcelable(ARG_SOCIAL_STREAM);
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.ptr_sticky_header_list, container, false);
        mStickyList = (StickyListHeadersListView) v.findViewById(R.id.list);
        mStickyList.setEmptyView(v.findViewById(R.id.empty));
        mPullToRefreshLayout = (PullToRefreshLayout) v.findViewById(R.id.ptr_layout);
        // Pull to refresh is disabled for stream type 4
        mPullToRefreshLayout.setEnabled(mStreamData.getStreamType() != SocialStream.STREAM_TYPE_FLICKR);

        StickyListViewDelegate delegate = new StickyListViewDelegate();

        // The delegate is needed because the sticky list wraps an inner list, and the library
        // checks that inner list to decide when a pull may start.
        ActionBarPullToRefresh.from(getActivity())
                .theseChildrenArePullable(mStickyList)
                .useViewDelegate(StickyListHeadersListView.class, delegate)
                .listener(this)
                .setup(mPullToRefreshLayout);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Needs mStickyList, which onCreateView has already set.
        mAdapter = new SocialListAdapter(getActivity(), mConfig, mStreamData);
        mStickyList.setAdapter(mAdapter);
        mStickyList.setOnItemClickListener(this);
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        // The hint can arrive before the fragment is added or its view exists, so the list is only
        // touched when both are true; becoming visible scrolls back to the first row.
        if (visible && isAdded() && mStickyList != null) {
            mStickyList.setSelection(0);
        }
    }

    @Override
    public void onRefreshStarted(View view) {
        // This is called when a refresh is initiated
        mContext.reload(mStreamData.getStreamType());

        // Offline, no new data will arrive to end the refresh, so the spinner is stopped here.
        if (! mContext.isConnected()) {
            mPullToRefreshLayout.setRefreshComplete();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        SocialRecord item = (SocialRecord)mAdapter.getItem(position);

        // Only STREAM_TYPE_FLICKR records in a group whose layout value is 1 open the photo set
        // screen, which also receives row 2 of the group's first section; every other record opens
        // its link with ACTION_VIEW.
        if (item.getStreamType() == SocialStream.STREAM_TYPE_FLICKR && mConfig.getLayout() == 1) {
            Intent intent = new Intent(getActivity().getApplicationContext(), PhotoSetActivity.class);
            intent.putExtra("dk.jaldedex.photoset_info", item);
            intent.putExtra("dk.jaldedex.photoset_config", mConfig.getSection(0).getRow(2));
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.fade_in, R.anim.hold);
        } else {
            Log.d("DEBUG", String.format("onItemClick: %s", item.getLink()));
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.getLink()));
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.fade_in, R.anim.hold);
        }

        ((BaseActivity)getActivity()).logPageOpen(item.getPostId(), item.getStreamTypeName(), item.getTitle());
    }

    public void setStreamData(SocialStream data) {
        // Calls made while the fragment is not added are dropped, so mAdapter and the refresh
        // layout are never used before they exist.
        if (isAdded()) {
            mStreamData = data;
            mAdapter.reload(mStreamData);
            mPullToRefreshLayout.setRefreshComplete();
        }
    }

}
