/*
 * Checks ImageLoader against the local picture server: a view bound twice must end up showing the
 * picture for its last URL, and a URL the server cannot serve must give way to the alternative
 * URL. The expected colour of each picture comes from its file name. One pixel of the bitmap on
 * screen is compared with that colour, within a tolerance.
 */
package dk.jaldedex.common.data;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import dk.jaldedex.AppTestCase;
import dk.jaldedex.TestUtil;
import dk.jaldedex.lib.R;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageLoaderTest extends AppTestCase
{
	private static final String IMG = "http://127.0.0.1:8765/img/";

	@Test
	public void showsTheStubThenTheLatestUrlOrTheAltUrlWhenTheFirstFails() throws Exception
	{
		ImageLoader loader = new ImageLoader(RuntimeEnvironment.getApplication(), R.drawable.social_default, true, false);
		ImageView recycled = new ImageView(RuntimeEnvironment.getApplication());
		ImageView fallback = new ImageView(RuntimeEnvironment.getApplication());

		// a recycled row bound again shows only its latest picture
		loader.DisplayImage(IMG + "first.jpg", recycled);
		loader.DisplayImage(IMG + "second.jpg", recycled);
		// Before any download finishes, the view shows the placeholder resource given to the
		// constructor.
		assertEquals(R.drawable.social_default, shadowOf(recycled.getDrawable()).getCreatedFromResId());
		// a picture the server does not have gives way to the alternative
		loader.DisplayImage(IMG + "missing.gif", IMG + "alt.jpg", fallback);

		// Polls until both views hold bitmaps and the fallback's bitmap is no longer the
		// placeholder; the result is asserted so that a timeout fails the test.
		assertTrue(TestUtil.waitFor(() -> recycled.getDrawable() instanceof BitmapDrawable && fallback.getDrawable() instanceof BitmapDrawable
				&& shadowOf(fallback.getDrawable()).getCreatedFromResId() != R.drawable.social_default));
		// The pause and the idle let any display still pending on the main looper, such as a late
		// result for first.jpg, reach the views before their colours are read.
		Thread.sleep(300);
		shadowOf(getMainLooper()).idle();
		assertColour(colour("second.jpg"), pixel(recycled), 12);
		assertColour(colour("alt.jpg"), pixel(fallback), 12);
	}

	/** The plain colour the server paints the picture of that name with. */
	private static int colour(String name)
	{
		int hash = name.hashCode();
		// Each channel takes 7 bits from a different byte of the hash and adds 0x40, so every
		// channel lies between 0x40 and 0xBF.
		return Color.rgb(0x40 + (hash & 0x7f), 0x40 + (hash >> 8 & 0x7f), 0x40 + (hash >> 16 & 0x7f));
	}

	private static int pixel(ImageView view)
	{
		// Assumes a BitmapDrawable, which the wait above ensures; pixel (1, 1) lies inside the
		// plain colour.
		return ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(1, 1);
	}

	private static void assertColour(int expected, int actual, int tolerance)
	{
		// Sum of the channel differences, with alpha ignored; e.g. expected (100,100,100) against
		// (105,103,100) gives 8, which is under a tolerance of 12.
		int distance = Math.abs(Color.red(expected) - Color.red(actual)) + Math.abs(Color.green(expected) - Color.green(actual)) + Math.abs(Color.blue(expected) - Color.blue(actual));
		assertTrue(String.format("colour %06x, expected %06x", actual & 0xffffff, expected & 0xffffff), distance < tolerance);
	}
}
