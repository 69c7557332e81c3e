// Replaces the IDE's framework class io.toro.coder.job.CoderJobRunner (the IDE is not available).
package io.toro.coder.job;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.ProgressMonitorWrapper;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Runs {@link CoderJob}s on Eclipse {@link Job} worker threads. Callbacks of a job arrive on the worker thread.
 */
public final class CoderJobRunner {

    private static final String PLUGIN_ID = "io.toro.coder.job";
    private static final CoderJobRunner INSTANCE = new CoderJobRunner();

    private CoderJobRunner() {
    }

    public static CoderJobRunner getInstance() {
        return INSTANCE;
    }

    /**
     * Schedules the job and returns at once. Its monitor reports cancellation from the Eclipse job or from
     * {@link CoderJob#setCanceled}; an exception becomes an error status, or a cancel status once cancelled.
     *
     * @param user whether the job is shown to the user as a user job ({@link Job#setUser})
     * @return the scheduled Eclipse job, e.g. to {@link Job#join} it
     */
    public Job runJob(String name, CoderJob<?> coderJob, boolean user) {
        Job job = new Job(name) {
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                IProgressMonitor jobMonitor = new ProgressMonitorWrapper(monitor) {
                    @Override
                    public boolean isCanceled() {
                        return super.isCanceled() || coderJob.isCanceled();
                    }
                };
                try {
                    if (!jobMonitor.isCanceled()) {
                        coderJob.run(jobMonitor);
                    }
                    return jobMonitor.isCanceled() ? Status.CANCEL_STATUS : Status.OK_STATUS;
                } catch (Exception e) {
                    return jobMonitor.isCanceled() ? Status.CANCEL_STATUS
                            : new Status(IStatus.ERROR, PLUGIN_ID, name + " failed: " + e.getMessage(), e);
                }
            }
        };
        job.setUser(user);
        job.schedule();
        return job;
    }
}
