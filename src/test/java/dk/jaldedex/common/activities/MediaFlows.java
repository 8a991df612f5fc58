package dk.jaldedex.common.activities;

import android.content.Intent;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import java.net.URL;

import javax.xml.parsers.SAXParserFactory;

import dk.jaldedex.athletetracker.MainActivity;
import dk.jaldedex.common.data.App;
import dk.jaldedex.common.data.ContentRow;
import dk.jaldedex.common.data.EventData;
import dk.jaldedex.common.data.EventInfo;
import dk.jaldedex.common.data.EventInfoXMLHandler;
import dk.jaldedex.common.data.ResultDataXMLHandler;
import dk.jaldedex.common.data.Runner;
import dk.jaldedex.lib.R;

import static org.robolectric.Shadows.shadowOf;

/** Ways into the media screens as the app takes them: a drawer row, or a runner as results hand it on. */
final class MediaFlows
{
	private MediaFlows()
	{
	}

	/** Taps the drawer row of that type on the main screen (opened as the drawer's overview row opens it); returns the intent it starts. */
	static Intent drawerRow(String type)
	{
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).putExtra(BaseDrawerActivity.EXTRA_NAVIGATION_DRAWER, true);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, main).setup();
		ListView drawer = (ListView) controller.get().findViewById(R.id.left_drawer);
		for (int i = 0; i < drawer.getAdapter().getCount(); i++)
			if (drawer.getAdapter().getItem(i) != null && ((ContentRow) drawer.getAdapter().getItem(i)).getType().equals(type))
				drawer.performItemClick(null, i, i);
		Intent started = shadowOf(controller.get()).getNextStartedActivity();
		controller.pause().stop().destroy();
		return started;
	}

	/** A runner of the server, read by the app's parsers, with its event selected as the results screen leaves it. */
	static Runner runner(int eventId, String entryId) throws Exception
	{
		EventInfo info = parse(new EventInfo().getEventInfoUrl(eventId), new EventInfoXMLHandler()).getEventData();
		EventData event = info.getEvents().get(0);
		App.setEventInfo(info);
		App.setSelectedEvent(event);
		String url = String.format("%s&eventid=%d&method=resultsinfo&search_entryid=%s", event.getEventSettings().getBaseUrl(), eventId, entryId);
		return parse(url, new ResultDataXMLHandler(event)).getResultData(false).get(0);
	}

	/** The participant screen of that runner, as a tap in the results opens it. */
	static ActivityController<ParticipantActivity> participant(int eventId, String entryId) throws Exception
	{
		Intent intent = new Intent(App.getContext(), ParticipantActivity.class).putExtra("dk.jaldedex.extra_participant_data", runner(eventId, entryId));
		return Robolectric.buildActivity(ParticipantActivity.class, intent).setup();
	}

	private static <H extends DefaultHandler> H parse(String url, H handler) throws Exception
	{
		XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
		reader.setContentHandler(handler);
		reader.parse(new InputSource(new URL(url).openStream()));
		return handler;
	}
}
