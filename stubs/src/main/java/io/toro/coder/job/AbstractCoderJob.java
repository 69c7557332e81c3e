// Replaces the IDE's framework class io.toro.coder.job.AbstractCoderJob (the IDE is not available).
package io.toro.coder.job;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A {@link CoderJob} holding its cancel flag.
 */
public abstract class AbstractCoderJob<T> implements CoderJob<T> {

    /** The body of a job made by {@link AbstractCoderJob#createSimpleJob}. */
    @FunctionalInterface
    public interface SimpleJobBody {
        void run(IProgressMonitor monitor) throws Exception;
    }

    private volatile boolean canceled;

    /** A job that runs the body and has no result. */
    public static CoderJob<Void> createSimpleJob(SimpleJobBody body) {
        return new AbstractCoderJob<Void>() {
            @Override
            public Void run(IProgressMonitor monitor) throws Exception {
                body.run(monitor);
                return null;
            }
        };
    }

    @Override
    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    @Override
    public boolean isCanceled() {
        return canceled;
    }
}
