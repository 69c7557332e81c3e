// Replaces the IDE's framework class io.toro.coder.ui.contentassist.InfoUtil (the IDE is not available).
package io.toro.coder.ui.contentassist;

/**
 * Sizing of information pop-ups.
 */
public final class InfoUtil {

    /** Characters that fit on one line of a 400 pixel wide pop-up. */
    private static final int CHARS_PER_LINE = 60;
    private static final int LINE_HEIGHT = 18;
    private static final int PADDING = 10;
    private static final int MIN_HEIGHT = 2 * LINE_HEIGHT + PADDING;
    private static final int MAX_HEIGHT = 400;

    private InfoUtil() {
    }

    /**
     * The height, in pixels, that the text needs in a 400 pixel wide pop-up: its lines, long ones
     * wrapped, times the line height, within bounds.
     */
    public static int estimateHeight(String text) {
        int lines = 0;
        for (String line : (text == null ? "" : text).split("\r?\n", -1)) {
            lines += Math.max(1, (line.length() + CHARS_PER_LINE - 1) / CHARS_PER_LINE);
        }
        return Math.max(MIN_HEIGHT, Math.min(MAX_HEIGHT, lines * LINE_HEIGHT + PADDING));
    }
}
