/*
 * Searches the map's markers and its stafet objects by text and returns the chosen object's uid to
 * the calling activity. onCreate reads a Parcelable MapData and an initial selection from the
 * intent and shows both full lists. performSearch rebuilds the two filtered lists and reloads the
 * adapter with them. The filtered lists are kept as fields because onItemClick turns a list
 * position into an object through them, and the result goes back as the "search_selection" extra
 * with RESULT_OK.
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

import dk.jaldedex.common.adapters.MapListAdapter;
import dk.jaldedex.common.data.MapData;
import dk.jaldedex.common.data.MapObject;
import dk.jaldedex.lib.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class SearchMapActivity extends BaseDrawerActivity implements AdapterView.OnItemClickListener {
    private EditText mSearchText;
    private StickyListHeadersListView mStickyList;
    private MapListAdapter mAdapter;
    /**
     * Full lists from MapData; the filtered fields below start as these same list objects and are
     * replaced by new lists on each non-empty search.
     */
    private List<MapObject> mMapObjects = new ArrayList<>();
    private List<MapObject> mStafetObjects = new ArrayList<>();
    private List<MapObject> filteredMapObjects = new ArrayList<>();
    private List<MapObject> filteredStafetObjects = new ArrayList<>();
    private MapData mMapData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.search_list);
        setDefaultTitle(R.string.map_search_title);

        try {
            Intent intent = getIntent();
            mMapData = intent.getParcelableExtra("extra_map_data");
            // -1 is passed to getMapMarkers when the caller sends no selection.
            int initialSelection = intent.getIntExtra("extra_map_selection", -1);
            mMapObjects = mMapData.getMapMarkers(initialSelection);
            filteredMapObjects = mMapObjects;
            mStafetObjects = mMapData.getStafetObjects();
            filteredStafetObjects = mStafetObjects;
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure reading the map data closes the screen.
            finish();
        }

        mStickyList = findViewById(R.id.list);
        mStickyList.setEmptyView(findViewById(R.id.empty));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mStickyList.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }

        // The adapter receives both full lists, so every object is listed before the first search.
        mAdapter = new MapListAdapter(this, mMapObjects, mStafetObjects, mMapData);
        mStickyList.setAdapter(mAdapter);
        mStickyList.setOnItemClickListener(this);

        mSearchText = findViewById(R.id.searchText);

        mSearchText.setHint(R.string.map_search_placeholder);

        mSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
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
                // Lets the field take focus again after a search left it unfocusable; returning
                // false keeps the normal touch handling.
                mSearchText.setFocusableInTouchMode(true);
                return false;
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String selectedObject;
        // Positions cover the filtered markers first, then the filtered stafet objects. Example:
        // with 3 markers shown, position 4 maps to stafet index 4 - 3 = 1.
        if (position < filteredMapObjects.size()) {
            selectedObject = filteredMapObjects.get(position).getUid();
        } else {
            selectedObject = filteredStafetObjects.get(position - filteredMapObjects.size()).getUid();
        }

        Intent result = new Intent();
        result.putExtra("search_selection", selectedObject);
        // Hands the uid back to the caller; super.onBackPressed then closes this screen with that
        // result.
        setResult(RESULT_OK, result);
        super.onBackPressed();
    }

    public void onCancelButtonClick(View clickedButton) {
        onBackPressed();
    }

    public void onSearchButtonClick(View clickedButton) {
        performSearch(mSearchText.getText().toString(), true);
    }

    private void performSearch(String searchString, boolean hideKeyboard) {
        filteredMapObjects = new ArrayList<>();
        filteredStafetObjects = new ArrayList<>();

        // A non-empty query tests title and description alike, each by prefix or by a word start
        // after a space. Example: "gate" matches the description "north gate" but not "tailgate".
        if (searchString.length() > 0) {
            // Only an explicit search, from the keyboard action or the button, hides the keyboard
            // and drops focus; searches on each keystroke leave typing uninterrupted.
            if (hideKeyboard) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
                mSearchText.setFocusable(false);
            }

            String lowerCaseSearchString = searchString.toLowerCase(Locale.getDefault());
            String lowerCaseSearchStringLead = " " + lowerCaseSearchString;

            // Filter list of map objects
            for (MapObject object : mMapObjects) {
                String lowerCaseTitle = object.getTitle().toLowerCase(Locale.getDefault());
                String lowerCaseDescription = object.getDescription().toLowerCase(Locale.getDefault());

                if (lowerCaseTitle.startsWith(lowerCaseSearchString) || lowerCaseTitle.contains(lowerCaseSearchStringLead) || lowerCaseDescription.startsWith(lowerCaseSearchString) || lowerCaseDescription.contains(lowerCaseSearchStringLead)) {
                    filteredMapObjects.add(object);
                }
            }
            for (MapObject object : mStafetObjects) {
                String lowerCaseTitle = object.getTitle().toLowerCase(Locale.getDefault());
                String lowerCaseDescription = object.getDescription().toLowerCase(Locale.getDefault());

                if (lowerCaseTitle.startsWith(lowerCaseSearchString) || lowerCaseTitle.contains(lowerCaseSearchStringLead) || lowerCaseDescription.startsWith(lowerCaseSearchString) || lowerCaseDescription.contains(lowerCaseSearchStringLead)) {
                    filteredStafetObjects.add(object);
                }
            }
        } else {
            // An empty query restores every map object and every stafet object.
            filteredMapObjects = mMapObjects;
            filteredStafetObjects = mStafetObjects;
        }

        // Reloads with the same lists that onItemClick reads, which keeps positions and objects in
        // step.
        mAdapter.reload(filteredMapObjects, filteredStafetObjects);
    }
}
