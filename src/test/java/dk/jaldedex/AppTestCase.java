package dk.jaldedex;

import com.google.firebase.FirebaseApp;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.LocalServer;

/** Base of the app's tests: the host's providers, and the local server as the fixture. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase
{
	protected LocalServer mServer;

	@Before
	public void startApp() throws Exception
	{
		mServer = LocalServer.start();
		TestUtil.installProviders();
	}

	@After
	public void stopApp()
	{
		mServer.stop();
		FirebaseApp.clearInstancesForTest();
	}
}
