/*
 * Lists the map events for the selected event id and opens the map for the one tapped. getEvents
 * parses map.xml from ConfigData, or the bundled map_data resource, with EventInfoXMLHandler.
 * onItemClick stores the chosen event in App, where MapsActivity reads it for its title.
 */
package dk.jaldedex.common.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import dk.jaldedex.common.adapters.MapBarListAdapter;
import dk.jaldedex.common.data.App;
import dk.jaldedex.common.data.ConfigData;
import dk.jaldedex.common.data.EventData;
import dk.jaldedex.common.data.EventInfoXMLHandler;
import dk.jaldedex.common.helpers.AssertUtils;
import dk.jaldedex.lib.R;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class MapBarActivity extends BaseDrawerActivity implements AdapterView.OnItemClickListener {

	/**
	 * Starts as an empty list, so if parsing throws before the assignment in getEvents, the screen
	 * shows no rows rather than closing.
	 */
	private List<EventData> mEvents = new ArrayList<EventData>();
	
	private ListView mListView;
	private MapBarListAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.event_bar_list);
		setDefaultTitle(R.string.map_select_title);
		
		// A NullPointerException out of getEvents counts as unusable map data and closes the
		// screen before any view is set up.
		try {
			getEvents();
		} catch (NullPointerException ex) {
			finish();
			return;
		}
		
		mListView = (ListView)findViewById(R.id.list);
		mAdapter = new MapBarListAdapter(this, mEvents);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
	}
	
	private void getEvents() {
		InputStream in = null;
		try {
			SAXParser sp = SAXParserFactory.newInstance().newSAXParser();
	        XMLReader xr = sp.getXMLReader();
	        EventInfoXMLHandler handler = new EventInfoXMLHandler();
	        xr.setContentHandler(handler);
	
			BufferedInputStream stream = ConfigData.getConfigFile(this, "map.xml");
			if (stream != null) {
				in = stream;
				xr.parse(new InputSource(stream));
			} else {
				in = getResources().openRawResource(R.raw.map_data);
				xr.parse(new InputSource(in));
			}
			
			mEvents = handler.getEventData().getEventsForId(App.getSelectedEventId());
		} catch (Exception ex) {	
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		
		// Runs after the stream is closed and checks whatever list getEventsForId left in mEvents.
		AssertUtils.assertNonNull("Invalid map info", mEvents);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		EventData eventData = (EventData)mAdapter.getItem(position);
		// A null item shows the generic error dialog instead of opening a map without a selected
		// event.
		if (eventData == null) {
			showNoticeDialog(NoticeDialogFragment.APP_DIALOG_UNKNOWN_ERROR);
			return;
		}
		
		App.setSelectedEvent(eventData);
		Intent intent = new Intent(this, MapsActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.fade_in, R.anim.hold);
	}	
}
