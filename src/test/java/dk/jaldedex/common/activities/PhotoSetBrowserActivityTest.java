/*
 * Follows a runner's photo button into the photo browser and checks that share sends the shown
 * photo together with the result message. The intent the participant screen starts is replayed
 * into PhotoSetBrowserActivity. Its photo set extra also names the first record. The test then
 * polls until that record's picture sits in the file cache, because share reads the image from
 * there.
 */
package dk.jaldedex.common.activities;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Test;

import dk.jaldedex.AppTestCase;
import dk.jaldedex.TestUtil;
import dk.jaldedex.common.data.SocialRecord;
import dk.jaldedex.common.data.SocialStream;
import dk.jaldedex.common.helpers.FileCache;
import dk.jaldedex.lib.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PhotoSetBrowserActivityTest extends AppTestCase
{
	@Test
	public void runnersPhotosShareTheShownPhotoWithTheMessage() throws Exception
	{
		ParticipantActivity participant = openParticipant("City Marathon", "Hansen");
		assertTrue(TestUtil.waitFor(() -> participant.findViewByName("photo_button").isEnabled()));
		participant.findViewByName("photo_button").performClick();
		// The started intent is kept so its photo set extra can be read further down as well as
		// handed to the browser.
		Intent photos = shadowOf(participant).getNextStartedActivity();
		PhotoSetBrowserActivity activity = start(PhotoSetBrowserActivity.class, photos).get();
		assertEquals(3, ((ViewPager) activity.findViewById(R.id.pager)).getAdapter().getCount());

		// with a share message the photos go through the file cache, from where share sends the shown one
		SocialRecord shown = ((SocialStream) photos.getParcelableExtra("dk.jaldedex.photoset_data")).getStream().get(0);
		// Pressing share before the file is cached could send nothing usable, so the test polls
		// until the download has landed.
		assertTrue(TestUtil.waitFor(() -> fileCached(activity, shown.getPictureUrl())));
		View share = activity.findViewById(R.id.btnShare);
		assertEquals(View.VISIBLE, share.getVisibility());
		share.performClick();
		// Share starts a chooser, so the real send intent is the chooser's EXTRA_INTENT.
		Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Anna Hansen finished Marathon at City Marathon in 2:45:10", send.getStringExtra(Intent.EXTRA_TEXT));
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// A non-null bitmap shows that the stream URI resolves through the content resolver to
		// real image bytes, not just to an empty file.
		assertNotNull(BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(uri)));
	}

	private static boolean fileCached(PhotoSetBrowserActivity activity, String url)
	{
		try
		{
			// A fresh FileCache on the activity looks up the file for the URL, and a length above
			// zero means the download is complete. Any exception here counts as not cached yet, so
			// waitFor keeps polling instead of failing.
			return new FileCache(activity).getFile(url, true).length() > 0;
		}
		catch (Exception e)
		{
			return false;
		}
	}
}
