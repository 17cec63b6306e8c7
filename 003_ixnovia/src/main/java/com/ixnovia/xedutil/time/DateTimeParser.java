package com.ixnovia.xedutil.time;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads dates written in the usual forms: ISO 8601 (with or without time and zone),
 * Date.toString() and the default locale's date and date-time formats.
 */
public final class DateTimeParser {

    /**
     * Tried in this order. A form matches only if it consumes the whole text, so a shorter pattern
     * cannot claim a longer input.
     */
    private static final String[] PATTERNS = {
        "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSS",
        "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mm", "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss",
        "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "EEE MMM dd HH:mm:ss zzz yyyy"};

    private DateTimeParser() {
    }

    /**
     * @return the date, or null when text is null or in none of the known forms
     */
    public static Date parseDate(String text) {
        if (text == null) {
            return null;
        }
        text = text.trim();
        for (String p : PATTERNS) {
            // A new format per call, since SimpleDateFormat is not thread-safe. Locale.US keeps
            // the day and month names of Date.toString() in English.
            Date d = parse(new SimpleDateFormat(p, Locale.US), text);
            if (d != null) {
                return d;
            }
        }
        // FULL to SHORT are consecutive ints, so every style is tried, date-time before date only.
        for (int style = DateFormat.FULL; style <= DateFormat.SHORT; style++) {
            Date d = parse(DateFormat.getDateTimeInstance(style, style), text);
            if (d == null) {
                d = parse(DateFormat.getDateInstance(style), text);
            }
            if (d != null) {
                return d;
            }
        }
        return null;
    }

    private static Date parse(DateFormat format, String text) {
        // Strict, so a month of 13 is rejected instead of rolling over.
        format.setLenient(false);
        ParsePosition pos = new ParsePosition(0);
        Date d = format.parse(text, pos);
        // Trailing text makes the parse fail rather than being ignored.
        return pos.getIndex() == text.length() ? d : null;
    }
}
