package dk.jaldedex.athletetracker;

import android.os.Bundle;

import dk.jaldedex.common.activities.ULEventsActivity;

/**
 * Notification taps open this activity; all behaviour is inherited from ULEventsActivity.
 */
public class MainActivity extends ULEventsActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
}
