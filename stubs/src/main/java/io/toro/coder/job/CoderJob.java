// Replaces the IDE's framework class io.toro.coder.job.CoderJob (the IDE is not available).
package io.toro.coder.job;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A unit of background work run by {@link CoderJobRunner}. Cancelling only sets a flag; the work checks it through
 * {@link #isCanceled()} or its monitor.
 */
public interface CoderJob<T> {

    T run(IProgressMonitor monitor) throws Exception;

    void setCanceled(boolean canceled);

    boolean isCanceled();
}
