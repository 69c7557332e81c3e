// Replaces the IDE's framework class io.toro.coder.core.util.StringUtil (the IDE is not available).
package io.toro.coder.core.util;

import java.util.Collection;
import java.util.Locale;

/**
 * String helpers: unique names and readable durations and sizes.
 */
public final class StringUtil {

    private StringUtil() {
    }

    /** {@code base} if it is not taken, otherwise {@code base} followed by the first free number from 1. */
    public static String generateUnique(Collection<String> existing, String base) {
        String candidate = base;
        for (int i = 1; existing.contains(candidate); i++) {
            candidate = base + i;
        }
        return candidate;
    }

    /** E.g. {@code 532 ms}, {@code 1.2 s}, {@code 3 min 5 s}. */
    public static String formatMillis(long millis) {
        if (millis < 1000) {
            return millis + " ms";
        }
        long tenths = Math.round(millis / 100.0);
        if (tenths < 600) {
            return String.format(Locale.ROOT, "%.1f s", tenths / 10.0);
        }
        long seconds = Math.round(millis / 1000.0);
        return seconds / 60 + " min " + seconds % 60 + " s";
    }

    /** E.g. {@code 999 B}, {@code 1.5 kB} (powers of 1000 if {@code si}), {@code 1.5 KiB} (powers of 1024). */
    public static String formatByte(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) {
            return bytes + " B";
        }
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String prefix = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format(Locale.ROOT, "%.1f %sB", bytes / Math.pow(unit, exp), prefix);
    }
}
