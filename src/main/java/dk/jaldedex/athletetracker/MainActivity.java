package dk.jaldedex.athletetracker;

import android.os.Bundle;

import dk.jaldedex.common.activities.ULEventsActivity;

/**
 * Notification taps open this activity; all behaviour is inherited from ULEventsActivity. As the
 * app's root it carries the navigation drawer and stays underneath the screens opened from it.
 */
public class MainActivity extends ULEventsActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		hasDrawerMenu = true;
		super.onCreate(savedInstanceState);
	}

	@Override
	public boolean isMainActivity()
	{
		return true;
	}
}
