// Replaces the IDE's framework class io.toro.coder.ui.util.ValidationUtil (the IDE is not available).
package io.toro.coder.ui.util;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Input validation helpers.
 */
public final class ValidationUtil {

    private ValidationUtil() {
    }

    /**
     * True for an http or https URL with a host name free of blanks. Path and query are not
     * checked, since the client encodes them when it sends the request.
     */
    public static boolean isValidURL(String url) {
        if (url == null) {
            return false;
        }
        try {
            URL parsed = new URL(url.trim());
            String protocol = parsed.getProtocol();
            String host = parsed.getHost();
            return ("http".equals(protocol) || "https".equals(protocol)) && !host.isEmpty()
                    && host.chars().noneMatch(Character::isWhitespace);
        } catch (MalformedURLException e) {
            return false;
        }
    }
}
