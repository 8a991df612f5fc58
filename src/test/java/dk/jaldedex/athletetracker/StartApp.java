package dk.jaldedex.athletetracker;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.List;

import dk.jaldedex.TestUtil;
import stubserver.LocalServer;

/**
 * The start command (README): starts the local server, opens the app from the manifest's launcher
 * intent as Android would, waits for the first screen's data, prints its texts and saves a PNG of
 * the window to target/start-screen.png. Not part of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		LocalServer server = LocalServer.start();
		try
		{
			android.content.Context context = RuntimeEnvironment.getApplication();
			Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
			List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(launch, 0);
			String name = found.get(0).activityInfo.name;
			TestUtil.installProviders();
			System.out.println("Application: " + context.getClass().getName());
			System.out.println("Launcher: " + name);
			launch.setClassName(context, name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
			Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
			// The first screen has its data once its loaders are done.
			TestUtil.waitFor(() -> !((FragmentActivity) activity).getSupportLoaderManager().hasRunningLoaders());
			System.out.println("Title: " + activity.getTitle());
			System.out.print(TestUtil.texts(activity.getWindow().getDecorView()));
			View root = activity.getWindow().getDecorView();
			root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, 1080, 1920);
			Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream("target/start-screen.png"))
			{
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Saved target/start-screen.png");
		}
		finally
		{
			server.stop();
		}
	}
}
