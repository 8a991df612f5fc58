/*
 * Parses a small result feed with SAX and checks the order and formatted fields of the ranked
 * list. It then drives Results and SplitResult setters directly to check the fallbacks and formats
 * of ranks, times and distances.
 */
package dk.jaldedex.common.data;

import org.junit.Test;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import dk.jaldedex.AppTestCase;
import dk.jaldedex.lib.R;

import static org.junit.Assert.assertEquals;

/** Ranking and time formatting of the result lists (Results, Runner, ResultData). */
public class ResultsTest extends AppTestCase
{
	/**
	 * Every record has the last name Lee and a bib equal to its id, which the expected strings
	 * below rely on.
	 */
	private static String record(int id, String name, int meters, String time, int rank)
	{
		return "<Record><EntryID>" + id + "</EntryID><FirstName>" + name + "</FirstName><LastName>Lee</LastName><Bib>" + id
				+ "</Bib><Distance>1</Distance><Rank>" + rank + "</Rank><Time>" + time + "</Time><DistanceCompleted>" + meters
				+ "</DistanceCompleted></Record>";
	}

	@Test
	public void favouritesRankByDistanceThenTimeWithDiffsToTheFirstAtTheirDistance() throws Exception
	{
		EventData event = EventDataTest.event();
		XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
		ResultDataXMLHandler handler = new ResultDataXMLHandler(event);
		reader.setContentHandler(handler);
		// Ann has covered 5000 m; Bo and Cy have covered 10000 m. The feed's own ranks are 3, 2
		// and 1.
		reader.parse(new InputSource(new StringReader("<Data><Info><Event>Run</Event></Info>" + record(1, "Ann", 5000, "0:25:00", 3)
				+ record(2, "Bo", 10000, "0:41:00", 2) + record(3, "Cy", 10000, "0:40:30", 1) + "</Data>")));
		List<Runner> favourites = handler.getResultData(true);
		// setResults orders the same list in place, so the asserts read the list passed in.
		new ResultData(event, false, false).setResults(favourites);

		// Cy comes first: Bo is at the same 10000 m, and 40:30 beats 41:00.
		assertEquals("3", favourites.get(0).getEntryId());
		assertEquals("1. Cy Lee 40:30 +0:00", favourites.get(0).getFieldValue("[RANK]. [NAME] [TIME] [OFFSET]"));
		// Offsets are taken from the first runner at the same distance: 41:00 − 40:30 gives +0:30.
		assertEquals("2. Bo Lee 41:00 +0:30 (Run)", favourites.get(1).getFieldValue("[RANK]. [NAME] [TIME] [OFFSET] ([EVENT])"));
		// Ann is alone at 5000 m, so her offset is +0:00.
		assertEquals("Ann Lee 5 +0:00", favourites.get(2).getFieldValue("[NAME] [DISTANCE] [OFFSET]"));
	}

	@Test
	public void ranksAndTimesFallBackAndFormat()
	{
		Results r = new Results();
		// With no rank at all the name is "-"; the last overall rank is used until setRank gives
		// one.
		assertEquals("-", r.getRankName());
		r.setLastRankOverall(4);
		assertEquals("4", r.getRankName());
		r.setRank(2);
		assertEquals("2", r.getRankName());
		// gender and category ranks count only once the runner has finished
		r.setLastRankGender(3);
		assertEquals("-", r.getLastRankGenderName());
		// 3725 ticks is 1 h 2 min 5 s. A net time makes the gender rank count.
		r.setNettoTicks(3725);
		assertEquals("3", r.getLastRankGenderName());

		// With no race time set, the net time is shown.
		assertEquals("1:02:05", r.getLastTimeRace());
		r.setLastTimeRaceTicks(125);
		// 125 s gives 2:05: no hour field below one hour.
		assertEquals("2:05", r.getLastTimeRace());
		r.setLastTimeDiffTicks(-65);
		assertEquals("-1:05", r.getLastTimeDiff());
		// 305.7 s gives 5:05, with the fraction dropped.
		assertEquals("5:05", Results.speedTimeName(305.7));
		r.setFinishStatus("DNF");
		assertEquals("DNF", r.getFinishTime());

		r.setLastDistance(10500);
		// 10500 m short of a 42195 m total shows kilometres with three decimals; against a 10000 m
		// total it shows the finish label.
		assertEquals("10.500 km", r.getLastDistanceOrFinishName(42195));
		assertEquals(App.getStringRessource(R.string.results_finish_label), r.getLastDistanceOrFinishName(10000));

		SplitResult split = new SplitResult();
		split.setDistanceLength(4200);
		// 4200 m gives 4.2, without trailing zeros.
		assertEquals("4.2", split.getDistanceName());
	}
}
