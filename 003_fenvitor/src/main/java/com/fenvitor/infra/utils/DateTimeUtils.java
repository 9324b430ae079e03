/*
 * Formats and measures date-times in the system default zone with three fixed patterns:
 * 19-character second precision, 23-character millisecond precision, and an ISO-style form with
 * zone offset. Epoch-millisecond inputs of null or 0 render as "-". between parses two
 * 19-character strings and formats their gap as hours, minutes and seconds.
 */
package com.fenvitor.infra.utils;

import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

public class DateTimeUtils {
    private static final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * XXX prints the offset as, for example, +08:00, or Z for a zero offset.
     */
    private static final DateTimeFormatter formatterTXXX = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");
    private static final DateTimeFormatter formatter23 = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    private DateTimeUtils() {
    }

    public static String currDateTime19() {
        return LocalDateTime.now().format(formatter);
    }

    public static String currDateTime19TXXX() {
        LocalDateTime dateTime = LocalDateTime.now();
        ZonedDateTime zonedDateTime = dateTime.atZone(ZoneId.systemDefault());
        return zonedDateTime.format(formatterTXXX);
    }

    public static String dateTimeFormat19TXXX(LocalDateTime dateTime) {
        ZonedDateTime zonedDateTime = dateTime.atZone(ZoneId.systemDefault());
        return zonedDateTime.format(formatterTXXX);
    }

    public static String currDateTime23() {
        return LocalDateTime.now().format(formatter23);
    }

    /**
     * Relies on the Timestamp.toString layout yyyy-mm-dd hh:mm:ss.fffffffff; keeping the first 19
     * characters drops the fraction.
     */
    public static String currDateTime19(Timestamp currTimestamp) {
        return currTimestamp.toString().substring(0, 19);
    }

    /**
     * The absolute value makes the argument order irrelevant; fractional seconds are dropped.
     */
    public static long betweenSecond(LocalDateTime dateTime1, LocalDateTime dateTime2) {
        long totalSecond = Duration.between(dateTime1, dateTime2).getSeconds();
        return Math.abs(totalSecond);
    }

    /**
     * Both strings must match yyyy-MM-dd HH:mm:ss exactly, or parsing throws a
     * DateTimeParseException.
     */
    public static String between(String dt1, String dt2) {
        LocalDateTime dateTime1 = LocalDateTime.parse(dt1, formatter);
        LocalDateTime dateTime2 = LocalDateTime.parse(dt2, formatter);
        long seconds = betweenSecond(dateTime1, dateTime2);
        return secondsFormat(seconds);
    }

    /**
     * Pads each part to two digits and does not wrap hours at 24. Example: 3725 gives 01:02:05,
     * and 90000 gives 25:00:00.
     */
    public static String secondsFormat(long totalSecond) {
        long second = totalSecond % 60;
        long minute = (totalSecond / 60) % 60;
        long hour = (totalSecond / 60) / 60;
        return (hour > 9L ? hour : ("0" + hour)) + ":" +
                (minute > 9L ? minute : ("0" + minute)) + ":" +
                (second > 9L ? second : ("0" + second));
    }

    public static String timestampFormat23(Long timestamp) {
        // Zero is treated like null and shown as "-".
        if (timestamp == null || timestamp == 0) {
            return "-";
        }

        Instant instant = Instant.ofEpochMilli(timestamp);
        LocalDateTime dateTime = LocalDateTime.ofInstant(instant, ZoneId.systemDefault());

        return dateTime.format(formatter23);
    }

    public static String timestampFormat19(Long timestamp) {
        LocalDateTime dateTime = timestampToLocalDateTime(timestamp);
        if (dateTime == null) {
            return "-";
        }

        return dateTime.format(formatter);
    }

    /**
     * Returns null for null or 0, which timestampFormat19 turns into "-".
     */
    public static LocalDateTime timestampToLocalDateTime(Long timestamp) {
        if (timestamp == null || timestamp == 0) {
            return null;
        }

        Instant instant = Instant.ofEpochMilli(timestamp);
        return LocalDateTime.ofInstant(instant, ZoneId.systemDefault());
    }
}
