package dk.jaldedex.common.helpers;

public class StringUtils {

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * Returns the text after the last "/", e.g. "http://host/info/page.html" gives "page.html".
	 * A string without "/" is returned whole, and null gives "".
	 */
	public static String lastPathComponent(String url) {
		if (url == null) return "";
		return url.substring(url.lastIndexOf('/') + 1);
	}

	/**
	 * Parses a decimal integer; null, empty or non-numeric text gives 0.
	 */
	public static int intValue(String s) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

}
