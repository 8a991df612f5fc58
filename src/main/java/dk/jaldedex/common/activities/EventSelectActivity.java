/*
 * Lets the user pick an event from the app configuration and records the choice. onCreate parses
 * the config-storage copy of config.xml, or the bundled raw config if that copy is absent, with
 * ConfigXMLHandler into mConfigData. It then lists that configuration's events with the Up button
 * turned off. A tap stores the chosen event's id through App.setSelectedEventId and closes the
 * screen, returning to whichever activity is below it.
 */
package dk.jaldedex.common.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import dk.jaldedex.common.adapters.EventSelectListAdapter;
import dk.jaldedex.common.data.App;
import dk.jaldedex.common.data.ConfigData;
import dk.jaldedex.common.data.ConfigEvent;
import dk.jaldedex.common.data.ConfigXMLHandler;
import dk.jaldedex.common.helpers.AssertUtils;
import dk.jaldedex.lib.R;

import java.io.BufferedInputStream;
import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class EventSelectActivity extends BaseDrawerActivity implements AdapterView.OnItemClickListener{

    private EventSelectListAdapter mAdapter;
    private ListView mListView;
    /**
     * Null until a parse succeeds, so the adapter is built only after getConfigInfo returns
     * normally.
     */
    private ConfigData mConfigData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.event_bar_list);
        setDefaultTitle(R.string.events_select_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        // If loading throws NullPointerException, onCreate closes the screen and returns before
        // the list is given an adapter or click listener.
        try {
            getConfigInfo();
        } catch (NullPointerException e) {
            finish();
            return;
        }

        mListView = (ListView) findViewById(R.id.list);
        mAdapter = new EventSelectListAdapter(this, mConfigData);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
    }

    private void getConfigInfo() {
        // Parse or I/O failures are logged, leaving mConfigData null for the check below.
        try {
            SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
            XMLReader reader = parser.getXMLReader();
            // Don't resolve external entities
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            ConfigXMLHandler dataHandler = new ConfigXMLHandler();
            reader.setContentHandler(dataHandler);

            BufferedInputStream input = ConfigData.getConfigFile(this, "config.xml");
            // Exactly one stream is chosen here, the config-storage copy when present or else the
            // raw resource, so a single close covers both cases.
            InputStream in = input != null ? input : getResources().openRawResource(R.raw.config);
            try {
                reader.parse(new InputSource(in));
            } finally {
                // Closing in finally releases the stream even when parsing throws.
                in.close();
            }

            // The parsed configuration is read from ConfigXMLHandler's static getter, not from the
            // dataHandler instance used for the parse.
            mConfigData = ConfigXMLHandler.getConfigData();
        } catch (Exception e) {
            Log.e("EventSelectActivity", "Failed to load config", e);
        }

        AssertUtils.assertNonNull("Invalid config", mConfigData);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A null item shows a generic error dialog and leaves the screen open.
        ConfigEvent selectedEvent = (ConfigEvent) mAdapter.getItem(position);
        if (selectedEvent == null) {
            showNoticeDialog(NoticeDialogFragment.APP_DIALOG_UNKNOWN_ERROR);
            return; // Bail.
        }

        // Only the event id is recorded; the screen then closes.
        App.setSelectedEventId(selectedEvent.getEventId());
        finish();
    }
}
