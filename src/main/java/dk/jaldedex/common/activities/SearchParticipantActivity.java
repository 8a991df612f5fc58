/*
 * Searches the participants of the selected event and shows the matches, sorted by name, in a
 * sticky-header list, opening a participant's detail screen on tap. Typed or submitted text goes
 * to performSearch, which either filters the previous results in memory or restarts loader 0.
 * onCreateLoader reads the current field text as the query key, and onLoadFinished sorts what
 * comes back and reloads the adapter. mSearchKey and mSearchResults are shared between
 * performSearch and the loader callbacks and decide whether the next keyword can be answered
 * locally. When the event's result limit is reached, a notice dialog is shown through a handler
 * message.
 */
package dk.jaldedex.common.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import dk.jaldedex.common.adapters.SearchParticipantListAdapter;
import dk.jaldedex.common.data.App;
import dk.jaldedex.common.data.EventData;
import dk.jaldedex.common.data.Runner;
import dk.jaldedex.common.data.SearchParticipantDataLoader;
import dk.jaldedex.common.helpers.ClassUtils;
import dk.jaldedex.lib.R;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class SearchParticipantActivity extends BaseDrawerActivity 
					implements LoaderManager.LoaderCallbacks<List<Runner>>, 
								AdapterView.OnItemClickListener
{
	private SearchParticipantListAdapter mAdapter;
	private StickyListHeadersListView mStickyList;
	private EventData mEventData;

	private EditText mSearchText = null;
	/**
	 * Keyword of the last loader query, set in onCreateLoader; performSearch compares new keywords
	 * against it, and an empty value means no previous query to build on.
	 */
	private String mSearchKey = "";
	/**
	 * Sorted results of the last load, the base that local filtering narrows; it is replaced on
	 * every load and emptied when the keyword shrinks below three characters or stops extending
	 * the last key.
	 */
	private List<Runner> mSearchResults = new ArrayList<Runner>();

	/**
	 * Opens the max-results notice; code 19, posted by onLoadFinished, is the only message
	 * handled, and any other returns false so it is not consumed.
	 */
	Handler dialogHandler = new Handler(new Handler.Callback() 
	{
		@Override
		public boolean handleMessage(Message msg) 
		{
			if (msg.what == 19) 
			{
				showNoticeDialog(NoticeDialogFragment.RESULT_DIALOG_MAX_SEARCH);
				return true;
			}
			
			return false;
		}
	});
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Requested before the content view is set, as window features must be.
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.search_list);
		setDefaultTitle(R.string.results_search_title);

		mEventData = App.getSelectedEvent();
		
		// Every search below reads this event's settings, so without a selected event the activity
		// closes at once.
		if (mEventData == null)
		{
			finish();
			return;
		}

		// Setup sticky list
		mStickyList = (StickyListHeadersListView)findViewById(R.id.list);
		mStickyList.setEmptyView(findViewById(R.id.empty));

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			mStickyList.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);

		mAdapter = (SearchParticipantListAdapter) ClassUtils.createExtendedClass(SearchParticipantListAdapter.class, this);
		mStickyList.setAdapter(mAdapter);
		mStickyList.setOnItemClickListener(this);

		// Setup search box
		mSearchText = (EditText) findViewById(R.id.searchText);
		mSearchText.addTextChangedListener(new TextWatcher() 
		{
			
			@Override
			public void onTextChanged(CharSequence string, int start, int before, int count)
			{
				if (mEventData.isAutoSearchEnabled())
				{
					// Auto-search begins at three characters: typing 'Ann' searches, while
					// deleting back to 'An' clears the key and the list and destroys loader 0 so
					// its callbacks stop.
					if (string.length() >= 3)
					{
						performSearch(string.toString(), false);
					}
					else
					{
						mSearchKey = "";
						mSearchResults = new ArrayList<Runner>();
						mAdapter.reload(mSearchResults, mEventData);
						getSupportLoaderManager().destroyLoader(0);
					}
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) 
			{
			}
			@Override
			public void afterTextChanged(Editable s) 
			{
			}
		});

		// The keyboard's search action always searches and hides the keyboard, whether or not
		// auto-search is on.
		mSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() 
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
			{
				if (actionId == EditorInfo.IME_ACTION_SEARCH) 
				{
					performSearch(v.getText().toString(), true);
					return true;
				}
				else 
				{
					return false;
				}
			}
		});
		
		mSearchText.setOnTouchListener(new View.OnTouchListener() 
		{
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				// performSearch makes the field non-focusable when it hides the keyboard; a touch
				// makes it editable again, and returning false lets normal touch handling go on.
				mSearchText.setFocusableInTouchMode(true);
				return false;
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id)
	{
		Runner participant = (Runner) mAdapter.getItem(position);
		Intent intent = new Intent(getApplicationContext(),ParticipantActivity.class);
		intent.putExtra("dk.jaldedex.extra_participant_data", participant);

		// Live tracking sets the map flag only when this is the event's main event; ultimate
		// tracking copies useMapTracker; with neither config on, no flag is sent.
		if (getResources().getBoolean(R.bool.config_enableLiveTracking) == true)
		{
			intent.putExtra("dk.jaldedex.event_map", (mEventData.getEventId() == mEventData.getEventSettings().getMainEventId()));
		}
		else if (getResources().getBoolean(R.bool.config_enableUltimateLiveTracking) == true)
		{
			intent.putExtra("dk.jaldedex.event_map", mEventData.useMapTracker());
		}

		startActivity(intent);
		overridePendingTransition(R.anim.fade_in, R.anim.hold);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();

		if (itemId == android.R.id.home)
		{
			finish();
			overridePendingTransition(R.anim.hold, R.anim.fade_out);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/** DataLoader handling */
	@Override
	public Loader<List<Runner>> onCreateLoader(int id, Bundle b)
	{
		// The key is taken from the field when the loader is built, so it is the text at the
		// moment restartLoader runs; the last argument is true when auto-search is off.
		mSearchKey = (mSearchText != null) ? mSearchText.getText().toString() : "";
		return new SearchParticipantDataLoader(this, mSearchKey, mEventData, !mEventData.isAutoSearchEnabled());
	}

	@Override
	public void onLoadFinished(Loader<List<Runner>> loader,
			List<Runner> runners)
	{
		// Insertion sort by name, ignoring case: each runner goes before the first entry whose
		// name compares greater, so equal names keep arrival order; e.g. Bo, anna, Carl ends as
		// anna, Bo, Carl.
		mSearchResults = new ArrayList<Runner>();
		String cName = "";

		// Sort the runners
		for (Runner r : runners)
		{
			Boolean inserted = false;
			String thisName = r.getName();

			for (int n = 0; n < mSearchResults.size(); n++)
			{
				Runner o = (Runner) mSearchResults.get(n);
				cName = o.getName();

				if (thisName.compareToIgnoreCase(cName) < 0)
				{
					mSearchResults.add(n, r);
					inserted = true;
					break;
				}
			}

			if (!inserted)
			{
				mSearchResults.add(r); // Add as last of list
			}
		}

		mAdapter.reload(mSearchResults, mEventData);
		
		/* If not autosearch and limit exceeded, show a warning */
		if (mEventData.isAutoSearchEnabled() == false &&
			(runners.size() >= mEventData.getEventSettings().getMaxSearchResultsCount()))
		{
			dialogHandler.sendEmptyMessage(19);
		}
	}

	@Override
	public void onLoaderReset(Loader<List<Runner>> loader)
	{
		// The null check covers an activity whose onCreate returned early without an event and so
		// never built the adapter.
		if (mAdapter != null)
			mAdapter.reload(null, null);
	}

	public void onCancelButtonClick(View v)
	{
		this.onBackPressed();
	}

	/**
	 * Same path as the keyboard's search action: reads the field and hides the keyboard.
	 */
	public void onSearchButtonClick(View v)
	{
		String keyword = mSearchText.getText().toString();
		performSearch(keyword, true);
	}

	private void performSearch(String keyword, Boolean hideKeyboard)
	{
		// Digits-only keywords always go to the loader, since local filtering compares only names
		// and clubs.
		Boolean isNumeric = keyword.matches("^[0-9]*$"); // A numeric search
															// string

		if (keyword.length() >= 1)
		{
			if (hideKeyboard)
			{
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
				mSearchText.setFocusable(false);
			}
			
			// Cached results are reusable only if the new keyword extends the last loader key:
			// after loading 'han', 'hans' can filter, but 'ha' or 'jan' drops the cache and forces
			// a new load.
			if (keyword.startsWith(mSearchKey) == false)
			{
				mSearchKey = "";
				mSearchResults = new ArrayList<Runner>();
			}

			// fast search within the previous results
			if (!isNumeric && mSearchResults.size() != 0 && mSearchResults.size() < mEventData.getEventSettings().getMaxSearchResultsCount())
			{
				List<Runner> filteredRunners = new ArrayList<Runner>();

				for (Runner r : mSearchResults)
				{					
					if (r.getName().toLowerCase().contains(keyword.toLowerCase()))
					{
						filteredRunners.add(r);
					}
					else if (r.getClub().toLowerCase().contains(keyword.toLowerCase()))
					{
						filteredRunners.add(r);
					}
				}
				
				mAdapter.reload(filteredRunners, mEventData);
			}
			else
			{
				// start search, or continuous search
				getSupportLoaderManager().restartLoader(0,
						getIntent().getExtras(), this);
			}
		}
		else
		{
			Toast.makeText(
					getApplicationContext(),
					getResources().getString(
							R.string.results_search_no_keyword_message),
					Toast.LENGTH_SHORT).show();
		}
	}

}
