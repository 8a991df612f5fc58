/*
 * Checks that the application is the ATApp instance and that the manifest's launcher intent
 * resolves to MainActivity, which then shows the event list once its data arrives.
 */
package dk.jaldedex.athletetracker;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import dk.jaldedex.AppTestCase;
import dk.jaldedex.TestUtil;
import dk.jaldedex.common.data.App;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LauncherTest extends AppTestCase
{
	@Test
	public void launcherIntentOpensMainActivityThroughATApp()
	{
		Context context = RuntimeEnvironment.getApplication();
		assertTrue(context instanceof ATApp);
		assertEquals("AthleteTRACKER", App.getAppName());

		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
		List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(launch, 0);
		// The first activity that matches the launcher intent is the one a home screen would open.
		assertEquals(MainActivity.class.getName(), found.get(0).activityInfo.name);

		MainActivity activity = start(MainActivity.class, launch).get();
		// Waits because the event names are loaded in the background after the screen starts.
		assertTrue(TestUtil.waitFor(() -> TestUtil.texts(activity.getWindow().getDecorView()).contains("City Marathon")));
	}
}
