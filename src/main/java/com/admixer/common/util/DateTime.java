/*
 * Wraps an Android Time for parsing, comparing and printing compact digit timestamps.
 */
package com.admixer.common.util;

import android.text.format.Time;

public class DateTime {
	Time time = null;

	public static long millisPerDay = 1000 * 24 * 60 * 60;

	public DateTime() {
		time = new Time();
		time.setToNow();
	}
	
	/**
	 * Reads eight date digits and then six optional time digits; the month minus one suits Time's
	 * months that start at 0, so "01" becomes 0. Shorter input leaves fields unset, and non-digits
	 * throw.
	 */
	public DateTime(String dateTime) {
		time = new Time();
		int length = dateTime.length();
		
		if(length >= 8) {
			time.year = Integer.parseInt(dateTime.substring(0, 4));
			time.month = Integer.parseInt(dateTime.substring(4, 6)) - 1;
			time.monthDay = Integer.parseInt(dateTime.substring(6, 8));
		}
		
		if(length >= 14) {
			time.hour = Integer.parseInt(dateTime.substring(8, 10));
			time.minute = Integer.parseInt(dateTime.substring(10, 12));
			time.second = Integer.parseInt(dateTime.substring(12, 14));
		}
	}

	public Time getTime() {
		return time;
	}
	
	/**
	 * Positive when this time is later than other.
	 */
	public long differenceMillis(DateTime other) {
		return time.toMillis(false) - other.getTime().toMillis(false);
	}
	
	@Override
	public String toString() {
		return time.format("%Y%m%d%H%M%S");
	}
}
