/*
 * Date and time helpers built on Calendar and SimpleDateFormat. They build a UTC+1 time zone with
 * fixed summer-time rules, convert between Date, Calendar and epoch values, and count signed
 * seconds from now to a moment, rounded to the nearest second. They also extract and format parts
 * of a date by locale. Most formatters take their locale from App.getLocale(), while
 * getDayMonthString reads the device configuration through getCurrentLocale. The time zone is
 * created on the first call and cached in a static field.
 */
package dk.jaldedex.common.helpers;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import dk.jaldedex.common.data.App;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

public class DateUtils {
	public static final int ONE_SEC = 1000;
	public static final int ONE_MIN = ONE_SEC * 60;
	public static final int ONE_HOUR = ONE_MIN * 60;
	/**
	 * All units are milliseconds; ONE_DAY is 86,400,000, which still fits in an int.
	 */
	public static final int ONE_DAY = ONE_HOUR * 24;

	private static SimpleTimeZone tzDK;

	public static SimpleTimeZone getDkTimeZone() {
		if (tzDK == null) {
			// use the ID of any timezone with the same offset
			// ONE_HOUR == UTC+1
			String[] ids = TimeZone.getAvailableIDs(ONE_HOUR);
			// The ID only names the zone; the offset and summer-time rules come from the arguments
			// set below. If no available zone has a one-hour offset, a fixed GMT+01:00 ID gets the
			// same rules.
			if (ids.length > 0) {
				// Day -1 with SUNDAY means the last Sunday of the month; the times are wall-clock,
				// 02:00 in March and 03:00 in October.
				tzDK = new SimpleTimeZone(ONE_HOUR, ids[0]);
				// set the date when daylight saving time starts
				tzDK.setStartRule(Calendar.MARCH, -1, Calendar.SUNDAY, 2 * ONE_HOUR);
				// set the date when daylight saving time ends
				tzDK.setEndRule(Calendar.OCTOBER, -1, Calendar.SUNDAY, 3 * ONE_HOUR);
			} else {
				tzDK = new SimpleTimeZone(ONE_HOUR, "GMT+01:00");
				// set the date when daylight saving time starts
				tzDK.setStartRule(Calendar.MARCH, -1, Calendar.SUNDAY, 2 * ONE_HOUR);
				// set the date when daylight saving time ends
				tzDK.setEndRule(Calendar.OCTOBER, -1, Calendar.SUNDAY, 3 * ONE_HOUR);
			}
		}
		return tzDK;
	}

	public static Calendar getCalendarNow(TimeZone timezone) {
		return new GregorianCalendar(timezone);
	}

	public static Calendar getCalendarFromDate(Date date, TimeZone timeZone) {
		Calendar calendar = new GregorianCalendar(timeZone);
		calendar.setTime(date);
		return calendar;
	}

	public static Calendar getCalendarFromDateAndTime(Date date, int timeInSecs, TimeZone timeZone) {
		Calendar calendar = getCalendarFromDate(date, timeZone);

		// Keeps the year, month and day of date as seen in timeZone and replaces only the time of
		// day, so 3725 s gives 01:02:05. The millisecond field keeps its value from date.
		calendar.set(calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH),
				timeInSecs / 3600, (timeInSecs % 3600) / 60, timeInSecs % 60);

		return calendar;
	}

	public static Calendar getCalendarWithTimeIntervalSinceNow(long timeInSecs) {
		Calendar calendar = getCalendarNow(TimeZone.getDefault());
		// timeInSecs may be negative for a past moment; it is scaled to milliseconds in long
		// arithmetic.
		calendar.setTimeInMillis(getCalendarNow(TimeZone.getDefault()).getTimeInMillis() + timeInSecs * 1000);
		return calendar;
	}

	public static Date getDateFromCalendar(Calendar calendar) {
		return new Date(calendar.getTimeInMillis());
	}

	public static long getEpochTime(Date date) {
		if (date != null) {
			// Returns whole seconds since the epoch, truncated; a null date gives 0.
			return getCalendarFromDate(date, TimeZone.getDefault()).getTimeInMillis() / 1000;
		}
		return 0;
	}

	public static long getTimeIntervalSinceNow(long epoch) {
		// epoch is subtracted from a millisecond value, so it must be given in milliseconds.
		// Adding 500 before dividing rounds a future gap to the nearest second: 1,500 ms ahead
		// gives 2. Non-positive input returns 0.
		if (epoch > 0)
			return (epoch - getCalendarNow(TimeZone.getDefault()).getTimeInMillis() + 500) / 1000;
		return 0;
	}

	public static long getTimeIntervalSinceNow(Date date) {
		if (date != null)
			return (getCalendarFromDate(date, TimeZone.getDefault()).getTimeInMillis() -
					getCalendarNow(TimeZone.getDefault()).getTimeInMillis() + 500) / 1000;
		return 0;
	}

	public static long getTimeIntervalSinceNow(Calendar calendar) {
		// The result is negative when the calendar lies in the past; the calendar's time zone does
		// not change the millisecond difference.
		return (calendar.getTimeInMillis() - getCalendarNow(calendar.getTimeZone()).getTimeInMillis() + 500) / 1000;
	}

	public static int getYear(Date date) {
		SimpleDateFormat sdf = new SimpleDateFormat("y", App.getLocale());
		int year = 0;
		try {
			// If the formatted year fails to parse, the method returns 0.
			year = Integer.parseInt(sdf.format(date));
		} catch (NumberFormatException nfe) {
		}
		return year;
	}

	public static int getMonth(Date date) {
		SimpleDateFormat sdf = new SimpleDateFormat("M", App.getLocale());
		int month = 0;
		try {
			// "M" yields 1 to 12, unlike the 0-based Calendar.MONTH; text that fails to parse
			// leaves 0.
			month = Integer.parseInt(sdf.format(date));
		} catch (NumberFormatException nfe) {
		}
		return month;
	}

	public static int getDay(Date date) {
		SimpleDateFormat sdf = new SimpleDateFormat("d", App.getLocale());
		int day = 0;
		try {
			day = Integer.parseInt(sdf.format(date));
		} catch (NumberFormatException nfe) {
		}
		return day;
	}

	public static String getYearString(Date date) {
		SimpleDateFormat sdf = new SimpleDateFormat("y", App.getLocale());
		return sdf.format(date);
	}

	@TargetApi(9)
	public static String getMonthYearString(Date date) {
		// From API 9, LLLL gives the stand-alone month name, which in some languages differs from
		// the MMMM form used inside a date. Both branches then upper-case the first letter.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			SimpleDateFormat sdf = new SimpleDateFormat("LLLL yyyy", App.getLocale());
			char chars[] = sdf.format(date).toCharArray();
			chars[0] = Character.toUpperCase(chars[0]);
			return new String(chars);
		} else {
			SimpleDateFormat sdf = new SimpleDateFormat("MMMM yyyy", App.getLocale());
			char chars[] = sdf.format(date).toCharArray();
			chars[0] = Character.toUpperCase(chars[0]);
			return new String(chars);
		}
	}

	public static String getShortMonthString(Date date, String locale) {
		SimpleDateFormat sdf = new SimpleDateFormat("MMM", App.getLocale());
		// Formatting uses App.getLocale() while the replacement is keyed on the locale argument;
		// when that is "da", the abbreviations MAY and OCT become MAJ and OKT.
		String month = sdf.format(date).toUpperCase();

		if (locale.equals("da")) {
			if (month.equals("MAY")) month = "MAJ";
			if (month.equals("OCT")) month = "OKT";
		}

		return month;
	}

	public static String getDayString(Date date) {
		SimpleDateFormat sdf = new SimpleDateFormat("d", App.getLocale());
		return sdf.format(date);
	}

	public static String getDayMonthString(Date date) {
		Locale current = getCurrentLocale(App.getContext());
		String country = current.getCountry();
		// Only a US country code puts the month first: 3 May prints 05/03 there and 03/05
		// elsewhere.
		if (country.equalsIgnoreCase("us")){
			return String.format("%02d/%02d", getMonth(date), getDay(date));
		}
		return String.format("%02d/%02d", getDay(date), getMonth(date));
	}

	public static String getWeekDayMonthString(Date date) {

		String dayMonthString = "";
		Locale locale = App.getLocale();

		// This needs an exact da_DK match; any other locale, including plain da, gets weekday,
		// month, then day.
		if (locale.toString().equals("da_DK")) {
			SimpleDateFormat sdf = new SimpleDateFormat("EEEE d. MMMM", App.getLocale());
			dayMonthString = sdf.format(date);
		} else {
			SimpleDateFormat sdf = new SimpleDateFormat("EEEE MMMM d", App.getLocale());
			dayMonthString = sdf.format(date);
		}

		return dayMonthString;
	}

	public static Locale getCurrentLocale(Context context){
		// From API 24 the configuration holds a locale list whose first entry is the primary one;
		// older versions expose a single locale field.
		if(Build.VERSION.SDK_INT >= 24){
			return context.getResources().getConfiguration().getLocales().get(0);
		} else{
			//noinspection deprecation
			return context.getResources().getConfiguration().locale;
		}
	}

}
