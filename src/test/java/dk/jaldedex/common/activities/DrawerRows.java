package dk.jaldedex.common.activities;

import android.content.Intent;
import android.widget.AdapterView;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import dk.jaldedex.common.data.ContentRow;
import dk.jaldedex.lib.R;

import static org.robolectric.Shadows.shadowOf;

/** The intents the app's drawer builds (BaseDrawerActivity.toggleDrawer), and taps on list rows. */
final class DrawerRows
{
	private DrawerRows()
	{
	}

	/** The intent toggleDrawer starts for the sidebar row of the given type, from a screen with the drawer. */
	static Intent intentFor(String type)
	{
		ActivityController<PaceActivity> host = Robolectric.buildActivity(PaceActivity.class, new Intent().putExtra(BaseDrawerActivity.EXTRA_NAVIGATION_DRAWER, true)).setup();
		try
		{
			ListView drawer = host.get().findViewById(R.id.left_drawer);
			for (int i = 0; i < drawer.getAdapter().getCount(); i++)
			{
				Object row = drawer.getAdapter().getItem(i);
				if (row instanceof ContentRow && ((ContentRow) row).getType().equals(type))
				{
					host.get().toggleDrawer(i);
					return shadowOf(host.get()).getNextStartedActivity();
				}
			}
			throw new AssertionError("no drawer row " + type);
		}
		finally
		{
			host.pause().stop().destroy();
		}
	}

	/** Taps the row at the position, as the list does. */
	static void tap(AdapterView<?> list, int position)
	{
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
	}
}
