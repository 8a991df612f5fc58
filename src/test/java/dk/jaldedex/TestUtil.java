package dk.jaldedex;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import dk.jaldedex.common.activities.BaseDrawerActivity;
import dk.jaldedex.common.activities.PaceActivity;
import dk.jaldedex.common.data.ContentRow;
import dk.jaldedex.lib.R;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** Waits for loaders and tasks that run on real background threads, reads texts off screens, and taps as the user does. */
public final class TestUtil
{
	private TestUtil()
	{
	}

	/** Does the host's part that Robolectric leaves out: creates the content providers the manifest declares. */
	@SuppressWarnings("unchecked")
	public static void installProviders() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		// A new process has no FileProvider paths yet; the static cache still holds an earlier test's data dir
		Field paths = FileProvider.class.getDeclaredField("sCache");
		paths.setAccessible(true);
		((Map<?, ?>) paths.get(null)).clear();
		PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA);
		for (ProviderInfo provider : info.providers)
			Robolectric.buildContentProvider((Class<? extends ContentProvider>) Class.forName(provider.name)).create(provider);
	}

	/** Idles the main looper until the condition holds or ten seconds pass; returns the condition. */
	public static boolean waitFor(BooleanSupplier condition)
	{
		for (int i = 0; i < 100; i++)
		{
			shadowOf(getMainLooper()).idle();
			if (condition.getAsBoolean())
				return true;
			try
			{
				Thread.sleep(100);
			}
			catch (InterruptedException e)
			{
				return false;
			}
		}
		shadowOf(getMainLooper()).idle();
		return condition.getAsBoolean();
	}

	/** All visible texts below a view, joined by newlines. */
	public static String texts(View view)
	{
		StringBuilder sb = new StringBuilder();
		collect(view, sb);
		return sb.toString();
	}

	private static void collect(View view, StringBuilder sb)
	{
		if (view == null || view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView)
			sb.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), sb);
	}

	/** The first visible text view below the view that shows exactly that text, or null. */
	public static View find(View view, String text)
	{
		if (view == null || view.getVisibility() != View.VISIBLE)
			return null;
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Taps the first list row on screen whose texts hold the text; false while there is none. */
	public static boolean tapRow(Activity activity, String text)
	{
		return tapRow(activity.getWindow().getDecorView(), text);
	}

	private static boolean tapRow(View view, String text)
	{
		if (view == null || !view.isShown())
			return false;
		if (view instanceof AbsListView)
		{
			AbsListView list = (AbsListView) view;
			for (int i = 0; i < list.getChildCount(); i++)
				if (texts(list.getChildAt(i)).contains(text))
				{
					int position = list.getPositionForView(list.getChildAt(i));
					list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
					shadowOf(getMainLooper()).idle();
					return true;
				}
		}
		else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (tapRow(((ViewGroup) view).getChildAt(i), text))
					return true;
		return false;
	}

	/** Taps the row at the position, as the list does. */
	public static void tap(AdapterView<?> list, int position)
	{
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
	}

	/** The intent of the next activity of that class the screen started (others, such as permission requests, are passed over). */
	public static Intent started(Activity from, Class<?> cls)
	{
		for (Intent intent = shadowOf(from).getNextStartedActivity(); intent != null; intent = shadowOf(from).getNextStartedActivity())
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName()))
				return intent;
		throw new AssertionError("not started: " + cls.getSimpleName());
	}

	/** The intent the drawer row of that type starts, tapped on a screen that shows the drawer. */
	public static Intent drawerRow(String type)
	{
		ActivityController<PaceActivity> host = Robolectric.buildActivity(PaceActivity.class, new Intent().putExtra(BaseDrawerActivity.EXTRA_NAVIGATION_DRAWER, true)).setup();
		try
		{
			ListView drawer = host.get().findViewById(R.id.left_drawer);
			for (int i = 0; i < drawer.getCount(); i++)
				if (drawer.getItemAtPosition(i) instanceof ContentRow && ((ContentRow) drawer.getItemAtPosition(i)).getType().equals(type))
				{
					drawer.performItemClick(null, i, i);
					return shadowOf(host.get()).getNextStartedActivity();
				}
			throw new AssertionError("no drawer row " + type);
		}
		finally
		{
			host.pause().stop().destroy();
		}
	}

	/** The device's position fix at that place, now, as the location providers deliver it. */
	public static void simulateLocation(double latitude, double longitude)
	{
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(10);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		shadowOf(getMainLooper()).idle();
	}
}
