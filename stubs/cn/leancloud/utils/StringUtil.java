// Stand-in for the storage SDK's string helpers.
package cn.leancloud.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class StringUtil {
    public static boolean h(String s) {
        return s == null || s.isEmpty();
    }

    /** The date as ISO 8601 text in UTC. */
    public static String l(Date date) {
        if (date == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }
}
