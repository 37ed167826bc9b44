// Stands in for the SVN library's class SVNDate.
package org.tmatesoft.svn.core.internal.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.wc.ISVNOptions;

/**
 * A date in the form Subversion stores it (svn:date, "2024-01-02T03:04:05.123456Z"), with its
 * microseconds.
 */
public class SVNDate extends Date {

    private static final Pattern ISO = Pattern.compile(
            "(\\d{4})-(\\d{2})-(\\d{2})T(\\d{2}):(\\d{2}):(\\d{2})(?:\\.(\\d{1,9}))?Z");

    private final int microseconds;

    public SVNDate(long millis, int microseconds) {
        super(millis);
        this.microseconds = microseconds;
    }

    /** Microseconds within the millisecond. */
    public int getMicroseconds() {
        return microseconds;
    }

    /** Reads an svn:date value; gives null for text in another form. */
    @Nullable
    public static SVNDate parseDate(String date) {
        Matcher m = date == null ? null : ISO.matcher(date.trim());
        if (m == null || !m.matches()) {
            return null;
        }
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.clear();
        calendar.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)),
                Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)), Integer.parseInt(m.group(6)));
        String fraction = m.group(7) == null ? "" : m.group(7);
        fraction = (fraction + "000000").substring(0, 6);
        int micros = Integer.parseInt(fraction);
        return new SVNDate(calendar.getTimeInMillis() + micros / 1000, micros % 1000);
    }

    /**
     * Formats as an svn:date value in UTC with six fraction digits; the flag also keeps the
     * microseconds of an SVNDate.
     */
    public static String formatDate(Date date, boolean withMicroseconds) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        int micros = withMicroseconds && date instanceof SVNDate ? ((SVNDate) date).microseconds : 0;
        return format.format(date) + String.format("%03d", micros) + "Z";
    }

    /** Formats the way "svn log" shows dates, e.g. "2024-01-02 04:04:05 +0100 (Tue, 02 Jan 2024)". */
    public static String formatHumanDate(Date date, @Nullable ISVNOptions options) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z (EEE, dd MMM yyyy)", Locale.ENGLISH).format(date);
    }
}
