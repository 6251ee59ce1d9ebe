package com.garvitro.aapi.util.general;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.garvitro.aapi.app.App;
import com.garvitro.aapi.db.invoker.DbInvoker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Dates and times in the stored formats (DbInvoker's "yyyyMMdd" and "HHmm"), texts for display,
 * SQL literals and the app's preferences (file App.PREF_KEY).
 */
public class CommonUtils {

	private CommonUtils() {
	}

	public static String format(Date date) {
		return formatDateForDisplay(date, DbInvoker.DEFAULT_DATE_FORMAT);
	}

	public static String formatTime(Date time) {
		return formatTime(time, DbInvoker.DEFAULT_TIME_FORMAT);
	}

	public static String formatTime(Date time, String pattern) {
		return formatDateForDisplay(time, pattern);
	}

	public static String formatDateForDisplay(Date date) {
		return formatDateForDisplay(date, "dd MMM yyyy");
	}

	public static String formatDateForDisplay(Date date, String pattern) {
		return date == null ? null : new SimpleDateFormat(pattern, App.getAppLocale()).format(date);
	}

	public static String formatTimeForDisplay(Context context, Date time) {
		return formatTime(time, DateFormat.is24HourFormat(context) ? "HH:mm" : "hh:mm a");
	}

	public static Date toDate(String text) {
		return toDate(text, DbInvoker.DEFAULT_DATE_FORMAT);
	}

	public static Date toTime(String text) {
		return toDate(text, DbInvoker.DEFAULT_TIME_FORMAT);
	}

	/**
	 * Null for an empty text or one that does not match the pattern.
	 */
	public static Date toDate(String text, String pattern) {
		if (isEmpty(text))
			return null;
		try {
			SimpleDateFormat format = new SimpleDateFormat(pattern, App.getAppLocale());
			format.setLenient(false);
			return format.parse(text.trim());
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * The whole number a text starts with, e.g. 30 for "30 PM"; null when it starts with none.
	 */
	public static Integer toInt(String text) {
		Matcher m = text == null ? null : Pattern.compile("^\\s*([-+]?\\d+)").matcher(text);
		try {
			return m != null && m.find() ? Integer.valueOf(m.group(1)) : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public static int asInt(String text, int defaultValue) {
		Integer value = toInt(text);
		return value == null ? defaultValue : value;
	}

	/**
	 * Compares by day only: negative when d1 is an earlier day than d2.
	 */
	public static int compare(Date d1, Date d2) {
		return format(d1).compareTo(format(d2));
	}

	public static int compare(Calendar c1, Calendar c2) {
		return compare(c1.getTime(), c2.getTime());
	}

	/**
	 * Compares today with d: zero or less when d is today or a coming day.
	 */
	public static int compareWithToday(Date d) {
		return compare(Calendar.getInstance().getTime(), d);
	}

	public static boolean isToday(Date d) {
		return d != null && compareWithToday(d) == 0;
	}

	public static boolean isEmpty(String text) {
		return text == null || text.trim().length() == 0;
	}

	public static String emptyIfNull(String text) {
		return text == null ? "" : text;
	}

	public static String getString(TextView view) {
		return view.getText().toString().trim();
	}

	/**
	 * Joins the non-empty values with the separator.
	 */
	public static String append(String separator, String... values) {
		StringBuilder sb = new StringBuilder();
		if (values != null) {
			for (String value : values) {
				if (!isEmpty(value)) {
					if (sb.length() > 0)
						sb.append(separator);
					sb.append(value);
				}
			}
		}
		return sb.toString();
	}

	public static void appendWithCommaIfRequired(StringBuilder sb, String value) {
		if (!isEmpty(value)) {
			if (sb.length() > 0)
				sb.append(", ");
			sb.append(value);
		}
	}

	/**
	 * The values as SQL literals joined by commas, e.g. 1,'it''s',NULL.
	 */
	public static String appendForSql(Object... values) {
		StringBuilder sb = new StringBuilder();
		for (Object value : values) {
			if (sb.length() > 0)
				sb.append(",");
			if (value == null)
				sb.append("NULL");
			else if (value instanceof Number)
				sb.append(value);
			else
				sb.append("'").append(value.toString().replace("'", "''")).append("'");
		}
		return sb.toString();
	}

	public static String formatDayOfMonth(int day) {
		String suffix = "th";
		if (day % 100 < 11 || day % 100 > 13) {
			switch (day % 10) {
			case 1:
				suffix = "st";
				break;
			case 2:
				suffix = "nd";
				break;
			case 3:
				suffix = "rd";
				break;
			}
		}
		return day + suffix;
	}

	private static int daysFromToday(Date date) {
		Calendar today = Calendar.getInstance();
		Calendar day = Calendar.getInstance();
		day.setTime(date);
		int sign = compare(day, today) < 0 ? -1 : 1;
		int days = 0;
		while (compare(today, day) != 0) {
			today.add(Calendar.DAY_OF_YEAR, sign);
			days += sign;
		}
		return days;
	}

	/**
	 * How far a day is from today, e.g. "Today", "Tomorrow" or "In 12 days".
	 */
	public static String getGapText(Date date) {
		int days = daysFromToday(date);
		if (days == 0)
			return "Today";
		if (days == 1)
			return "Tomorrow";
		if (days == -1)
			return "Yesterday";
		return days > 0 ? "In " + days + " days" : days * -1 + " days ago";
	}

	/**
	 * The date (and the time, when given) for display; with relative set, today, tomorrow and
	 * yesterday are named.
	 */
	public static String toUserFriendlyDate(Context context, Date date, Date time, boolean relative) {
		if (date == null)
			return "";
		String text;
		int days = relative ? daysFromToday(date) : 2;
		if (Math.abs(days) <= 1)
			text = getGapText(date);
		else
			text = formatDateForDisplay(date, "EEE, dd MMM yyyy");
		if (time != null)
			text += " " + formatTimeForDisplay(context, time);
		return text;
	}

	public static void hideSoftKeyboard(Context context) {
		if (context instanceof Activity) {
			View view = ((Activity) context).getCurrentFocus();
			if (view != null) {
				InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		}
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(App.PREF_KEY, Context.MODE_PRIVATE);
	}

	public static boolean getBooleanPreference(Context context, int keyId) {
		return getPreferences(context).getBoolean(context.getString(keyId), false);
	}

	/**
	 * Ints are kept as text, as the Settings screen's text fields write them.
	 */
	public static int getIntPreference(Context context, int keyId, int defaultValue) {
		return asInt(getPreferences(context).getString(context.getString(keyId), null), defaultValue);
	}

	public static void updatePrefDefault(Context context, int keyId, boolean value) {
		String key = context.getString(keyId);
		if (!getPreferences(context).contains(key))
			getPreferences(context).edit().putBoolean(key, value).commit();
	}

	public static void updatePrefDefault(Context context, int keyId, int value) {
		String key = context.getString(keyId);
		if (!getPreferences(context).contains(key))
			getPreferences(context).edit().putString(key, String.valueOf(value)).commit();
	}
}
