/*
 * Shows a list of events read from an XML event file, and opens the results screen for the one the
 * user taps. onCreate calls getEventInfo, which parses the config-storage copy of event.xml with
 * EventInfoXMLHandler, or the bundled raw event_data if that copy is absent, into mEventInfo. The
 * list adapter is then built from that EventInfo. A tap wraps the chosen EventData in a new
 * single-event EventInfo, hands it and the selection to App's static setters, and starts
 * ResultActivity with the event title.
 */
package dk.jaldedex.common.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import dk.jaldedex.common.adapters.EventBarListAdapter;
import dk.jaldedex.common.data.App;
import dk.jaldedex.common.data.ConfigData;
import dk.jaldedex.common.data.EventData;
import dk.jaldedex.common.data.EventInfo;
import dk.jaldedex.common.data.EventInfoXMLHandler;
import dk.jaldedex.common.helpers.AssertUtils;
import dk.jaldedex.lib.R;

import java.io.BufferedInputStream;
import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class EventBarActivity extends BaseDrawerActivity implements AdapterView.OnItemClickListener {
    private EventBarListAdapter mAdapter;
    private ListView mListView;
    /**
     * Set only by getEventInfo and null until a parse succeeds, so onCreate must finish loading
     * before the adapter reads it.
     */
    private EventInfo mEventInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.event_bar_list);
        setDefaultTitle(R.string.results_title);

        // If loading throws NullPointerException, onCreate closes the screen and returns before
        // the list is given an adapter or click listener.
        try {
            getEventInfo();
        } catch (NullPointerException e) {
            finish();
            return;
        }

        mListView = (ListView)findViewById(R.id.list);
        // Needs mEventInfo loaded, which is why the adapter is created only after getEventInfo has
        // returned normally.
        mAdapter = new EventBarListAdapter(this, mEventInfo);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
    }

    private void getEventInfo() {
        // Any parse or I/O failure is logged here, so mEventInfo keeps its previous value, null
        // on first load, and the check below decides.
        try {
            // A new parser and handler are made on each load, so no parse state carries over
            // between calls.
            SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
            XMLReader reader = parser.getXMLReader();
            // Don't resolve external entities
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            EventInfoXMLHandler dataHandler = new EventInfoXMLHandler();
            reader.setContentHandler(dataHandler);

            // A non-null stream means a config-storage copy exists and takes precedence; null
            // selects the bundled raw resource below.
            BufferedInputStream input = ConfigData.getConfigFile(this, "event.xml");
            InputStream raw = null;
            try {
                if (input != null) {
                    reader.parse(new InputSource(input));
                }
                else {
                    raw = getResources().openRawResource(R.raw.event_data);
                    reader.parse(new InputSource(raw));
                }
            } finally {
                if (input != null) {
                    input.close();
                }
                if (raw != null) {
                    raw.close();
                }
            }

            // The handler accumulates data during parse, so its result is read only after parsing
            // has completed without throwing.
            mEventInfo = dataHandler.getEventData();
        } catch (Exception e){
            Log.e("EventBarActivity", "Failed to load event info", e);
        }

        AssertUtils.assertNonNull("Invalid event info", mEventInfo);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        EventData selectedEvent = (EventData)mAdapter.getItem(position);
        // A null item from the adapter shows a generic error dialog rather than starting the next
        // screen.
        if (selectedEvent == null) {
            showNoticeDialog(NoticeDialogFragment.APP_DIALOG_UNKNOWN_ERROR);
            return; // Bail.
        }

        // ResultActivity reads its data through App, so it receives a list holding only the tapped
        // event rather than the whole file.
        EventInfo eventInfo = new EventInfo();
        eventInfo.addEvent(selectedEvent);
        App.setEventInfo(eventInfo);
        App.setSelectedEvent(selectedEvent);

        Intent detailsIntent = new Intent(this, ResultActivity.class);
        // The title goes into the Intent, while the event itself travels through App's setters.
        detailsIntent.putExtra(Intent.EXTRA_TITLE, selectedEvent.getTitle());
        startActivity(detailsIntent);
        overridePendingTransition(R.anim.fade_in, R.anim.hold);
    }
}
