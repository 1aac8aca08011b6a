package com.welnorex.utills;

import java.util.Calendar;

public class DateUtils {
	public static String DATE_PATTERN = "yyyy-MM-dd";
	public static String COMPACT_DATE_PATTERN = "yyyyMMdd";

	/**
	 * Return a date string in the format YYYY.MM.dd, based on the user's
	 * default time zone.
	 */
	public static String getDate() {
		// Calendar.MONTH is zero-based, hence the +1. March is 2, which prints as "03".
		Calendar today = Calendar.getInstance();
		return today.get(Calendar.YEAR) + "."
				+ ImageUtils.padTwoDigits(today.get(Calendar.MONTH) + 1) + "."
				+ ImageUtils.padTwoDigits(today.get(Calendar.DAY_OF_MONTH));
	}
	
	/**
	 * Return a date string in the format HH:mm:ss, based on the user's default
	 * time zone.
	 */
	public static String getTime() {
		// HOUR_OF_DAY is the 24-hour clock, so 3 pm prints as "15".
		Calendar today = Calendar.getInstance();
		return ImageUtils.padTwoDigits(today.get(Calendar.HOUR_OF_DAY)) + ":"
				+ ImageUtils.padTwoDigits(today.get(Calendar.MINUTE)) + ":"
				+ ImageUtils.padTwoDigits(today.get(Calendar.SECOND));
	}

}
