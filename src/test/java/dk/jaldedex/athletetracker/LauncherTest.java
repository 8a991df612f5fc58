package dk.jaldedex.athletetracker;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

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
		assertEquals(MainActivity.class.getName(), found.get(0).activityInfo.name);

		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
		assertTrue(TestUtil.waitFor(() -> TestUtil.texts(controller.get().getWindow().getDecorView()).contains("City Marathon")));
		controller.get().onBackPressed();
		controller.pause().stop().destroy();
	}
}
