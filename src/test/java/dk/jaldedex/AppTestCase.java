package dk.jaldedex;

import android.app.Activity;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.google.firebase.FirebaseApp;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import dk.jaldedex.athletetracker.MainActivity;
import dk.jaldedex.common.activities.ParticipantActivity;
import dk.jaldedex.common.activities.ResultActivity;
import dk.jaldedex.common.activities.SearchParticipantActivity;
import dk.jaldedex.common.data.App;
import dk.jaldedex.lib.R;
import stubserver.LocalServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Base of the app's tests: the host's providers, the local server as the fixture, and the screens a test opens. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase
{
	protected LocalServer mServer;
	private final List<ActivityController<?>> mOpened = new ArrayList<>();

	@Before
	public void startApp() throws Exception
	{
		mServer = LocalServer.start();
		TestUtil.installProviders();
	}

	@After
	public void stopApp()
	{
		// The screens close last one first; a destroyed start screen leaves no instance behind for the next launch
		for (int i = mOpened.size() - 1; i >= 0; i--)
			mOpened.get(i).pause().stop().destroy();
		mServer.stop();
		FirebaseApp.clearInstancesForTest();
	}

	/** Starts the screen with that intent as Android does; it is closed after the test. */
	protected <T extends Activity> ActivityController<T> start(Class<T> cls, Intent intent)
	{
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		mOpened.add(controller);
		return controller;
	}

	/** The controller of a screen the test opened, to take it through its lifecycle. */
	protected ActivityController<?> controllerOf(Activity activity)
	{
		for (ActivityController<?> controller : mOpened)
			if (controller.get() == activity)
				return controller;
		throw new AssertionError("not opened: " + activity);
	}

	/** From the launcher: taps the event in its list and opens the results screen that starts. */
	protected ResultActivity openEvent(String title)
	{
		MainActivity main = start(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).get();
		assertTrue(TestUtil.waitFor(() -> TestUtil.tapRow(main, title)));
		return start(ResultActivity.class, TestUtil.started(main, ResultActivity.class)).get();
	}

	/** The participant screen as the app reaches it: the event's results, once its full info is in, their search, the runner found. */
	protected ParticipantActivity openParticipant(String event, String name)
	{
		ResultActivity results = openEvent(event);
		assertTrue(TestUtil.waitFor(() -> App.getSelectedEvent().getDistances().size() > 0 && App.getSelectedEvent().isSegmentMapData()));
		// The event's splash, once it is up, blocks the search until the user closes it
		results.findViewById(R.id.splashCloseButton).performClick();
		shadowOf(results).clickMenuItem(R.id.action_search);
		SearchParticipantActivity search = start(SearchParticipantActivity.class, TestUtil.started(results, SearchParticipantActivity.class)).get();
		EditText text = search.findViewById(R.id.searchText);
		text.setText(name);
		text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertTrue(TestUtil.waitFor(() -> TestUtil.tapRow(search, name)));
		return start(ParticipantActivity.class, TestUtil.started(search, ParticipantActivity.class)).get();
	}
}
