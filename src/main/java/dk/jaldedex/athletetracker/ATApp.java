/*
 * Application entry point that registers the app's display name and short code with App, points
 * beacon lookups at a remote-config URL and loads preference defaults.
 */
package dk.jaldedex.athletetracker;

import android.os.StrictMode;
import android.preference.PreferenceManager;

import dk.jaldedex.common.data.App;
import dk.jaldedex.common.data.BeaconApp;
import dk.jaldedex.common.helpers.FIRConfig;

public class ATApp extends BeaconApp
{
	private final static String NAME = "AthleteTRACKER";
	private final static String APP = "AT";

	@Override
	public void onCreate()
	{
		super.onCreate();

		App.setAppName(NAME);
		App.setApp(APP);
		BeaconApp.setBeaconInfoUrl(FIRConfig.getStringValue("BL_BEACON_URL"));

		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

		try
		{
			// Passing false skips this once defaults have been applied before, and values already
			// stored are not overwritten.
			PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		}
		catch (Exception e)
		{
			System.out.println(e);
		}
	}
}
