/*
 * Shows one participant's results for the selected event and lets the user share, favorite,
 * subscribe to push updates, and open photos, videos, maps and a diploma. Results arrive through a
 * loader keyed by the runner's identity id and an optional PIN. That loader restarts on
 * pull-to-refresh, the refresh menu, restart, or a countdown timer while results are live.
 * Favorites and push subscriptions are comma-separated id lists in per-event text files, read in
 * onCreate and rewritten on each change. Push changes are written locally only after a background
 * HTTP request confirms them. Share and photo messages come from share configuration parsed at
 * creation, using row 1 for completed races and row 0 otherwise.
 */
package dk.jaldedex.common.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;

import dk.jaldedex.common.adapters.ParticipantListAdapter;
import dk.jaldedex.common.data.App;
import dk.jaldedex.common.data.ConfigData;
import dk.jaldedex.common.data.ContentGroup;
import dk.jaldedex.common.data.ContentLanguage;
import dk.jaldedex.common.data.ContentRow;
import dk.jaldedex.common.data.ContentSection;
import dk.jaldedex.common.data.ContentXMLHandler;
import dk.jaldedex.common.data.EventData;
import dk.jaldedex.common.data.EventSettings;
import dk.jaldedex.common.data.MapData;
import dk.jaldedex.common.data.ParticipantDataLoader;
import dk.jaldedex.common.data.ResultData;
import dk.jaldedex.common.data.Results;
import dk.jaldedex.common.data.Runner;
import dk.jaldedex.common.data.SocialRecord;
import dk.jaldedex.common.data.SocialStream;
import dk.jaldedex.common.data.VideoData;
import dk.jaldedex.common.data.VideoInfo;
import dk.jaldedex.common.data.VideoInfoLoader;
import dk.jaldedex.common.helpers.AssertUtils;
import dk.jaldedex.common.helpers.BLUtils;
import dk.jaldedex.common.helpers.ClassUtils;
import dk.jaldedex.common.helpers.FIRConfig;
import dk.jaldedex.common.helpers.FileUtils;
import dk.jaldedex.common.helpers.MenuUtils;
import dk.jaldedex.lib.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Acts as its own callbacks for the results loader (id 0), for pull-to-refresh, and for the action
 * dialog that confirms push subscription; video info uses a separate callbacks object.
 */
public class ParticipantActivity extends BaseDrawerActivity implements
		LoaderManager.LoaderCallbacks<ResultData>, OnRefreshListener, ActionDialogFragment.ActionDialogListener {
	/**
	 * Passed to ActionDialogFragment when asking to confirm a push subscription;
	 * onDialogPositiveClick does not compare ids, so any positive click toggles notifications.
	 */
	final protected static int ALLOW_NOTIFICATIONS_DIALOG_ID = 200;
	
	protected PullToRefreshLayout mPullToRefreshLayout;
	protected StickyListHeadersListView mStickyList;
	protected ParticipantListAdapter mAdapter;
	
	/**
	 * Replaced by each finished load and by each live timer tick, so other methods always read the
	 * latest detailed result rather than the one from the intent.
	 */
	protected Runner mRunner;
	protected EventData mEvent;
	/**
	 * Last loaded data; the timer refreshes tracking from it without a network call, and the map
	 * actions pass it on.
	 */
	protected ResultData mResults;

	/**
	 * Section 0 of the share group with layout 101, used for photo messages; stays null when the
	 * group is absent or parsing failed.
	 */
	protected ContentSection mImageShareConfig = null;
	/**
	 * Section 0 of the share group with layout 102, used by createShareIntent and the share menu
	 * visibility.
	 */
	protected ContentSection mResultShareConfig = null;
	/**
	 * Built by createVideoStreams from the video info loader and handed to VideoActivity.
	 */
	protected ContentLanguage mVideoConfig = null;
	
	protected MenuItem mShareItem;
	protected Bitmap mShareLogo = null;
	
	protected MenuItem mPhotoItem;
	protected MenuItem mFavoriteItem;
	protected MenuItem mNotificationItem;
	/**
	 * Comma-separated identity ids, empty when none; an empty string splits into one empty
	 * element, which the favorite limit counts as a part.
	 */
	protected String mFavorites = "";
	protected String mNotifications = "";
	/**
	 * Stays empty until validatePin accepts a 5-character entry, and is cleared again when that
	 * PIN fails to load results.
	 */
	protected String mPIN = "";

	/**
	 * At most one timer exists; clearReloadTimer cancels the old one before checkReloadTimer
	 * creates another.
	 */
	protected CountDownTimer mReloadTimer = null;
	
	protected EditText mEditPin;
	protected MenuItem mRefreshItem;

	protected MenuItem mMapItem;
	
	protected View mTopBarContainer;
	protected Button mPhotoButton;
	protected Button mVideoButton;
	protected Button mDiplomaButton;
	
	protected boolean isMapEnabled = false;
	/**
	 * Set after the first non-null load so later reloads skip the blocking progress dialog.
	 */
	protected boolean isDetailedResults = false;
	protected boolean isPinValidated = false;
	/**
	 * Guards the video loader (id 999) so it is started only once, even though onLoadFinished runs
	 * on every reload.
	 */
	protected boolean isVideoInfoLoaded = false;

	@Override
	public void onCreate(Bundle saveInstance) {
		// The saved instance state is not handed to the base class, so nothing from a previous
		// instance is restored.
		super.onCreate(null);

		setContentView(R.layout.participant_results_list);
		setDefaultTitle(R.string.participant_title);

		try {
			Intent intent = getIntent();
			// Runner comes from the intent and event from the app-wide selection; a missing value
			// makes the assertions throw into the outer catch, which finishes the activity.
			mRunner = intent.getParcelableExtra("dk.jaldedex.extra_participant_data");
			mEvent = App.getSelectedEvent();

			AssertUtils.assertNonNull("Missing participant data", mRunner);
			AssertUtils.assertNonNull("Missing event data", mEvent);
			
			// Map data is made non-null here because later map checks read it from the event.
			if(mEvent.getMapData() == null)
				mEvent.setMapData(new MapData());
			
			mShareLogo = intent.getParcelableExtra("dk.jaldedex.event_logo");
			// The map action defaults to hidden when the starting intent carries no flag.
			isMapEnabled = intent.getBooleanExtra("dk.jaldedex.event_map", false);
			
			// Load share data configuration
			InputStream shareData = getResources().openRawResource(R.raw.share_data);
			if (shareData != null) {
				BufferedInputStream xml = null;
				try {
					SAXParserFactory spf = SAXParserFactory.newInstance();
					SAXParser sp = spf.newSAXParser();
					XMLReader xr = sp.getXMLReader();
	
					ContentXMLHandler contentXMLHandler = new ContentXMLHandler();
					xr.setContentHandler(contentXMLHandler);
	
					// Try to load config from cached file
					xml = ConfigData.getConfigFile(this,
							"share.xml");
	
					// Load config from built in resources if there is no cached
					// config
					if (xml != null)
						xr.parse(new InputSource(xml));
					else
						xr.parse(new InputSource(shareData));
	
					// The parsed result is read through ContentXMLHandler's static accessor, in
					// the language named by app_language; a missing language throws into the catch
					// below and leaves both share configs null.
					ContentLanguage language = ContentXMLHandler
							.getContentData().getLanguage(
									getString(R.string.app_language));
					
					// If several groups share a layout, the last one parsed wins.
					for (ContentGroup group : language.getGroups()) {
						if (group.getLayout() == 101)
							mImageShareConfig = group.getSection(0);
						
						if(group.getLayout() == 102)
							mResultShareConfig = group.getSection(0);
					}
					
				} catch (Exception e) {
					// Any parsing failure is only printed, so sharing falls back to the event's
					// share message.
					System.out.println(e);
				} finally {
					// Both the cached stream and the raw resource are closed whichever one was
					// parsed; closeQuietly skips null.
					closeQuietly(xml);
					closeQuietly(shareData);
				}
			}
		
			// Start loading participant result
			getSupportLoaderManager().initLoader(0, getIntent().getExtras(),
					this);
			
			// Read after the loader is started; isFavorite and isPushSubscribed parse these
			// strings on every call.
			mFavorites = FileUtils.readTextFile(this, mEvent.getFavoritesFileName());
			mNotifications = FileUtils.readTextFile(this, mEvent.getNotificationsFileName());
			
			Bundle extras = getIntent().getExtras();
			if(extras != null){
				// An optional message passed in the extras is shown once as an alert.
				String message = extras.getString("dk.jaldedex.message");
				if(message != null)
					showAlertDialog("AthleteTRACKER",message);
			}
			
		} catch (Exception e) {
			// Leaves mEvent non-null with default settings while the activity finishes.
			mEvent = new EventData(new EventSettings());
			
			finish();
			return;
		}
		// Flags are set from the local lists before the adapter is built, so the first render
		// shows the stored state.
		mRunner.setFavorite(isFavorite());
		mRunner.setEnableNotifications(isPushSubscribed());
		
		// Private results show the PIN panel; the keyboard's Done action runs the same validation
		// as the login button.
		if(!mRunner.allowPublic()){
			findViewById(R.id.private_results_login).setVisibility(View.VISIBLE);
			mEditPin = (EditText) findViewById(R.id.editPin);
			mEditPin.setRawInputType(InputType.TYPE_CLASS_PHONE);
			mEditPin.setOnEditorActionListener(new OnEditorActionListener() {
				
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if(actionId == EditorInfo.IME_ACTION_DONE){
						validatePin();
					}
					// Returning false leaves the editor action unconsumed so default keyboard
					// handling still runs.
					return false;
				}
			});
		} else {
			findViewById(R.id.private_results_login).setVisibility(View.GONE);
		}
		
		// These views exist only in some layouts, so every later use is null-checked.
		mTopBarContainer = findViewByName("options_container");
		
		mPhotoButton = (Button)findViewByName("photo_button");
		mVideoButton = (Button)findViewByName("video_button");
		mDiplomaButton = (Button)findViewByName("diploma_button");
		
		// Each button is hidden when its feature flag is off; enabled ones stay disabled until a
		// load or the video loader turns them on.
		if(!getResources().getBoolean(R.bool.config_enableParticipantPhoto))
			if(mPhotoButton != null)
				mPhotoButton.setVisibility(View.GONE);
		if(!getResources().getBoolean(R.bool.config_enableParticipantVideo))
			if(mVideoButton != null)
				mVideoButton.setVisibility(View.GONE);
		if(!getResources().getBoolean(R.bool.config_enableParticipantDiploma))
			if(mDiplomaButton != null)
				mDiplomaButton.setVisibility(View.GONE);
		
		mStickyList = (StickyListHeadersListView) findViewById(R.id.list);
		mStickyList.setEmptyView(findViewById(R.id.empty));

		// The adapter class comes from ClassUtils, which may supply a subclass, built with this
		// activity, the runner and the event.
		mAdapter = (ParticipantListAdapter) ClassUtils.createExtendedClass(ParticipantListAdapter.class, this, mRunner, mEvent);
		mStickyList.setAdapter(mAdapter);
		
		// From API 26 the list and its descendants are excluded from autofill.
		if(android.os.Build.VERSION.SDK_INT >= 26)
			mStickyList.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);

		mPullToRefreshLayout = (PullToRefreshLayout) findViewById(R.id.ptr_layout);
		
		// Custom delegate so the sticky list can be pulled
		StickyListViewDelegate stickyListDelegate = new StickyListViewDelegate();

		// We can now setup the ActionBarPullToRefresh - specifying that the
		// ListView is pullable,
		// and providing the Activity, OnRefreshListener, and the custom
		// delegate
		ActionBarPullToRefresh.from(this)

		// Mark the sticky list as pullable
		.theseChildrenArePullable(new View[] { mStickyList }).useViewDelegate(
				StickyListHeadersListView.class, stickyListDelegate)

		// We need to set the OnRefreshListener, in this case to this Activity
				.listener(this)

				// Finally commit the setup to our PullToRefreshLayout
				.setup(mPullToRefreshLayout);

	}

	/**
	 * Override method to make a custom list adapter class.
	 */
	protected ParticipantListAdapter getParticipantListAdapter() {
		// Looks up a (Context, Runner) constructor on the extended class; if that lookup or
		// construction fails, falls back to the base adapter built with the event as well.
		Class<?> clazz = ClassUtils.getExtendedClass(ParticipantListAdapter.class);
		try {
			Constructor<?> constructor = clazz.getConstructor(Context.class, Runner.class);
			return (ParticipantListAdapter) constructor.newInstance(this, mRunner);
		}
		catch (Exception e) {
			return new ParticipantListAdapter(this, mRunner, mEvent);
		}
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu items for use in the action bar
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.participant_menu, menu);

        MenuUtils.tintAllIcons(this, menu,R.color.actionBarTintColor);
        
        // With ultimate live tracking the map shows only for events with segment map data and is
        // enabled only for public runners; setPinValidated enables it after a valid PIN. Otherwise
        // visibility follows the intent's map flag.
        mMapItem = menu.findItem(R.id.action_map);
        if (mMapItem != null){
        	
        	if(getResources().getBoolean(R.bool.config_enableUltimateLiveTracking)){
	        	mMapItem.setVisible(isMapEnabled && mEvent.isSegmentMapData());
	        	mMapItem.setEnabled(isMapEnabled && mEvent.isSegmentMapData() && mRunner.allowPublic());
        	} else {
        		mMapItem.setVisible(isMapEnabled);
        	}
        }
        
        // Called with the current state, so only the title refresh at its end runs and no file is
        // written.
        updateNotifications(isPushSubscribed());
        
        mFavoriteItem = menu.findItem(R.id.action_favorite);
        if (mFavoriteItem != null)
        	mFavoriteItem.setVisible(mRunner.allowPublic());
        
    	// Same pattern: passing the current state skips the list change and only refreshes the
    	// star icon, its title and the notification item's visibility.
    	updateFavorites(isFavorite());
        
        // Hidden first and shown only when the runner has a photo; onLoadFinished repeats the
        // check after each load.
        mPhotoItem = menu.findItem(R.id.action_photo);
        if(mPhotoItem != null){
        	mPhotoItem.setVisible(false);
        	if(mRunner != null)
        		mPhotoItem.setVisible(mRunner.hasPhoto());
        }
        
        mShareItem = menu.findItem(R.id.action_share);
        if (mShareItem != null) {
            // Private runners never see share; public ones see it when a result share config
            // exists or the event has a non-empty share message.
            boolean isVisible = true;
            if(!mRunner.allowPublic())
                isVisible = false;
            else
                isVisible = (mResultShareConfig != null || (mEvent.getConfig()!=null && mEvent.getConfig().getShareMessage().length() > 0));
            mShareItem.setVisible(isVisible);
        }
        
        return super.onCreateOptionsMenu(menu);
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			overridePendingTransition(R.anim.hold, R.anim.fade_out);
			return true;
		} else if (item.getItemId() == R.id.action_favorite) {
			// Logged before toggling, so the event name reflects the state the user is leaving.
			if(isFavorite())
				logElement("participant_menu_remove_favorite");
			else
				logElement("participant_menu_add_favorite");
			toggleFavorite();
		} else if (item.getItemId() == R.id.action_refresh) {
			reload();
		} else if(item.getItemId() == R.id.action_photo){
			
			// The runner's main photo, if its url is non-empty, comes first and then each extra
			// picture, and the browser opens at position 0.
			SocialStream photoStream = new SocialStream(SocialStream.STREAM_TYPE_FLICKR);
			
			if(mRunner.getPhotoUrl().length() > 0){
				SocialRecord record = new SocialRecord(SocialStream.STREAM_TYPE_FLICKR);
				record.setPictureUrl(mRunner.getPhotoUrl());
				photoStream.addStreamRecord(record);
			}

			for (String url : mRunner.getPictures()) {
				SocialRecord record = new SocialRecord(SocialStream.STREAM_TYPE_FLICKR);
				record.setPictureUrl(url);
				photoStream.addStreamRecord(record);
			}
			
			Intent photoIntent = new Intent(getApplicationContext(),
					PhotoSetBrowserActivity.class);
			photoIntent.putExtra("dk.jaldedex.photoset_data", photoStream);
			photoIntent.putExtra("dk.jaldedex.photoset_pos", 0);
			// Without an image share config the event's share message is used; otherwise row 1 is
			// chosen for a completed race and row 0 for any other status. Either template is
			// filled by getFieldValue, and an empty template adds no message.
			if(mImageShareConfig == null){
				if(mEvent.getConfig()!=null && mEvent.getConfig().getShareMessage().length() > 0){
					photoIntent.putExtra("dk.jaldedex.photoset_message", mRunner.getFieldValue(mEvent.getConfig().getShareMessage()));
				}
			}
			else{
				ContentRow row;
				if(mRunner.getResults().getRaceStatus() == Results.RACE_STATUS_COMPLETED)
					row = mImageShareConfig.getRow(1);
				else
					row = mImageShareConfig.getRow(0);
				
				if(row.getDetails().length() > 0)
					photoIntent.putExtra("dk.jaldedex.photoset_message", mRunner.getFieldValue(row.getDetails()));
			}
			startActivity(photoIntent);
			overridePendingTransition(R.anim.fade_in, R.anim.hold);
		}  else if(item.getItemId() == R.id.action_map){
			// Requires Google Play services; when both tracking flags are on, the live tracker is
			// chosen before the ultimate map.
			if(isGooglePlayServiceAvailable(true)){
                if(getResources().getBoolean(R.bool.config_enableLiveTracking)) {
                    Intent intent = ClassUtils.createIntent(getApplicationContext(), LiveTrackerActivity.class);
                    intent.putExtra("dk.jaldedex.extra_participant_data", mRunner);
                    intent.putExtra("dk.jaldedex.extra_results_data", mResults);
                    startActivity(intent);
                    overridePendingTransition(R.anim.fade_in, R.anim.hold);
                }
                else if(getResources().getBoolean(R.bool.config_enableUltimateLiveTracking)) {
                    Intent intent = ClassUtils.createIntent(getApplicationContext(), MapsActivityUL.class);
                    intent.putExtra("dk.jaldedex.extra_participant_data", mRunner);
                    intent.putExtra("dk.jaldedex.extra_results_data", mResults);
                    startActivity(intent);
                    overridePendingTransition(R.anim.fade_in, R.anim.hold);
                }
			}
				
		} else if(item.getItemId() == R.id.action_share){
			startActivity(Intent.createChooser(createShareIntent(), getResources().getText(R.string.results_share_menu_title)));
		} else if (item.getItemId() == R.id.action_image_share){
			Intent shareIntent = ClassUtils.createIntent(this, ImageShareActivity.class);
			shareIntent.putExtra("dk.jaldedex.extra_participant_data", mRunner);
			startActivity(shareIntent);
			overridePendingTransition(R.anim.fade_in, R.anim.hold);
		} 

		// The base class is called for every item, including the ones handled above.
		return super.onOptionsItemSelected(item);
	}
	
	
	
	@Override
	public void onStop() {
		super.onStop();
		
		// Stopping cancels the timer so no automatic reloads run while the activity is not
		// visible.
		clearReloadTimer();
	}

	@Override
	public void onRestart() {
		super.onRestart();

		// On return the results reload at once when online; offline, only the timer is restarted.
		if (isConnected())
			reload();
		else
			checkReloadTimer();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.d("DEBUG",
				String.format("onConfigurationChanged: %d",
						newConfig.orientation));

		// Landscape hides the action bar and the top button bar; portrait shows them again. The
		// adapter is then reloaded with the new orientation.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// Hide the ActionBar
			getSupportActionBar().hide();
			if (mTopBarContainer != null)
				mTopBarContainer.setVisibility(View.GONE);
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			// Show the ActionBar
			getSupportActionBar().show();
			if (mTopBarContainer != null)
				mTopBarContainer.setVisibility(View.VISIBLE);
		}

		if (mAdapter != null)
			mAdapter.reload(mRunner, newConfig.orientation);
	}

	/**
	 * Runs the same validation as the keyboard action, then drops focus and hides the soft
	 * keyboard.
	 */
	public void onLoginButtonClick(View view) {
		validatePin();
		mEditPin.clearFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mEditPin.getWindowToken(), 0);
	}

	@Override
	public Loader<ResultData> onCreateLoader(int id, Bundle args) {
		// The blocking dialog appears only until the first successful load; later refreshes show
		// only the pull or action-bar indicator.
		if(!isDetailedResults)
			showProgressDialog(getString(R.string.results_loading_message));
		// Built with the current mPIN, so restarting the loader after validatePin queries with the
		// entered PIN.
		return new ParticipantDataLoader(this, mEvent, mRunner.getIdentityId(false), mPIN);
	}

	@Override
	public void onLoadFinished(Loader<ResultData> loader, ResultData resultData) {
		// A null result leaves mRunner unchanged and counts as a failed PIN check below; a
		// non-null one replaces mRunner, which may itself be null.
		if (resultData != null) {
			mResults = resultData;
			mRunner = resultData.getDetailedResult();
			if(mRunner != null){
				mRunner.setFavorite(isFavorite());
				mRunner.setEnableNotifications(isPushSubscribed());
				if(mPhotoItem != null)
					mPhotoItem.setVisible(mRunner.hasPhoto());
				if(mPhotoButton != null && mRunner.hasPhoto()){
					mPhotoButton.setEnabled(true);
					mPhotoButton.setTextColor(Color.BLACK);
				}
				// The diploma is enabled only when a net time exists (ticks above 0) and the event
				// offers certificates.
				if(mDiplomaButton != null && mRunner.getResults().getNettoTicks() > 0 && mEvent.isCerticicate()){
					mDiplomaButton.setEnabled(true);
					mDiplomaButton.setTextColor(Color.BLACK);
				}
				// Starting the video loader only here guarantees mVideoButton is non-null when its
				// callbacks enable it.
				if(mVideoButton != null && !isVideoInfoLoaded){
					isVideoInfoLoaded = true;
					getSupportLoaderManager().initLoader(999, null, videoInfoLoaderListener);
				}
			}
			isDetailedResults = true;
		}

		mAdapter.reload(mRunner);

		// Has an effect only while an entered PIN is still unconfirmed.
		setPinValidated(resultData==null?false:true);
		
		setRefreshIndeterminate(false);
		// Each finished load restarts the timer, so live results keep reloading in a loop until
		// the activity stops.
		checkReloadTimer();
		
		mPullToRefreshLayout.setRefreshComplete();
	}

	/**
	 * A separate callbacks object, because the activity itself already implements the ResultData
	 * loader callbacks.
	 */
	private LoaderManager.LoaderCallbacks<VideoInfo> videoInfoLoaderListener = new LoaderManager.LoaderCallbacks<VideoInfo>(){

		@Override
		public android.support.v4.content.Loader<VideoInfo> onCreateLoader(int id, Bundle args) {
			Log.d("DEBUG", "onCreateLoader<VideoData>");
			return new VideoInfoLoader(ParticipantActivity.this, mEvent);
		}

		@Override
		public void onLoadFinished(android.support.v4.content.Loader<VideoInfo> loader, VideoInfo data) {
			Log.d("DEBUG", "onLoadFinished<VideoData>");

			if(data != null){
				// The button is enabled only if at least one stream matched the runner's time.
				mVideoConfig = createVideoStreams(data.getStreams());
				if(mVideoConfig.getGroups().size() > 0){
					mVideoButton.setEnabled(true);
					mVideoButton.setTextColor(Color.BLACK);
				}
			}
		}

		@Override
		public void onLoaderReset(android.support.v4.content.Loader<VideoInfo> loader) {
			Log.d("DEBUG", "onLoaderReset<VideoData>");
		}
		
	};
	
	
	/**
	 * Keeps each stream whose window holds the runner's time of day for that stream's results
	 * field, bounds inclusive: with a window of 100 to 200, a time of 150 or 200 is kept and 201
	 * dropped. Each match becomes its own group with one section holding one video row. The group
	 * is named by the stream title, or by the results field when the title is empty. Also stores
	 * the result in mVideoConfig.
	 */
	private ContentLanguage createVideoStreams(List<VideoData> streams) {
		mVideoConfig = new ContentLanguage();

		for (VideoData videoData : streams) {
			int time = mRunner.getResults().getTimeOfDayForResultsField(videoData.getResultsField());
			if(time >= videoData.getTimeFrom() && time <= videoData.getTimeTo()){
				ContentRow contentRow = new ContentRow();
				contentRow.setTimeInterval(time);
				contentRow.setUrl(videoData.getVideoUrl());
				contentRow.setOffset(videoData.getOffset());
				contentRow.setExtra(videoData.getResultsField());
				contentRow.setType("video");
				
				ContentSection contentSection = new ContentSection();
				contentSection.addRow(contentRow);
				
				ContentGroup contentGroup = new ContentGroup();
				contentGroup.setName(videoData.getTitle().length()>0?videoData.getTitle():videoData.getResultsField());
				contentGroup.addSection(contentSection);
				
				mVideoConfig.addGroup(contentGroup);
			}
		}

		return mVideoConfig;
	}
	
	@Override
	public void onLoaderReset(Loader<ResultData> loader) {
		// Clears the list and stops both refresh indicators when the loader is reset.
		mAdapter.reload(null);
		
		setRefreshIndeterminate(false);
		
		mPullToRefreshLayout.setRefreshComplete();
	}

	/**
	 * Draws resultView at its current size into a new ARGB_8888 bitmap; the view must already be
	 * laid out, because Bitmap.createBitmap rejects a zero width or height.
	 */
	public Bitmap takeScreenshot() {
		View rootView = findViewById(R.id.resultView);
	    Bitmap bitmap = Bitmap.createBitmap(rootView.getWidth(), rootView.getHeight(),Bitmap.Config.ARGB_8888);
	    
	    Canvas canvas = new Canvas(bitmap);
	    rootView.draw(canvas);

	    return bitmap;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
		// Resumes the diploma flow that haveStoragePermission deferred, opening the certificate
		// page for this event and entry once the first requested permission is granted.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			String url = String.format("http://timing.results-hub.example/desktop/front/certificate.php?eventid=%d&pid=%s", mEvent.getEventId(), mRunner.getEntryId()); 

			Log.d("DEBUG", "Loading diploma @ " +  url);
			startActivity(new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(url)));
			
			overridePendingTransition(R.anim.fade_in, R.anim.hold);
		}
	}
	
	@Override
	public void onRefreshStarted(View view) {
		reload();
	}

	private Intent createShareIntent(){
	    Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
		if(mResultShareConfig != null){
			ContentRow row;
			if(mRunner.getResults().getRaceStatus() == Results.RACE_STATUS_COMPLETED)
				row = mResultShareConfig.getRow(1);
			else
				row = mResultShareConfig.getRow(0);
			
	        if (row.getThumb().equalsIgnoreCase("screenshot")) {
	        	FileUtils.writeImageToCache(takeScreenshot(), "screenshot.png", Bitmap.CompressFormat.PNG);
	        	Uri uri = FileUtils.getCachedFileUri("screenshot.png");
	        	shareIntent.setType("image/*");
	        	shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
	        } else {
	        	FileUtils.writeImageToCache(BitmapFactory.decodeResource(getResources(),R.drawable.share_default), "share.png", Bitmap.CompressFormat.PNG);
	        	Uri uri = FileUtils.getCachedFileUri("share.png");
	    		shareIntent.setType("image/*");
	        	shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
	        }
	        	
			if(row.getDetails().length() > 0){
				shareIntent.putExtra(Intent.EXTRA_TEXT, mRunner.getFieldValue(row.getDetails()));
			}
		} else {
        	FileUtils.writeImageToCache(takeScreenshot(), "screenshot.png", Bitmap.CompressFormat.PNG);
        	Uri uri = FileUtils.getCachedFileUri("screenshot.png");
    		shareIntent.setType("image/*");
        	shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        	if(mEvent.getConfig()!=null && mEvent.getConfig().getShareMessage().length() > 0){
        		shareIntent.putExtra(Intent.EXTRA_TEXT, mRunner.getFieldValue(mEvent.getConfig().getShareMessage()));
        	}
		}
		return shareIntent;
	}
	
	private boolean isFavorite(){
		// Exact match against each comma-separated entry; an empty list splits to a single empty
		// string, which matches only an empty id.
		for(String fav : mFavorites.split(",")){
			if(mRunner.getIdentityId(false).equals(fav))
				return true;
		}
		return false;
	}
	
	private boolean isPushSubscribed(){
		for(String sub : mNotifications.split(",")){
			if(mRunner.getIdentityId(false).equals(sub))
				return true;
		}
		return false;
	}
	
	private void toggleFavorite(){
		updateFavorites(!isFavorite());		
	}
	
	/**
	 * Changes the list only when the requested state differs from the stored one. Removing an id
	 * rebuilds the list without it and, if the runner is subscribed, sends a background
	 * unsubscribe whose success also removes the notification entry. Adding is allowed while the
	 * split has fewer than 20 parts: 19 stored ids give 19 parts, so a 20th can be added, but a
	 * 21st shows the limit dialog. Each change rewrites the file.
	 */
	private void updateFavorites(boolean pFavorite){
		if(pFavorite != isFavorite()) {
	    	String[] parts = mFavorites.split(",");
	    	if(!pFavorite){
	    		mFavorites = "";
	    		for (String string : parts) {
	    			if(!mRunner.getIdentityId(false).equals(string)){
	    				if(mFavorites.length() == 0)
	    					mFavorites = string;
	    				else
	    					mFavorites += "," + string;
	    			}
				}
    			if(isPushSubscribed())
    				new UpdatePushSubscriptionTask().execute(new Boolean[]{ Boolean.valueOf(false) });
				Toast.makeText(getApplicationContext(), mRunner.getName() + " " + getResources().getString(R.string.participant_favorites_remove_message_android), Toast.LENGTH_SHORT).show();
				FileUtils.writeTextFile(this, mFavorites, mEvent.getFavoritesFileName());
				mRunner.setFavorite(false);
	    	} else if(parts.length < 20) {
	    		if(mFavorites.length() == 0)
	    			mFavorites = mRunner.getIdentityId(false);
	    		else
	    			mFavorites += "," + mRunner.getIdentityId(false);
				Toast.makeText(getApplicationContext(), mRunner.getName() + " " + getResources().getString(R.string.participant_favorites_add_message_android), Toast.LENGTH_SHORT).show();
				FileUtils.writeTextFile(this, mFavorites, mEvent.getFavoritesFileName());
				mRunner.setFavorite(true);
	    	} else {
	    		showNoticeDialog(NoticeDialogFragment.RESULT_DIALOG_MAX_FAVORITES);
	    	}
			mAdapter.reload(mRunner);
		}
        // Icon and title follow the runner's flag even when nothing changed, which keeps the menu
        // in sync after a load.
        if(mFavoriteItem != null){
        	mFavoriteItem.setIcon(mRunner.isFavorite() ? getResources().getDrawable(R.drawable.ic_action_star_selected) : getResources().getDrawable(R.drawable.ic_action_star));
        	mFavoriteItem.setTitle(mRunner.isFavorite() ? R.string.android_menu_item_favorite_remove : R.string.android_menu_item_favorite_add);
        }
        if(mNotificationItem != null) mNotificationItem.setVisible(allowNotifications());
	}
	
	private boolean allowNotifications(){
		// Notifications need the feature flag, a public runner and the runner being a favorite;
		// removing a favorite therefore hides the notification item.
		return getResources().getBoolean(R.bool.config_enableParticipantNotifications) ? (mRunner.allowPublic() && mRunner.isFavorite()) : false;
	}
	
	/**
	 * Same list rebuilding as updateFavorites but with no size limit; it only records the local
	 * state, because the server has already confirmed the change in UpdatePushSubscriptionTask.
	 */
	private void updateNotifications(boolean pNotifications){
		if(pNotifications != isPushSubscribed()){
	    	String[] parts = mNotifications.split(",");
			if(!pNotifications){
				mNotifications = "";
				for (String string : parts) {
					if(!mRunner.getIdentityId(false).equals(string)){
						if(mNotifications.length() == 0)
							mNotifications = string;
						else
							mNotifications += "," + string;
					}
				}
				FileUtils.writeTextFile(this, mNotifications, mEvent.getNotificationsFileName());
				mRunner.setEnableNotifications(false);
			} else {
	    		if(mNotifications.length() == 0)
	    			mNotifications = mRunner.getIdentityId(false);
	    		else
	    			mNotifications += "," + mRunner.getIdentityId(false);
				FileUtils.writeTextFile(this, mNotifications, mEvent.getNotificationsFileName());
				mRunner.setEnableNotifications(true);
	    	}
			mAdapter.reload(mRunner);
		}
		if(mNotificationItem != null){
			mNotificationItem.setTitle(mRunner.enableNotifications() ? R.string.android_menu_item_push_unsubscribe : R.string.android_menu_item_push_subscribe);
		}
	}
	
	private void checkToggleNotifications(){
		// Subscribing first asks for confirmation through ActionDialogFragment; unsubscribing
		// proceeds immediately.
		if(!isPushSubscribed())
			ActionDialogFragment.showDialog(getSupportFragmentManager(), ALLOW_NOTIFICATIONS_DIALOG_ID, getResources().getString(R.string.participant_push_subscribe_alert_title), getResources().getString(R.string.participant_push_subscribe_alert_message));
		else
			toggleNotifications();
	}
	
	private void toggleNotifications(){
		// The task receives the desired state, and its onPostExecute dismisses the progress dialog
		// shown here.
		if(!isPushSubscribed()){
			showProgressDialog(getString(R.string.participant_push_subscribe_toast));
			new UpdatePushSubscriptionTask().execute(new Boolean[]{ Boolean.valueOf(true) });
		}
		else{
			showProgressDialog(getString(R.string.participant_push_unsubscribe_toast));
			new UpdatePushSubscriptionTask().execute(new Boolean[]{ Boolean.valueOf(false) });
		}
	
	}
	
	/**
	 * restartLoader drops the previous load and queries again with the current PIN. Offline, the
	 * user gets a notice, the timer is restarted, and the pull indicator is stopped so it does not
	 * spin forever.
	 */
	private void reload() {
		if (isConnected()) {
			getSupportLoaderManager().restartLoader(0, getIntent().getExtras(),
					this);
			setRefreshIndeterminate(true);
		} else {
			showNoticeDialog(NoticeDialogFragment.APP_DIALOG_NO_NETWORK);
			
			checkReloadTimer();
			mPullToRefreshLayout.setRefreshComplete();
		}
	}

	private void setRefreshIndeterminate(boolean inProgress) {
		if (mRefreshItem != null) {
			if (inProgress)
				mRefreshItem.setActionView(R.layout.actionbar_progress);
			else
				mRefreshItem.setActionView(null);
		}

		// Ending a refresh also dismisses any progress dialog after the base class's default
		// delay.
		if (!inProgress)
			dismissProgressDialog(DEFAULT_PROGRESS_DELAY);
	}

	/**
	 * Null-tolerant close that ignores any close failure; also used by the push task.
	 */
	private static void closeQuietly(InputStream in) {
		if (in == null)
			return;
		try {
			in.close();
		} catch (Exception ignored) {
		}
	}

	private void clearReloadTimer() {
		if (mReloadTimer != null)
			mReloadTimer.cancel();
		mReloadTimer = null;
	}

	private void checkReloadTimer() {
		clearReloadTimer();

		// Both intervals are passed to CountDownTimer, so they are milliseconds.
		int reloadInterval = mEvent.getEventSettings().getReloadInterval();
		int tickerInterval = mEvent.getEventSettings().getRefreshInterval();

		// Only live results with a positive reload interval get a timer.
		if (reloadInterval > 0 && mRunner.getResults().isLive()) {
			// Runs 500 ms longer than the reload interval. With a 60000 reload and a 5000 refresh,
			// the first tick at about 60500 remaining fails the check and is skipped; ticks at
			// about 55500, 50500 and so on refresh locally. onFinish then does a full network
			// reload.
			mReloadTimer = new CountDownTimer(
					reloadInterval + 500,
					tickerInterval) {

				@Override
				public void onTick(long millisUntilFinished) {
					if (millisUntilFinished < mEvent.getEventSettings().getReloadInterval()
							&& mResults != null && mResults.isResults()) {
						// Updates tracking from the data already loaded without a network call,
						// then shows the recomputed detailed result.
						mResults.refreshTracking(false);
						mRunner = mResults.getDetailedResult();

						mAdapter.reload(mRunner);
					}
				}

				@Override
				public void onFinish() {
					reload();
				}
			}.start();
		}
	}
	
	public void onFavoriteButtonClick(View view){
		if(isFavorite())
			logElement("participant_remove_favorite");
		else
			logElement("participant_add_favorite");
		toggleFavorite();
	}
	
	public void onNotificationButtonClick(View view){
		checkToggleNotifications();
	}
	
	/**
	 * Builds the same photo stream as the photo menu item, but adds a message only from the image
	 * share config, with no fallback to the event's share message.
	 */
	public void onPhotoButtonClick(View view){
		SocialStream photoStream = new SocialStream(SocialStream.STREAM_TYPE_FLICKR);
		
		if(mRunner.getPhotoUrl().length() > 0){
			SocialRecord record = new SocialRecord(SocialStream.STREAM_TYPE_FLICKR);
			record.setPictureUrl(mRunner.getPhotoUrl());
			photoStream.addStreamRecord(record);
		}

		for (String url : mRunner.getPictures()) {
			SocialRecord record = new SocialRecord(SocialStream.STREAM_TYPE_FLICKR);
			record.setPictureUrl(url);
			photoStream.addStreamRecord(record);
		}
		
		Intent photoIntent = new Intent(getApplicationContext(),
				PhotoSetBrowserActivity.class);
		photoIntent.putExtra("dk.jaldedex.photoset_data", photoStream);
		photoIntent.putExtra("dk.jaldedex.photoset_pos", 0);
		if(mImageShareConfig != null){
			ContentRow row;
			if(mRunner.getResults().getRaceStatus() == Results.RACE_STATUS_COMPLETED)
				row = mImageShareConfig.getRow(1);
			else
				row = mImageShareConfig.getRow(0);
			
			if(row.getDetails().length() > 0)
				photoIntent.putExtra("dk.jaldedex.photoset_message", mRunner.getFieldValue(row.getDetails()));
		}
		startActivity(photoIntent);
		overridePendingTransition(R.anim.fade_in, R.anim.hold);
	}
	
	public void onVideoButtonClick(View view){
		// The button is enabled only after the video loader found at least one matching stream, so
		// mVideoConfig is set by the time this runs.
		Intent videoIntent = new Intent(ParticipantActivity.this, VideoActivity.class);
		videoIntent.putExtra("dk.jaldedex.video-config", mVideoConfig);
		ParticipantActivity.this.startActivity(videoIntent);
		overridePendingTransition(R.anim.fade_in, R.anim.hold);
	}

	public void onDiplomaButtonClick(View view){
		// On API 23 and later a missing storage permission is requested first; the page then opens
		// from onRequestPermissionsResult instead.
		if (haveStoragePermission()){
			String url = String.format("http://timing.results-hub.example/desktop/front/certificate.php?eventid=%d&pid=%s", mEvent.getEventId(), mRunner.getEntryId());
	
			Log.d("DEBUG", "Loading diploma @ " +  url);
			ParticipantActivity.this.startActivity(new Intent(
                Intent.ACTION_VIEW,
                Uri.parse(url)));
			
			overridePendingTransition(R.anim.fade_in, R.anim.hold);
		}
	}
	
    public void onShareButtonClick(View view) {
		// With image sharing enabled the dedicated share screen opens; otherwise the system
		// chooser gets the intent from createShareIntent.
		if(getResources().getBoolean(R.bool.config_enableImageShare)){
			Intent shareIntent = ClassUtils.createIntent(this, ImageShareActivity.class);
			shareIntent.putExtra("dk.jaldedex.extra_participant_data", mRunner);
			startActivity(shareIntent);
			
			overridePendingTransition(R.anim.fade_in, R.anim.hold); 
		} else {
			startActivity(Intent.createChooser(createShareIntent(), getResources().getText(R.string.results_share_menu_title)));
		}		
    }
    
	private void validatePin(){
		// The PIN must be exactly five characters; shorter or longer input shows the private
		// results notice instead of loading.
		if(mEditPin.getText().length() == 5){
			if(isConnected()){
				mPIN = mEditPin.getText().toString();
				// Resetting the flag lets setPinValidated judge the reload this restart triggers.
				isPinValidated = false;
				getSupportLoaderManager().restartLoader(0, getIntent().getExtras(), this);
			}
			else{
				showNoticeDialog(NoticeDialogFragment.APP_DIALOG_NO_NETWORK);
			}
		} else {
			showNoticeDialog(NoticeDialogFragment.RESULT_DIALOG_PRIVATE_RESULTS);
		}
	}
	
	private void setPinValidated(boolean pValidated){
		// Only an entered, still unconfirmed PIN is judged: a result confirms it, hides the login
		// panel and enables the map by the event's map flags. A null result clears the PIN and
		// shows the private results notice 250 ms later through a main-thread handler.
		if(mPIN.length() > 0 && !isPinValidated){
			if(pValidated){
				isPinValidated = true;
				findViewById(R.id.private_results_login).setVisibility(View.GONE);
            	mMapItem.setEnabled(isMapEnabled && mEvent.isSegmentMapData());

			} else {
				mPIN = "";
				isPinValidated = false;
				Handler handler = new Handler();
				handler.postDelayed(new Runnable(){

					@Override
					public void run() {
						showNoticeDialog(NoticeDialogFragment.RESULT_DIALOG_PRIVATE_RESULTS);
					}}, 250);
			}
		}
	}

	
	@Override
	public void onDialogPositiveClick(DialogFragment dialog, int id) {
    	// Reached from the subscription confirmation dialog; toggleNotifications subscribes
    	// because the runner is not yet subscribed there.
    	toggleNotifications();
	}

	@Override
	public void onDialogCancelClick(DialogFragment dialog, int id) {
	}
	
	/**
	 * Below API 23 the permission is granted at install, so the result is true. From 23 on, a
	 * missing permission is requested with request code 1 and false is returned so the caller
	 * waits for onRequestPermissionsResult.
	 */
	public boolean haveStoragePermission() {
	    if (Build.VERSION.SDK_INT >= 23) {
	            if (ContextCompat.checkSelfPermission(this,android.Manifest.permission.WRITE_EXTERNAL_STORAGE)== PackageManager.PERMISSION_GRANTED) {
	                Log.e("Permission error","You have permission");
	                return true;
	            } else {            	
	                Log.e("Permission error","You have asked for permission");
	                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
	                return false;
	            }
	    }
	    else { 
            Log.e("Permission error","You already have the permission");
            return true;
        }
	}
	
	/**
	 * The first argument is true to subscribe and false to unsubscribe; the result is true only
	 * for an HTTP 200 response whose body contains "subscribed" in any case.
	 */
	private class UpdatePushSubscriptionTask extends AsyncTask<Boolean, Long, Boolean> {
	    /**
	     * Preference key under which the current Firebase token is stored before each request.
	     */
	    public static final String KEY_PREF_LAST_FCM_TOKEN = "pref_last_fcm_token";

		@Override
	    protected Boolean doInBackground(Boolean... subscribe) {
			// Save the current token
			SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			SharedPreferences.Editor editor = defaultPrefs.edit();
			// The token is stored whatever the outcome of the request that follows.
			editor.putString(KEY_PREF_LAST_FCM_TOKEN, FirebaseInstanceId.getInstance().getToken());
			editor.commit();
			
			InputStream is = null;
			String result = "";
			String url = "";
			HttpURLConnection c = null;
            try {
            	// The checksum is the MD5 of a fixed prefix joined by '@' with the service id,
            	// device id, event id, entry id and the method word, so server and app must build
            	// the same string.
            	String checksum = BLUtils.MD5(String.format("RESULTS_HUB@AppPushRequest@%s@%s@%s@%s@%s", FIRConfig.getStringValue("UL_SID"), FirebaseInstanceId.getInstance().getId(), mEvent.getEventId(), mRunner.getEntryId(), subscribe[0]?"subscribe":"unsubscribe"));
            	// Only the subscribe request carries the messaging token; unsubscribe identifies
            	// the device by id alone.
            	if(subscribe[0]){
	            	url = String.format(FIRConfig.getStringValue("UL_PUSH_URL") + "?serviceid=%s&deviceid=%s&token=%s&eventid=%s&entryid=%s&method=%s&checksum=%s", FIRConfig.getStringValue("UL_SID"), FirebaseInstanceId.getInstance().getId(), FirebaseInstanceId.getInstance().getToken(), mEvent.getEventId(), mRunner.getEntryId(), "subscribe", checksum);
	            	Log.d("DEBUG","Push subscribe request");
            	} else {
            		url = String.format(FIRConfig.getStringValue("UL_PUSH_URL") + "?serviceid=%s&deviceid=%s&eventid=%s&entryid=%s&method=%s&checksum=%s", FIRConfig.getStringValue("UL_SID"), FirebaseInstanceId.getInstance().getId(), mEvent.getEventId(), mRunner.getEntryId(), "unsubscribe", checksum);
	            	Log.d("DEBUG","Push unsubscribe request: " + url);
            	}
            	c = (HttpURLConnection) new URL(url).openConnection();
            	// Reads time out after 10 seconds and connecting after 15 seconds.
            	c.setReadTimeout(10000);
            	c.setConnectTimeout(15000);
            	c.setRequestMethod("GET");
            	c.setDoInput(true);
            	c.setUseCaches(true);
                c.connect();				
				int responseCode = c.getResponseCode();
				Log.d("DEBUG", "Update push subscription responce code: " + responseCode);
	            // A non-200 status or any exception above makes the task report failure.
	            if (responseCode == HttpURLConnection.HTTP_OK)
	                is = c.getInputStream();
	            else
	            	return false;
	    	} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			
	        if (is != null) {
                try{
				    // Reads the whole body line by line into one string.
				    BufferedReader reader = new BufferedReader(new InputStreamReader(is), 8);
				    StringBuilder sb = new StringBuilder();
				    String line = null;
				    while ((line = reader.readLine()) != null)
				    	sb.append(line + "\n");
				    is.close();
				    result = sb.toString();
                } catch (Exception e) {
                	e.printStackTrace();
                	return false;
                } finally {
                	closeQuietly(is);
                	c.disconnect();
                }
	        }
	        Log.d("DEBUG", "Update push subscription result: " + result);
	        // A body of "Subscribed OK" lowercases to contain "subscribed" and succeeds;
	        // "unsubscribed" also contains it, so an unsubscribe confirmation succeeds too.
	        return result.toLowerCase().contains("subscribed");
	    }

	    @Override
	    protected void onPostExecute(Boolean result) {
	        if(result != null && result){
	        	Log.d("DEBUG", "Update push subscription success");
	        	// Flips the local state to the opposite of the runner's current flag, which
	        	// matches the requested change because the request was chosen from that same
	        	// state.
	        	updateNotifications(!mRunner.enableNotifications());
	        }
	        else{
	           	Log.d("DEBUG", "Update push subscription failed");
	        	showNoticeDialog(NoticeDialogFragment.NOTIFICATIONS_UNKNOWN_ERROR);
	        }

            // The progress dialog is dismissed after 100 ms on success and on failure alike.
            dismissProgressDialog(100);
	    }
	}
}
