/*
 * Shows one news feed as a sticky-header list with pull-to-refresh, inside a NewsActivity tab. A
 * ContentRow passed in the arguments gives the feed URL, extra data and an open type. Loads go
 * through a LoaderManager loader with id 0, which wraps NewsDataLoader. onRefreshStarted, reload
 * and a visible page all restart that loader. Results replace the adapter's contents and end the
 * host's progress display. A tap opens the item in the external browser, in WebViewActivity by
 * URL, or in WebViewActivity as HTML built here, as chosen by the row's type.
 */
package dk.jaldedex.common.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import dk.jaldedex.common.adapters.NewsListAdapter;
import dk.jaldedex.common.data.ContentRow;
import dk.jaldedex.common.data.NewsData;
import dk.jaldedex.common.data.NewsDataLoader;
import dk.jaldedex.lib.R;

import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class NewsFragment extends Fragment implements AdapterView.OnItemClickListener, OnRefreshListener, LoaderManager.LoaderCallbacks<List<NewsData.NewsItem>>{

    public static final String ARG_NEWS_CONFIG = "news_config";
    public static final String ARG_NEWS_STYLE = "news_style";

    // Context
    private NewsActivity mContext;

    // Data
    private String mHtmlStyle;
    /**
     * Feed row from the arguments: getUrl and getExtra feed the loader and getType picks how taps
     * open items.
     */
    private ContentRow mConfig;

    // Views
    private StickyListHeadersListView mStickyList;

    // List adapter
    private NewsListAdapter mAdapter;

    // Refreshing
    private PullToRefreshLayout mPullToRefreshLayout;
    /**
     * True after a load returns a non-null list; until then onCreateLoader also shows the blocking
     * progress dialog.
     */
    private boolean isNewsLoaded = false;

    /**
     * Uses arguments rather than constructor fields, so the framework can restore row and style
     * when it recreates the fragment.
     */
    static NewsFragment newInstance(ContentRow config, String htmlStyle) {
        NewsFragment fragment = new NewsFragment();

        // Supply config and style as arguments.
        Bundle args = new Bundle();
        args.putParcelable(ARG_NEWS_CONFIG, config);
        args.putString(ARG_NEWS_STYLE, htmlStyle);
        fragment.setArguments(args);

        return fragment;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.ptr_sticky_header_list, container, false);

        // The host must be a NewsActivity, since reload, refresh state, dialogs and logging all go
        // through it.
        mContext = (NewsActivity) getActivity();

        // Find StickyListHeadersList
        mStickyList = (StickyListHeadersListView) rootView.findViewById(R.id.list);
        mStickyList.setEmptyView(rootView.findViewById(R.id.empty));

        // Exclude the list and its children from autofill
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            mStickyList.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);

        // Create Pull To Refresh
        mPullToRefreshLayout = (PullToRefreshLayout) rootView.findViewById(R.id.ptr_layout);

        // Initiate custom view delegate
        StickyListViewDelegate viewDelegate = new StickyListViewDelegate();

        // Configure Pull To Refresh
        ActionBarPullToRefresh.from(getActivity())
            // Content/View to be made pullable via normal listener
            .theseChildrenArePullable(new View[]{ mStickyList })
            // Use the custom view delegate for the sticky list
            .useViewDelegate(StickyListHeadersListView.class, viewDelegate)
            // Register our OnRefreshListener
            .listener(this)
            // Finally commit the setup to our PullToRefreshLayout
            .setup(mPullToRefreshLayout);
        
        return rootView;
        
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retrieve arguments.
        Bundle args = getArguments();
        mConfig = args.getParcelable(ARG_NEWS_CONFIG);
        mHtmlStyle = args.getString(ARG_NEWS_STYLE);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Created here, after onCreateView has set mStickyList, because the list must exist before
        // it gets the adapter.
        mAdapter = new NewsListAdapter(getActivity(), mConfig);
        mStickyList.setAdapter(mAdapter);
        mStickyList.setOnItemClickListener(this);

        // Only a fragment already on screen loads at this point; pages that appear later load
        // through setUserVisibleHint.
        if(isVisible()){
            reload();
        }


    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // The pager calls this as pages switch; isAdded skips calls made before the fragment is
        // attached.
        super.setUserVisibleHint(isVisibleToUser);

        // Reload the active page when it becomes visible.
        if(isVisibleToUser && isAdded()){
            // Goes through the activity, which reloads whichever fragment is current, then the
            // list scrolls back to the top.
            mContext.reload();
            if(mStickyList != null)
                mStickyList.setSelection(0);
        }

    }

    /**
     * Defines the action on click of items.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        /* Get NewsItem by item position */
        NewsData.NewsItem item = (NewsData.NewsItem) mAdapter.getItem(position);

        // The row type is matched ignoring case: "browser" hands the URL to any app that can view
        // it, "webview" opens it in WebViewActivity, and every other type renders the item from
        // its own fields.
        if(mConfig.getType().equalsIgnoreCase("browser")) {
            // Open with external browser
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.getUrl()));
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.fade_in, R.anim.hold);
        }else if(mConfig.getType().equalsIgnoreCase("webview")){
            // Open with internal browser
            Intent i = new Intent(getActivity(), WebViewActivity.class);
            i.putExtra("dk.jaldedex.title", item.getTitle());
            i.putExtra("dk.jaldedex.url_string", item.getUrl());
            i.putExtra("dk.jaldedex.config", mConfig.getExtra());
            startActivity(i);
            getActivity().overridePendingTransition(R.anim.fade_in, R.anim.hold);
        }else{
            /* If no image has been stored, ignore showing it in the HTML code */
            String image = item.getImageUrl().length() > 0 ? String.format("<img style=\"margin:0;\" src=\"%s\" alt=\"\" />", TextUtils.htmlEncode(item.getImageUrl())) : "";

            // Create HTML string for news item
            String html = String.format("<html><head><meta name = \"viewport\" content=\"width=device-width; initial-scale=1.0; maximum-scale=1.0;\"/><style type=\"text/css\">%s</style></head><body>%s<h1>%s</h1><h6>%s, %s</h6>%s</body></html>"
                    , mHtmlStyle, image, htmlText(item.getTitle()), htmlText(item.getCreator()), htmlText(item.getDate()), item.getContent());

            // Open with internal browser using html string
            Intent i = new Intent(getActivity(), WebViewActivity.class);
            // Title, creator and date are HTML-encoded, but item content goes in as-is so its own
            // markup renders under the given style.
            i.putExtra("dk.jaldedex.html_string", html);
            i.putExtra("dk.jaldedex.title", getResources().getString(R.string.news_title));
            startActivity(i);
            ((NewsActivity) getActivity()).overridePendingTransition(R.anim.fade_in, R.anim.hold);
        }

        // Logged for all three open types, after the activity has been started.
        mContext.logNewsOpen(item.getNewsId(), mConfig.getType(), item.getTitle());

    }

    /**
     * A null value becomes the text "null"; any other value is encoded, so "A & B" becomes "A
     * &amp; B".
     */
    private static String htmlText(Object value) {
        return value == null ? "null" : TextUtils.htmlEncode(String.valueOf(value));
    }

    @Override
    public void onRefreshStarted(View view) {
        if(mContext.isConnected()){
            // restartLoader drops any running load with id 0 and starts a new one, so repeated
            // pulls do not stack loads.
            getLoaderManager().restartLoader(0, null, this);
            mContext.setRefreshIndeterminate(true);
        }else {
            NoticeDialogFragment.showDialog(mContext.getSupportFragmentManager(), NoticeDialogFragment.APP_DIALOG_NO_NETWORK);
            // Without network the pull indicator is ended at once, since no load will finish it.
            mPullToRefreshLayout.setRefreshComplete();
        }
    }
    
    public void reload(){
        // Unlike onRefreshStarted this does not check the network; NewsActivity.reload checks it
        // before calling.
        getLoaderManager().restartLoader(0, null, this);
        mContext.setRefreshIndeterminate(true);
    }
    
    @Override
    public Loader<List<NewsData.NewsItem>> onCreateLoader(int id, Bundle args) {
        // The progress dialog shows only before the first successful load; later loads rely on the
        // action bar indicator.
        if(!isNewsLoaded)
            mContext.showProgressDialog(getString(R.string.app_loading_message));
        return new NewsDataLoader(mContext, mConfig.getUrl(), mConfig.getExtra());
    }

    @Override
    public void onLoadFinished(Loader<List<NewsData.NewsItem>> loader, List<NewsData.NewsItem> items) {
        // A null list clears the flag, so the next load shows the progress dialog again.
        isNewsLoaded = items != null;

        mAdapter.reload(items);
        mContext.setRefreshIndeterminate(false);
        mPullToRefreshLayout.setRefreshComplete();
    }

    @Override
    public void onLoaderReset(Loader<List<NewsData.NewsItem>> loader) {
        // Reloading with null empties the list when the loader's data goes away, and the refresh
        // display ends.
        mAdapter.reload(null);
        mContext.setRefreshIndeterminate(false);
        mPullToRefreshLayout.setRefreshComplete();
    }
}
