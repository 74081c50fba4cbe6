/*
 * Formats the current instant in UTC as text with the Joda-Time pattern yyyy-MM-dd+HH:mm:ss.SSS,
 * where the plus is a literal separator and milliseconds always take three digits.
 */
package com.elverio.versabadgeasset.utilities;

import org.joda.time.Instant;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class TimeUtilities {
    public static String getCurrentUTCTime() {
        Instant timeStampInstant = Instant.now();
        DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd+HH:mm:ss.SSS");
        return formatter.withZoneUTC().print(timeStampInstant);
    }
}
