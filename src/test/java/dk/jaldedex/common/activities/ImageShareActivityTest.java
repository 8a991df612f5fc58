/*
 * Tests the image share screen from three places: the drawer's share row, the social screen's menu
 * and a runner's participant screen. share() opens the screen with the intent those places produce
 * and waits until any progress dialog the screen opened has closed. It then taps share and unwraps
 * the ACTION_SEND intent from the chooser. picture() decodes the image behind that intent's stream
 * URI, so the test can check its width and one pixel.
 */
package dk.jaldedex.common.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import dk.jaldedex.AppTestCase;
import dk.jaldedex.TestUtil;
import dk.jaldedex.lib.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode gives decoded and drawn bitmaps real sizes and pixels, which the width and
 * colour checks read.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageShareActivityTest extends AppTestCase
{
	@Test
	public void shareSendsTheLogoOrTheRunnersResultOnTheirPhoto() throws Exception
	{
		// drawer row (share type 200) and the social menu share the app's picture
		Bitmap logo = BitmapFactory.decodeResource(org.robolectric.RuntimeEnvironment.getApplication().getResources(), R.drawable.share_default);
		// Only widths are compared with the bundled default picture, since the sent file is
		// declared as image/jpeg.
		Intent send = share(TestUtil.drawerRow("share"));
		assertEquals("image/jpeg", send.getType());
		assertEquals(logo.getWidth(), picture(send).getWidth());
		// The social screen's menu item does not share by itself; it starts the share screen, and
		// that started intent is passed through share() like the drawer's.
		SocialActivity social = start(SocialActivity.class, TestUtil.drawerRow("social")).get();
		shadowOf(social).clickMenuItem(R.id.action_image_share);
		assertEquals(logo.getWidth(), picture(share(shadowOf(social).getNextStartedActivity())).getWidth());

		// the participant screen shares the runner's result card over their photo, with the image-share text
		ParticipantActivity participant = openParticipant("City Marathon", "Hansen");
		shadowOf(participant).clickMenuItem(R.id.action_image_share);
		send = share(shadowOf(participant).getNextStartedActivity());
		assertEquals("Anna Hansen finished Marathon at City Marathon in 2:45:10", send.getStringExtra(Intent.EXTRA_TEXT));
		Bitmap card = picture(send);
		assertEquals(1080, card.getWidth());
		// The expected photo colour comes from the file name's hash: each channel is 0x40 plus
		// seven bits of the hash (bits 0–6, 8–14 and 16–22), so every channel falls in 64..191; a
		// low byte of 0xFF, for example, gives red 0x40 + 0x7F = 191.
		int hash = "photo501.jpg".hashCode();
		int photo = Color.rgb(0x40 + (hash & 0x7f), 0x40 + (hash >> 8 & 0x7f), 0x40 + (hash >> 16 & 0x7f));
		// Pixel (10, 10) sits near the card's top-left corner, where the photo is expected to show
		// rather than the result text.
		int top = card.getPixel(10, 10);
		// A summed channel difference below 12 leaves room for JPEG's lossy rounding of the
		// photo's colour.
		assertTrue(Math.abs(Color.red(top) - Color.red(photo)) + Math.abs(Color.green(top) - Color.green(photo)) + Math.abs(Color.blue(top) - Color.blue(photo)) < 12);
	}

	/** Opens the share screen with that intent, waits for its picture, taps share; returns the intent sent through the chooser. */
	private static Intent share(Intent intent)
	{
		// The screen's own progress dialog (a runner's photo loading) closes when its picture is ready
		List<Dialog> earlier = new ArrayList<>(ShadowDialog.getShownDialogs());
		ActivityController<ImageShareActivity> controller = Robolectric.buildActivity(ImageShareActivity.class, intent).setup();
		Activity activity = controller.get();
		// Dialogs shown before this screen started (for example by the participant screen) are
		// ignored, so only the share screen's own are awaited; a timeout makes waitFor return
		// false and fails the assert.
		assertTrue(TestUtil.waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d.isShowing() && !earlier.contains(d))));
		activity.findViewById(R.id.share_button).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The controller is torn down once the chooser intent is captured, so repeated calls leave
		// no share screen running.
		controller.pause().stop().destroy();
		// The chooser wraps the real ACTION_SEND intent, which carries the type, text and stream
		// the test checks.
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	private static Bitmap picture(Intent send) throws Exception
	{
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// decodeStream returns null for data it cannot decode, so an unreadable image fails at the
		// caller's getWidth.
		return BitmapFactory.decodeStream(org.robolectric.RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri));
	}
}
