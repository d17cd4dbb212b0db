/*
 * Turns epoch milliseconds into a Calendar set in the device's default time zone and locale.
 */
package com.selrivio.sdk.utils;

import java.util.Calendar;

public class DateUtils {

    public static Calendar timeFromMillis(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return calendar;
    }
}
