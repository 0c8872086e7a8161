/*
 * Shifts dates by seconds and converts them to and from text with millisecond precision; null
 * dates and blank text give null.
 */
package kd.pmc.pmts.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtil {

    /**
     * 日期的文本格式（到毫秒，formatDate 与 parseStrDate 可互相还原）
     */
    private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";

    /**
     * 日期加若干秒
     */
    public static Date addSecond(Date date, long seconds) {
        // E.g. 90 seconds adds 90,000 ms; a negative count moves the date back.
        return date == null ? null : new Date(date.getTime() + seconds * 1000L);
    }

    /**
     * 日期减若干秒
     */
    public static Date reduceSecond(Date date, long seconds) {
        return addSecond(date, -seconds);
    }

    /**
     * 日期转为文本
     */
    public static String formatDate(Date date) {
        // A new formatter on each call keeps SimpleDateFormat, which is not thread-safe, out of
        // shared use; both directions use the default time zone.
        return date == null ? null : new SimpleDateFormat(DATE_PATTERN).format(date);
    }

    /**
     * formatDate 的文本转回日期，不能转换时返回null
     */
    public static Date parseStrDate(String str) {
        if (str == null || str.trim().isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(DATE_PATTERN).parse(str.trim());
        } catch (ParseException e) {
            return null;
        }
    }
}
