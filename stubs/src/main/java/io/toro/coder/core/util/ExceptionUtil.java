// Replaces the IDE's framework class io.toro.coder.core.util.ExceptionUtil (the IDE is not available).
package io.toro.coder.core.util;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;

/**
 * Turns exceptions into error statuses. Without a message, the exception's own message (or its class name) is used.
 */
public final class ExceptionUtil {

    private static final String PLUGIN_ID = "io.toro.coder.core";

    private ExceptionUtil() {
    }

    public static IStatus toStatus(String message, Throwable exception) {
        return new Status(IStatus.ERROR, PLUGIN_ID, messageOf(message, exception), exception);
    }

    /** An error status whose children are the lines of the stack trace, for the details of an error dialog. */
    public static IStatus createMultiStatus(String message, Throwable exception) {
        MultiStatus status = new MultiStatus(PLUGIN_ID, 0, messageOf(message, exception), exception);
        if (exception == null) {
            status.add(new Status(IStatus.ERROR, PLUGIN_ID, status.getMessage()));
            return status;
        }
        StringWriter trace = new StringWriter();
        exception.printStackTrace(new PrintWriter(trace));
        trace.toString().lines().forEach(line -> status.add(new Status(IStatus.ERROR, PLUGIN_ID, line.strip())));
        return status;
    }

    private static String messageOf(String message, Throwable exception) {
        if (message != null) {
            return message;
        }
        if (exception == null) {
            return "Unknown error";
        }
        return exception.getMessage() != null ? exception.getMessage() : exception.getClass().getName();
    }
}
