// Replaces the IDE's framework class io.toro.coder.xtend.common.extensions.Try (the IDE is not available).
package io.toro.coder.xtend.common.extensions;

import org.eclipse.xtext.xbase.lib.Exceptions;
import org.eclipse.xtext.xbase.lib.Functions.Function1;
import org.eclipse.xtext.xbase.lib.Procedures.Procedure1;

/**
 * Try-with-resources as an extension: the resource is closed after the function returns or throws, and exceptions
 * (those of {@code close()} included, suppressed ones as in Java) propagate unchecked.
 */
public final class Try {

    private Try() {
    }

    public static <T extends AutoCloseable, R> R tryWith(T resource, Function1<? super T, ? extends R> function) {
        try (T closeable = resource) {
            return function.apply(closeable);
        } catch (Exception e) {
            throw Exceptions.sneakyThrow(e);
        }
    }

    public static <T extends AutoCloseable> void tryWith(T resource, Procedure1<? super T> procedure) {
        try (T closeable = resource) {
            procedure.apply(closeable);
        } catch (Exception e) {
            throw Exceptions.sneakyThrow(e);
        }
    }
}
