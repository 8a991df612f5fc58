/*
 * Filters a list of events by typed text and, on a tap, makes the chosen event the app's current
 * event and opens its results. The candidate events arrive as a Parcelable EventInfo extra; the
 * list starts empty and shows only matches, so an empty query shows nothing. Typing refilters on
 * each change with the keyboard left open. The keyboard search action and the search button also
 * hide the keyboard and make the field unfocusable until it is touched again.
 */
package dk.jaldedex.common.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import dk.jaldedex.common.adapters.EventListAdapter;
import dk.jaldedex.common.data.App;
import dk.jaldedex.common.data.EventData;
import dk.jaldedex.common.data.EventInfo;
import dk.jaldedex.lib.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class SearchEventListActivity extends BaseDrawerActivity implements AdapterView.OnItemClickListener {
    private EditText mSearchText;
    private StickyListHeadersListView mStickyList;
    private EventListAdapter mAdapter;
    /**
     * All events that can be searched; null if the extra is absent or reading it throws, in which
     * case the exception is only printed.
     */
    private EventInfo mEventInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.search_list);
        setDefaultTitle(R.string.events_search_title);

        try {
            mEventInfo = getIntent().getParcelableExtra("dk.jaldedex.event_list");
        } catch (Exception e) {
            e.printStackTrace();
        }

        mStickyList = findViewById(R.id.list);
        mStickyList.setEmptyView(findViewById(R.id.empty));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and later the list and its rows are left out of autofill.
            mStickyList.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }

        List<EventData> validEvents;
        validEvents = new ArrayList<>();
        // Starts with an empty list; every later content comes from performSearch through reload.
        mAdapter = new EventListAdapter(this, validEvents, false);
        mStickyList.setAdapter(mAdapter);
        mStickyList.setOnItemClickListener(this);

        mSearchText = findViewById(R.id.searchText);

        mSearchText.setHint(R.string.events_search_placeholder);

        mSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // The keyboard's search key runs the same search as the button and consumes
                    // the event.
                    performSearch(v.getText().toString(), true);
                    return true;
                }
                return false;
            }
        });

        mSearchText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                performSearch(s.toString(), false);
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        // support listening for clicks before focus
        mSearchText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Undoes the setFocusable(false) left by a search or a selection so the field can
                // be edited again; returning false lets the touch still place focus and the
                // cursor.
                mSearchText.setFocusableInTouchMode(true);
                return false;
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        EventData event = (EventData) mAdapter.getItem(position);

        if (event == null) {
            showNoticeDialog(NoticeDialogFragment.APP_DIALOG_UNKNOWN_ERROR);
        } else {
            // Wraps the single chosen event in a new EventInfo, so App's state holds just that
            // event before ResultActivity starts.
            EventInfo eventInfo = new EventInfo();
            eventInfo.addEvent(event);
            App.setEventInfo(eventInfo);
            App.setSelectedEvent(event);
            startActivity(new Intent(this, ResultActivity.class));
            overridePendingTransition(R.anim.fade_in, R.anim.hold);

            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
            mSearchText.setFocusable(false);
        }
    }

    public void onCancelButtonClick(View clickedButton) {
        onBackPressed();
    }

    public void onSearchButtonClick(View clickedButton) {
        performSearch(mSearchText.getText().toString(), true);
    }

    private void performSearch(String searchString, boolean hideKeyboard) {
        List<EventData> filteredEvents = new ArrayList<>();

        // An empty string leaves filteredEvents empty, so clearing the field empties the list.
        if (searchString.length() > 0) {
            if (hideKeyboard) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
                mSearchText.setFocusable(false);
            }

            String lowerCaseSearchString = searchString.toLowerCase(Locale.getDefault());
            // A match is a title that starts with the query or contains it right after a space, so
            // queries hit word starts. Example: "run" matches "Running club" and "Night run" but
            // not "Rerun".
            String lowerCaseSearchStringLead = " " + lowerCaseSearchString;

            // Filter list of possible events
            for (EventData event : mEventInfo.getEvents()) {
                String lowerCaseTitle = event.getTitle().toLowerCase(Locale.getDefault());
                if (lowerCaseTitle.startsWith(lowerCaseSearchString) || lowerCaseTitle.contains(lowerCaseSearchStringLead)) {
                    filteredEvents.add(event);
                }
            }
        }

        mAdapter.reload(filteredEvents);
    }
}
