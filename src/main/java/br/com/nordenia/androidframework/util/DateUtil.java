package br.com.nordenia.androidframework.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class DateUtil {

    /**
     * "yyyy-MM-dd HH:mm:ss" with seconds, "yyyy-MM-dd HH:mm" without.
     */
    public static String getTimestampAsString(Date date, boolean withSeconds) {
        return format(date, withSeconds ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd HH:mm");
    }

    public static String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Util.getBRLocale()).format(date);
    }

    public static String convertFormat(String fromPattern, String toPattern, String value) throws ParseException {
        return format(new SimpleDateFormat(fromPattern, Util.getBRLocale()).parse(value), toPattern);
    }
}
