// Replaces the IDE's framework class io.toro.coder.core.util.Togglable (the IDE is not available).
package io.toro.coder.core.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

/**
 * Wraps a listener in a proxy of its interface that forwards every call, except while {@link #run} is running.
 * The proxy's {@code equals} and {@code hashCode} are by identity, so listener lists can remove it.
 */
public final class Togglable<T> {

    private final T listener;
    private int muted;

    private Togglable(Class<T> listenerInterface, T delegate) {
        listener = listenerInterface.cast(Proxy.newProxyInstance(listenerInterface.getClassLoader(),
                new Class<?>[] { listenerInterface }, (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "equals":
                        if (method.getParameterCount() == 1 && method.getDeclaringClass() == Object.class) {
                            return proxy == args[0];
                        }
                        break;
                    case "hashCode":
                        if (method.getParameterCount() == 0 && method.getDeclaringClass() == Object.class) {
                            return System.identityHashCode(proxy);
                        }
                        break;
                    case "toString":
                        if (method.getParameterCount() == 0 && method.getDeclaringClass() == Object.class) {
                            return "Togglable[" + delegate + "]";
                        }
                        break;
                    default:
                    }
                    if (muted > 0) {
                        return null;
                    }
                    try {
                        return method.invoke(delegate, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                }));
    }

    public static <T> Togglable<T> create(Class<T> listenerInterface, T listener) {
        return new Togglable<>(listenerInterface, listener);
    }

    /** The proxy to register. */
    public T getListener() {
        return listener;
    }

    /** Runs {@code runnable} with the listener muted; calls may nest. */
    public void run(Runnable runnable) {
        muted++;
        try {
            runnable.run();
        } finally {
            muted--;
        }
    }
}
