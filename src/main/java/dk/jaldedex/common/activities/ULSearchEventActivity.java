/*
 * Filters the EventInfo passed by the launching intent as the user types, keeping events whose
 * lowercased title starts with the text or contains it right after a space. Each search builds a
 * new list and hands it to the single adapter through reload, so results replace the earlier ones.
 * An explicit search or a row tap hides the keyboard and makes the field unfocusable, and a touch
 * on the field makes it focusable again. Tapping a row stores a one-event EventInfo and the event
 * in App and opens ResultActivity.
 */
package dk.jaldedex.common.activities;

import android.content.Context;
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

import dk.jaldedex.common.data.App;
import dk.jaldedex.common.data.EventData;
import dk.jaldedex.common.data.EventInfo;
import dk.jaldedex.lib.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Searches the event titles passed in the "dk.jaldedex.event_list" extra and lists the matches
 * with year headers.
 */
public class ULSearchEventActivity extends BaseDrawerActivity implements AdapterView.OnItemClickListener {
    private StickyListHeadersListView mStickyList;
    private ULEventsAdapter mAdapter;
    private EventInfo mEventInfo;
    private EditText mSearchText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_list);
        setDefaultTitle(R.string.events_search_title);

        // If reading the extra throws, the error is printed and mEventInfo stays null.
        try {
            mEventInfo = (EventInfo) getIntent().getParcelableExtra("dk.jaldedex.event_list");
        } catch (Exception e) {
            e.printStackTrace();
        }

        mStickyList = (StickyListHeadersListView) findViewById(R.id.list);
        View emptyTextView = findViewById(R.id.empty);
        mStickyList.setEmptyView(emptyTextView);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mStickyList.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        }
        // Starts with an empty list, so rows appear only after text is entered.
        mAdapter = new ULEventsAdapter(this, new ArrayList<EventData>(), false);
        mStickyList.setAdapter(mAdapter);
        mStickyList.setOnItemClickListener(this);

        mSearchText = (EditText) findViewById(R.id.searchText);
        mSearchText.setHint(R.string.events_search_placeholder);
        mSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's search key searches and hides the keyboard; returning true marks
                // the action as handled.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    performSearch(v.getText().toString(), true);
                    return true;
                }
                return false;
            }
        });
        mSearchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Every edit runs the search again without hiding the keyboard, so the results
                // follow the typing.
                performSearch(s.toString(), false);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        mSearchText.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Undoes the setFocusable(false) used when hiding the keyboard; returning false
                // lets the field handle the touch as usual.
                mSearchText.setFocusableInTouchMode(true);
                return false;
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        EventData data = (EventData) mAdapter.getItem(position);
        if (data == null) {
            showNoticeDialog(NoticeDialogFragment.APP_DIALOG_UNKNOWN_ERROR);
            return;
        }

        EventInfo eventInfo = new EventInfo();
        eventInfo.addEvent(data);

        App.setEventInfo(eventInfo);
        App.setSelectedEvent(data);

        startActivity(new Intent(this, ResultActivity.class));
        overridePendingTransition(R.anim.fade_in, R.anim.hold);

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
        mSearchText.setFocusable(false);
    }

    public void onCancelButtonClick(View view) {
        onBackPressed();
    }

    public void onSearchButtonClick(View view) {
        performSearch(mSearchText.getText().toString(), true);
    }

    private void performSearch(String text, boolean hideIME) {
        List<EventData> events = new ArrayList<EventData>();
        // Empty text leaves the list empty, which clears earlier results.
        if (text.length() > 0) {
            if (hideIME) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
                mSearchText.setFocusable(false);
            }

            String searchText1 = text.toLowerCase(Locale.getDefault());
            // The leading space limits inner matches to word starts: cup matches Cup Final and
            // World Cup but not Hiccup Race.
            String searchText2 = " " + text.toLowerCase(Locale.getDefault());
            for (EventData event : mEventInfo.getEvents()) {

                String title = event.getTitle().toLowerCase(Locale.getDefault());
                if (title.startsWith(searchText1) || title.contains(searchText2)) {
                    events.add(event);
                }

            }
        }
        mAdapter.reload(events);
    }
}
