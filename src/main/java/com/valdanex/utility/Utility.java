package com.valdanex.utility;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.joda.time.DateTime;

public class Utility {

    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    /**
     * True for a whole date-time such as "2020-05-01T10:00:00"; "42", "true" or "Oslo" are no dates.
     */
    public static boolean isValidDate(String value) {
        try {
            getDate(value);
            return true;
        }
        catch (ParseException e) {
            return false;
        }
    }

    /**
     * Reads the value in the JVM's default time zone, so a caller that sets it to UTC gets UTC.
     */
    public static DateTime getDate(String value) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
        // Strict parsing rejects out-of-range fields such as month 13 instead of rolling them into
        // the next year.
        format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date date = format.parse(value, position);
        // Parsing stops at the first unused character without failing, so trailing text only shows
        // in the index.
        if (date == null || position.getIndex() != value.length()) {
            throw new ParseException("Not a date: " + value, position.getErrorIndex());
        }
        return new DateTime(date);
    }
}
