package dk.jaldedex.common.helpers;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.Menu;
import android.view.MenuItem;

public class MenuUtils {

	/**
	 * Tints the icon of every item of the menu with the given colour resource. Items without an
	 * icon are left alone. The icons are mutated first, so other users of the same drawable
	 * resource keep their colour.
	 */
	public static void tintAllIcons(Context context, Menu menu, int colorResId) {
		int color = ContextCompat.getColor(context, colorResId);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			Drawable icon = item.getIcon();
			if (icon != null) {
				Drawable wrapped = DrawableCompat.wrap(icon.mutate());
				DrawableCompat.setTint(wrapped, color);
				item.setIcon(wrapped);
			}
		}
	}

}
