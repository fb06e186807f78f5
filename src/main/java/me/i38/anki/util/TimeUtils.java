/*
 * Small date helpers built on Date and Calendar. They give the current time, minute differences,
 * readable durations from app string resources, pattern formatting, and adding an amount to a
 * calendar field. The millis variants wrap their Date counterparts.
 */
package me.i38.anki.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import me.i38.anki.MainApplication;
import me.i38.anki.R;

public class TimeUtils {
	
	public static long currentTimeMillis() {
		return new Date().getTime();
	}
	
	public static long addMinutes(long millisLong, int amount) {
		return addField(new Date(millisLong), amount, Calendar.MINUTE).getTime();
	}
	
	public static long diffMinutesMillis(long smaller, long bigger) {
		return diffMinutes(new Date(smaller), new Date(bigger));
	}
	
	/**
	 * Truncates toward zero, so 119999 ms gives 1. Swapping the arguments gives a negative result.
	 */
	public static long diffMinutes(Date smaller, Date bigger) {
		long diffInMillisec = bigger.getTime() - smaller.getTime();
		return TimeUnit.MILLISECONDS.toMinutes(diffInMillisec);
	}
	
	/**
	 * Negative minutes show the finish text. Otherwise the largest fitting whole unit is chosen
	 * and the remainder dropped, so 90 gives 1 hour and 1500 gives 1 day.
	 */
	public static String formatInterval(long minutes) {
		String str = null;
		if (minutes < 0) {
			str = MainApplication.getFormattedString(R.string.finish);
		} else if (minutes < 60) {
			str = MainApplication.getFormattedString(R.string.minutes, minutes);
		} else if (minutes < 60 * 24) {
			str = MainApplication.getFormattedString(R.string.hours, minutes / 60);
		} else {
			str = MainApplication.getFormattedString(R.string.days, minutes / 60 / 24);
		}
		return str;
	}
	
	/**
	 * A null date formats the current time. The formatter uses the default locale and is created
	 * on each call.
	 */
	public static String formatDate(Date date, String pattern) {
		Date d = date == null ? new Date() : date;
		SimpleDateFormat simpleDate = new SimpleDateFormat( pattern);
		return simpleDate.format(d);
	}

	public static Date addMonths(Date date, int amount) {
		return addField(date, amount, Calendar.MONTH);
	}

	/**
	 * Calendar.add carries into larger fields, so adding 90 minutes moves the hour forward.
	 */
	public static Date addField(Date date, int amount, int field) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.add(field, amount);
		return c.getTime();
	}
	
}
