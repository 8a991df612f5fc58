package dk.jaldedex.common.objects;

import android.content.Context;
import android.util.AttributeSet;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

/**
 * Pinch-zoom, double-tap and pan image view for the photo browser pages. The zooming itself is
 * done by the imagezoom library's ImageViewTouch; this class is the name the layouts use.
 */
public class TouchImageView extends ImageViewTouch {

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
