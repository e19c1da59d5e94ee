package mobile.app.topitup.utils;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date helpers: the ISO-8601 UTC form JavaScript's Date.toISOString() produces (and the server
 * reads), history row dates, and the time left until a moment.
 */
public class DateUtils {

    private static final String JS_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    private static final String JS_DATE_FORMAT_NO_MILLIS = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    private static final String HISTORY_DATE_FORMAT = "dd/MM/yyyy HH:mm";

    private static SimpleDateFormat utcFormat(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /**
     * Now, e.g. "2016-03-01T10:15:30.000Z".
     */
    public static String getJavaScriptFriendlyDateString() {
        return utcFormat(JS_DATE_FORMAT).format(new Date());
    }

    /**
     * The start of a full history fetch: the epoch, "1970-01-01T00:00:00.000Z".
     */
    public static String getJavaScriptFriendlyDateStringStartTest() {
        return utcFormat(JS_DATE_FORMAT).format(new Date(0L));
    }

    /**
     * Milliseconds of an ISO-8601 UTC timestamp, with or without millis; 0 when it can't be read.
     */
    public static long getMillsFromTimeStamp(String timestamp) {
        if (timestamp == null) {
            return 0L;
        }
        try {
            return utcFormat(JS_DATE_FORMAT).parse(timestamp).getTime();
        } catch (ParseException e) {
            try {
                return utcFormat(JS_DATE_FORMAT_NO_MILLIS).parse(timestamp).getTime();
            } catch (ParseException e2) {
                return 0L;
            }
        }
    }

    /**
     * The local date and time of a history row, e.g. "01/03/2016 11:15".
     */
    public static String getTimestampChatHistory(long millis) {
        return new SimpleDateFormat(HISTORY_DATE_FORMAT, Locale.getDefault()).format(new Date(millis));
    }

    /**
     * The time left until the given moment as "HH:mm:ss" ("00:00:00" once it has passed).
     */
    public static String getRemainingTime(Context context, long availableAtMillis) {
        long seconds = Math.max(0L, (availableAtMillis - System.currentTimeMillis()) / 1000L);
        return String.format(Locale.US, "%02d:%02d:%02d",
                seconds / 3600, (seconds % 3600) / 60, seconds % 60);
    }
}
