package dk.jaldedex.common.activities;

import android.content.Intent;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;

import dk.jaldedex.AppTestCase;
import dk.jaldedex.TestUtil;
import dk.jaldedex.lib.R;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static dk.jaldedex.TestUtil.drawerRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The pace calculator: race time, distance and pace from each other through the seek bar, and its split table. */
public class PaceCalculatorTest extends AppTestCase
{
	private static String shown(PaceActivity a)
	{
		return ((TextView) a.findViewById(R.id.raceTime)).getText() + " " + ((TextView) a.findViewById(R.id.distance)).getText() + " " + ((TextView) a.findViewById(R.id.pace)).getText();
	}

	/** The user drags the seek bar to the given value of the field being edited. */
	private static void drag(PaceActivity a, int value, int rangeMin)
	{
		SeekBar bar = a.findViewById(R.id.seekBar);
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, value - rangeMin, true);
	}

	private String splits(Intent intent)
	{
		PaceSplitActivity c = start(PaceSplitActivity.class, intent).get();
		StickyListHeadersListView list = c.findViewById(R.id.list);
		StringBuilder t = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			t.append(TestUtil.texts(list.getAdapter().getView(i, null, list.getWrappedList())));
		return t.toString();
	}

	@Test
	public void aRaceTimeGivesThePaceAndItsSplits()
	{
		PaceActivity a = start(PaceActivity.class, drawerRow("pace")).get();
		assertEquals("45:00 10.00 4:30", shown(a));

		// time range at 10 km starts at 2 h * 10000 / 42195 = 1706 s; time snaps to 15 s
		a.findViewById(R.id.raceTime).performClick();
		drag(a, 2409, 1706);
		assertEquals("40:00 10.00 4:00", shown(a));

		a.onPaceSplitClick(null);
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(10000, intent.getIntExtra("pace_split_dist", 0));
		String t = splits(intent);
		assertTrue(t, t.startsWith("1 km\n4:00\n2 km\n8:00\n") && t.endsWith("10 km\n40:00\n"));
	}

	@Test
	public void distanceAndPaceEditsKeepTheOtherValuesInStep()
	{
		PaceActivity a = start(PaceActivity.class, drawerRow("pace")).get();

		// a preset distance keeps the pace and scales the time
		a.findViewById(R.id.button_hm).performClick();
		assertEquals("1:34:56 21.097 4:30", shown(a));

		// pace edit: the time follows at the same distance
		((android.view.View) a.findViewById(R.id.pace).getParent()).performClick();
		drag(a, 300, 150);
		assertEquals("1:45:29 21.097 5:00", shown(a));

		// distance edit: snaps to 100 m, drops the preset and keeps the pace
		((android.view.View) a.findViewById(R.id.distance).getParent()).performClick();
		drag(a, 15080, 1000);
		assertEquals("1:15:00 15.00 5:00", shown(a));
		assertEquals(-1, ((android.widget.RadioGroup) a.findViewById(R.id.distance_control)).getCheckedRadioButtonId());

		// a part kilometre ends the table with the full distance and time
		a.findViewById(R.id.button_hm).performClick();
		a.onPaceSplitClick(null);
		String t = splits(shadowOf(a).getNextStartedActivity());
		assertTrue(t, t.endsWith("20 km\n1:40:00\n21 km\n1:45:00\n21.097 km\n1:45:29\n"));

		// a time that rounds up to the hour is shown in hours
		((android.view.View) a.findViewById(R.id.pace).getParent()).performClick();
		drag(a, 213, 150);
		((android.view.View) a.findViewById(R.id.distance).getParent()).performClick();
		drag(a, 16900, 1000);
		assertEquals("1:00:00 16.90 3:33", shown(a));
	}
}
