package lorbetor.czzs.util;

import android.content.Context;
import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formats the server's times (updated_at, in UTC) and message times for display.
 */
public class TimeUtil {

    /**
     * "2016-07-26T03:25:29.000Z" becomes local "07-26 11:25" (in UTC+8). Text that does not parse
     * is shown as it came.
     */
    public static String getTime(String time) {
        SimpleDateFormat server = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        server.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return getDateToString(server.parse(time).getTime());
        } catch (ParseException e) {
            return time;
        }
    }

    /**
     * Time of a chat message relative to now, e.g. "5分钟前" or a date with its time.
     */
    public static CharSequence friendlyTime(Context context, long time) {
        return DateUtils.getRelativeTimeSpanString(context, time);
    }

    public static String getDateToString(long time) {
        return new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date(time));
    }
}
