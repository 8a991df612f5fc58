/*
 * Static UI and text helpers: dp/pixel conversion by screen density, metre-to-kilometre formatting
 * that drops trailing zero decimals, a hex MD5 digest, and applying a Roboto typeface to every
 * TextView under a view. The density scale and the typeface are static fields filled on first use
 * and reused afterwards.
 */
package dk.jaldedex.common.helpers;

import android.content.Context;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dk.jaldedex.common.data.App;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class BLUtils {
	private static Typeface robotoTypeFace;
	private static float sScale;

	public static int px(int dp) {
		// Zero means not yet loaded; the density is read once from the app context and kept for
		// all later calls.
		if (sScale == 0) {
			DisplayMetrics metrics = App.getContext().getResources().getDisplayMetrics();
			sScale = metrics.density;
		}
		// Adds 0.75 before truncating: density 2.0 and 10 dp give 20.75, then 20 px; density 1.5
		// and 5 dp give 8.25, then 8.
		return (int) ((sScale * dp) + 0.75f);
	}

	public static int dp(int px) {
		if (sScale == 0) {
			DisplayMetrics metrics = App.getContext().getResources().getDisplayMetrics();
			sScale = metrics.density;
		}
		// Same bias in reverse: 30 px at density 2.0 gives 15.75, truncated to 15 dp.
		return (int) ((px / sScale) + 0.75f);
	}

	/**
	 * Converts int to String like this:
	 * 1   0.001
	 * 12  0.012
	 * 123 0.123
	 * 1234 1.234
	 * 1230 1.23
	 * 1200 1.2
	 * 23464000 23464
	 */
	public static String toKm(int distance) {
		double dist = distance / 1000F;
		// The lowest non-zero digit picks the precision: for 1230, 1230 % 10 is 0 but 1230 % 100
		// is 30, so it prints 1.23 with two decimals.
		if (distance % 10 > 0) return String.format("%.3f", dist); // %10
		else if (distance % 100 > 0) return String.format("%.2f", dist); // %100
		else if (distance % 1000 > 0) return String.format("%.1f", dist); // %1000
		else return String.format("%d", ((int) dist));
	}

	public static String MD5(String txt) {
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			System.out.println("Exception while encrypting to md5");
			e.printStackTrace();
		}
		byte[] bytes = txt.getBytes();
		md.update(bytes, 0, bytes.length);
		// Signum 1 makes the digest a positive number; its hex form drops leading zeros, which the
		// loop restores up to the 32 characters of a 128-bit digest.
		String pwd = new BigInteger(1, md.digest()).toString(16);
		while (pwd.length() < 32) {
			pwd = "0" + pwd;
		}
		return pwd;
	}

	public static void setRobotoFont(Context context, View v) {
		// The font asset is loaded once and cached for every later call.
		if (robotoTypeFace == null) {
			robotoTypeFace = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto/Roboto-Regular.ttf");
		}
		setFont(v, robotoTypeFace);
	}

	private static void setFont(View v, Typeface font) {
		// Recurses through view groups; leaves that are not TextView subclasses are left
		// untouched.
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				setFont(((ViewGroup) v).getChildAt(i), font);
			}
		} else if (v instanceof TextView) {
			((TextView) v).setTypeface(font);
		}
	}

}
