/*
 * Shows the pictures of one photo set as a grid. onCreate reads the set info and config passed by
 * the caller, titles the screen with the set name, starts loader 0 and binds the grid to an
 * adapter over an empty Flickr-type SocialStream. A PhotoSetDataLoader fetches the set;
 * onLoadFinished swaps in its stream, reloads the adapter and dismisses the progress dialog that
 * onCreateLoader opened. Tapping a tile opens PhotoSetBrowserActivity with the whole stream and
 * the tapped position.
 */
package dk.jaldedex.common.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import dk.jaldedex.common.adapters.PhotoSetGridAdapter;
import dk.jaldedex.common.data.ContentRow;
import dk.jaldedex.common.data.PhotoSetDataLoader;
import dk.jaldedex.common.data.SocialRecord;
import dk.jaldedex.common.data.SocialStream;
import dk.jaldedex.lib.R;

public class PhotoSetActivity	extends BaseDrawerActivity 
                                implements LoaderManager.LoaderCallbacks<SocialStream>,
                                           AdapterView.OnItemClickListener {

	public static final String EXTRA_PHOTOSET_INFO = "dk.jaldedex.photoset_info";
	public static final String EXTRA_PHOTOSET_CONFIG = "dk.jaldedex.photoset_config";
	
	private PhotoSetGridAdapter mAdapter;
	private SocialStream mPhotoData;
	private SocialRecord mPhotoSetInfo;
	private ContentRow mConfig;

	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.photoset_gridview);
    	
    	// Extract information about photoset
    	try {
    		Intent intent = getIntent();
    		// Both values are parcelables that the caller put under these keys.
    		mPhotoSetInfo = intent.getParcelableExtra(EXTRA_PHOTOSET_INFO);
    		mConfig = intent.getParcelableExtra(EXTRA_PHOTOSET_CONFIG);
    	} catch(Exception e) {
    		System.out.println(e);
    	}
    	
    	// Set photoset info as title
        setDefaultTitle(mPhotoSetInfo.getTitle().toUpperCase());
    	
		// Create new loader if needed
		getSupportLoaderManager().initLoader(0, getIntent().getExtras(), this);
		
    	// Setup gridview
    	GridView gridView = (GridView)findViewById(R.id.photoGrid);
    	
    	// Manage data with new container 
    	mPhotoData = new SocialStream(SocialStream.STREAM_TYPE_FLICKR);
    	// The grid starts out empty, so it can be shown before any data arrives.
    	mAdapter = new PhotoSetGridAdapter(this, mConfig, mPhotoData);
    	gridView.setAdapter(mAdapter);

        // On click event for Single Gridview Item
        gridView.setOnItemClickListener(this);
        
        // Pop dialog if no connection, but only once upon creation
        if (!isConnected() && savedInstanceState == null) showNoticeDialog(NoticeDialogFragment.APP_DIALOG_NO_NETWORK);        
    }
	
	@Override
	public void onBackPressed() {
		// Remove loaders 
		getSupportLoaderManager().destroyLoader(0);
		
		// Close down this activity
		this.finish();
		overridePendingTransition(R.anim.hold, R.anim.fade_out);
	}	
	
	@Override
    public Loader<SocialStream> onCreateLoader(int id, Bundle args) {
		// The loading dialog appears only when there is nothing to show yet; a loader is created
		// only when a config was passed.
		if (mPhotoData == null || mPhotoData.getStream().size() == 0) showProgressDialog(getString(R.string.app_loading_message));
		if (mConfig != null)
			return new PhotoSetDataLoader(this, mConfig, mPhotoSetInfo);
		else
			return null;
	}

	@Override
    public void onLoadFinished(Loader<SocialStream> loader, SocialStream data) {
        // A null or empty result keeps the previous stream, so a failed load does not blank the
        // grid; the adapter is still reloaded and the dialog dismissed.
        if (data != null && data.getStream().size() > 0) mPhotoData = data;
        
        mAdapter.reload(mPhotoData);        
        setRefreshIndeterminate(false);
    } 
	
    @Override
    public void onLoaderReset(Loader<SocialStream> loader) {
    }
       
    public void onItemClick(AdapterView<?> parent, View v, int position, long id){
        // Starting new intent
    	Intent intent = new Intent(getApplicationContext(), PhotoSetBrowserActivity.class);

        // sending photos and selected position to next activity
    	intent.putExtra(PhotoSetBrowserActivity.EXTRA_PHOTOSET_DATA, mPhotoData);
    	intent.putExtra(PhotoSetBrowserActivity.EXTRA_PHOTOSET_POS, position);

        // starting new activity
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.hold);
    }

    /**
     * Only false does anything: it dismisses the progress dialog after DEFAULT_PROGRESS_DELAY.
     */
    public void setRefreshIndeterminate(boolean value) {
    	if (!value) dismissProgressDialog(DEFAULT_PROGRESS_DELAY);
    }
}
