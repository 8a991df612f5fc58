package dk.jaldedex.common.data;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import dk.jaldedex.AppTestCase;
import dk.jaldedex.TestUtil;
import dk.jaldedex.common.activities.SocialActivity;

import static org.junit.Assert.assertSame;

/** The social streams' loaders, which the loader manager keeps across a rotation of their screen. */
public class SocialDataLoaderTest extends AppTestCase
{
	@Test
	public void aRotatedScreenTakesOverItsLoaders()
	{
		ActivityController<SocialActivity> controller = start(SocialActivity.class, TestUtil.drawerRow("social"));
		controller.recreate();
		SocialDataLoader loader = (SocialDataLoader) controller.get().getSupportLoaderManager().<SocialStream>getLoader(SocialStream.STREAM_TYPE_TWITTER);
		// the destroyed screen is let go, and the loader's dialogs go through the one shown
		assertSame(controller.get(), loader.mContext);
	}
}
