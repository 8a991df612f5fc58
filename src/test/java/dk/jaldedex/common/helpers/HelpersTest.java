/*
 * Checks CSVReader quoting with a semicolon separator and a skipped header line, and reading the
 * shipped route asset through MapData. It also checks a text-file round trip through FileUtils,
 * and the API URLs and missing-key default that EventSettings and FIRConfig give in the test
 * build.
 */
package dk.jaldedex.common.helpers;

import android.content.Context;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.StringReader;
import java.util.List;

import dk.jaldedex.AppTestCase;
import dk.jaldedex.common.data.EventSettings;
import dk.jaldedex.common.data.MapData;
import dk.jaldedex.common.data.MapTrackData;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class HelpersTest extends AppTestCase
{
	@Test
	public void csvQuotingAndTheShippedRoute() throws Exception
	{
		// The last argument skips one line, so "head;er" is never returned. Doubled quotes inside
		// a quoted field give one quote, and a quoted newline stays in its field.
		CSVReader reader = new CSVReader(new StringReader("head;er\n1;\"a;b\";\"say \"\"hi\"\"\"\n\"x\ny\";2\n"), ';', '"', 1);
		assertArrayEquals(new String[] {"1", "a;b", "say \"hi\""}, reader.readNext());
		assertArrayEquals(new String[] {"x\ny", "2"}, reader.readNext());
		// Null marks the end of input.
		assertNull(reader.readNext());

		// The map reads its route from the shipped asset through CSVReader.
		MapData map = new MapData();
		map.setFilePrefix("cm_");
		List<MapTrackData> route = map.getTrackData(0);
		assertTrue(route.size() > 10);
		// The route ends at 42195 m, the marathon distance.
		assertEquals(42195, route.get(route.size() - 1).getDistanceLength());
	}

	@Test
	public void favouritesFileRoundTrip()
	{
		Context context = RuntimeEnvironment.getApplication();
		// A file not yet written reads as an empty string, not as a failure.
		assertEquals("", FileUtils.readTextFile(context, "favorites1001.txt"));
		FileUtils.writeTextFile(context, "501,502", "favorites1001.txt");
		assertEquals("501,502", FileUtils.readTextFile(context, "favorites1001.txt"));
	}

	@Test
	public void settingsPointTheApiAtTheLocalServer()
	{
		EventSettings settings = new EventSettings();
		assertEquals("http://127.0.0.1:8765/api/data/?type=xml&apiuser=app&apikey=localkey", settings.getBaseUrl());
		assertEquals("http://127.0.0.1:8765/api/data/?type=xml&apiuser=mapp&apikey=mapkey", settings.getGenUrl());
		// An unknown key gives an empty string.
		assertEquals("", FIRConfig.getStringValue("NO_SUCH_KEY"));
	}
}
