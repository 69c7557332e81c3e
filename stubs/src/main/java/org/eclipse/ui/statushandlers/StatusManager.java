// Stands in for the IDE's status handling (org.eclipse.ui.statushandlers.StatusManager needs the running platform): only what the plug-in calls.
package org.eclipse.ui.statushandlers;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.slf4j.LoggerFactory;

/**
 * Reports a status as the IDE does: LOG writes it to the error log, SHOW opens an error dialog over
 * the active window, waiting for it to close only with BLOCK. It loads no other class of its
 * package, since the workbench jar that holds them is signed.
 */
public final class StatusManager {

    public static final int NONE = 0;
    public static final int LOG = 0x01;
    public static final int SHOW = 0x02;
    public static final int BLOCK = 0x04;

    private static final StatusManager MANAGER = new StatusManager();

    private StatusManager() {
    }

    public static StatusManager getManager() {
        return MANAGER;
    }

    public void handle(IStatus status, int style) {
        if ((style & LOG) != 0) {
            // Logs every status at SLF4J error level, whatever its severity, where the Eclipse
            // StatusManager writes it to the platform error log.
            LoggerFactory.getLogger(StatusManager.class).error(status.getMessage(), status.getException());
        }
        if ((style & SHOW) != 0) {
            Display display = Display.getDefault();
            Runnable show = () -> {
                Shell parent = display.getActiveShell();
                for (Shell shell : display.getShells()) {
                    parent = parent == null && shell.isVisible() ? shell : parent;
                }
                ErrorDialog dialog = new ErrorDialog(parent, "Problem Occurred", null, status,
                        IStatus.ERROR | IStatus.WARNING | IStatus.INFO);
                dialog.setBlockOnOpen((style & BLOCK) != 0);
                dialog.open();
            };
            if (display.getThread() == Thread.currentThread()) {
                show.run();
            } else {
                display.asyncExec(show);
            }
        }
    }
}
