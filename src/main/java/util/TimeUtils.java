/*
 * Static time formatting; the class is never instantiated.
 */
package util;

import java.util.Locale;

public final class TimeUtils {

    private TimeUtils() {
    }

    /**
     * Formats a length in milliseconds as m:ss, e.g. 65000 gives 1:05.
     */
    public static String formatDuration(long ms) {
        // Integer division truncates, so 65999 gives 1:05. Minutes aren't capped, so 3600000 gives
        // 60:00.
        long seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
