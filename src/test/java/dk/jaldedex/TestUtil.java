package dk.jaldedex;

import android.content.ContentProvider;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** Waits for loaders and tasks that run on real background threads, and reads texts off screens. */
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
}
