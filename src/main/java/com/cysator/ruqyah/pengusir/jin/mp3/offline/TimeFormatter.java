/*
 * Splits milliseconds into hours, minutes and seconds, dropping any fraction: 3725000 ms gives
 * 1:02:05 and 65000 ms gives 1:05. Locale.US keeps the digits ASCII.
 */
package com.cysator.ruqyah.pengusir.jin.mp3.offline;

import java.util.Locale;

public final class TimeFormatter {
    /** Milliseconds as "m:ss", or "h:mm:ss" from one hour on. */
    public static String format(long ms) {
        long s = ms / 1000;
        long h = s / 3600;
        long m = s / 60 % 60;
        s %= 60;
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s)
                : String.format(Locale.US, "%d:%02d", m, s);
    }
}
