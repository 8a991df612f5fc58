/*
 * Checks how an event parsed from eventinfo XML builds its results request URLs. The URLs depend
 * on the tab, the distance, the filter index over genders or categories, the split and the record
 * count. It also checks that parsing a full event info from the test server keeps the event's
 * settings and layouts. The event helper parses an inline document with the same handler and
 * returns its first event, so the tests see what the app would get from the server.
 */
package dk.jaldedex.common.data;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import java.io.StringReader;
import java.net.URL;

import javax.xml.parsers.SAXParserFactory;

import dk.jaldedex.AppTestCase;
import dk.jaldedex.common.helpers.FileUtils;

import static org.junit.Assert.assertEquals;

public class EventDataTest extends AppTestCase
{
	/** An event as eventinfo gives it: genders M, W; a run with a category, an NC category and two splits; a run not yet started. */
	static EventData event() throws Exception
	{
		String xml = "<Data><Record><EventId>7</EventId><TimeZoneInternet>60</TimeZoneInternet><Date>01-05-2020 09:00:00</Date>"
				+ "<GenderID>M</GenderID><GenderID>W</GenderID>"
				+ "<Distance><DistanceID>1</DistanceID><DistanceTitle>10 km</DistanceTitle><DistanceLength>10000</DistanceLength>"
				+ "<DistanceStartDate>01-05-2020 09:00:00</DistanceStartDate><DistanceEndDate>01-05-2020 12:00:00</DistanceEndDate>"
				+ "<Category><Id>M40</Id><WebTitle>[M] 40+</WebTitle></Category><NCCategory><Id>NC1</Id><WebTitle>Champs</WebTitle></NCCategory>"
				+ "<Time><Id>1</Id><Title>5 km</Title><Length>5000</Length></Time><Time><Id>99</Id><Title>Finish</Title><Length>10000</Length></Time></Distance>"
				+ "<Distance><DistanceID>2</DistanceID><DistanceTitle>Kids</DistanceTitle><DistanceLength>1000</DistanceLength>"
				+ "<DistanceStartDate>01-05-2099 09:00:00</DistanceStartDate><DistanceEndDate>01-05-2099 12:00:00</DistanceEndDate></Distance>"
				+ "</Record><TopResults>25</TopResults><EnablePreResults>Yes</EnablePreResults></Data>";
		XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
		EventInfoXMLHandler handler = new EventInfoXMLHandler();
		reader.setContentHandler(handler);
		reader.parse(new InputSource(new StringReader(xml)));
		// Only the first record's event is used; its two distances are indexed 0 and 1 in the URL
		// tests.
		return handler.getEventData().getEvents().get(0);
	}

	@Test
	public void resultsUrlFollowsTabDistanceCategoryAndSplit() throws Exception
	{
		EventData e = event();
		EventSettings s = e.getEventSettings();
		// Every results URL begins with the settings' base URL and the event id 7 from the XML.
		String base = s.getBaseUrl() + "&eventid=7";

		// leaderboard: overall, then genders, then the distance's categories; split 0 is the standing
		assertEquals(base + "&method=lateststandings&distance=1&records=25", e.getResultsUrl(10, s, 0, 0, 0, 25));
		// Filter index 2 counts overall, M, then W, so it gives sex=W; split 1 is the 5 km time
		// with Id 1, sent as Time1.
		assertEquals(base + "&method=timingpointstandings&distance=1&sex=W&time=Time1&records=40", e.getResultsUrl(10, s, 0, 2, 1, 40));
		// Filter 3 is the first category, M40; split 2 is the time with Id 99, sent as Finish; a
		// record count of 0 falls back to 25, the TopResults value.
		assertEquals(base + "&method=timingpointstandings&distance=1&category=M40&time=Finish&records=25", e.getResultsUrl(10, s, 0, 3, 2, 0));
		// national: genders from index 0, then NC categories, always ncall
		assertEquals(base + "&method=lateststandings&distance=1&sex=M&ncall=1&records=25", e.getResultsUrl(14, s, 0, 0, 0, 25));
		// Index 2 skips both genders and lands on NC1, the first NC category.
		assertEquals(base + "&method=lateststandings&distance=1&nccategory=NC1&ncall=1&records=25", e.getResultsUrl(14, s, 0, 2, 0, 25));
		// gender tabs
		assertEquals(base + "&method=lateststandings&sex=M&records=25", e.getResultsUrl(11, s, 0, 0, 0, 25));
		assertEquals(base + "&method=lateststandings&sex=W&records=25", e.getResultsUrl(12, s, 0, 0, 0, 25));
		// a distance not yet started gives its start list
		assertEquals(base + "&method=search&search_bib=%25&sortby=e.Pid%20ASC&distance=2&records=25", e.getResultsUrl(10, s, 1, 0, 0, 25));
		// Index 2 is past the two distances, so no request is built.
		assertEquals("", e.getResultsUrl(10, s, 2, 0, 0, 25));

		// favourites come from the event's file; none means no request
		assertEquals("", e.getResultsUrl(13, s, 0, 0, 0, 25));
		// The favourites file is named after event id 7; its comma-separated ids go into
		// search_entryid unchanged.
		FileUtils.writeTextFile(RuntimeEnvironment.getApplication(), "501,502", "favorites7.txt");
		assertEquals(base + "&method=search&search_entryid=501,502&records=25", e.getResultsUrl(13, s, 0, 0, 0, 25));
	}

	@Test
	public void eventInfoKeepsItsSettingsPastTheFieldTemplates() throws Exception
	{
		// A Field's <data> template must not restart the event info (the map offer reads MainEventId)
		XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
		EventInfoXMLHandler handler = new EventInfoXMLHandler();
		reader.setContentHandler(handler);
		// Reads the real event info for event 1001 from the test server, so the Field templates in
		// it are parsed too.
		reader.parse(new InputSource(new URL(new EventInfo().getEventInfoUrl(1001)).openStream()));

		EventData event = handler.getEventData().getEvents().get(0);
		assertEquals(1001, event.getEventSettings().getMainEventId());
		assertEquals(60000, event.getEventSettings().getReloadInterval());
		assertEquals("[RANK]", event.getConfig().getLeaderBoardLayout().get(0).getData());
		// The favourites layout must keep all six of its entries.
		assertEquals(6, event.getConfig().getFavoritesLayout().size());
	}
}
