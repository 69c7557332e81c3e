// Replaces the IDE's framework class io.toro.coder.ui.wizard.AbstractCoderWizard (the IDE is not available).
package io.toro.coder.ui.wizard;

import java.util.Objects;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWizard;

/**
 * A workbench wizard that can look up the services of the workbench it was initialised with.
 */
public abstract class AbstractCoderWizard extends Wizard implements IWorkbenchWizard {

    private IWorkbench workbench;

    protected AbstractCoderWizard(String windowTitle, ImageDescriptor defaultPageImage) {
        setWindowTitle(windowTitle);
        setDefaultPageImageDescriptor(defaultPageImage);
    }

    @Override
    public void init(IWorkbench workbench, IStructuredSelection selection) {
        this.workbench = workbench;
    }

    /**
     * Asks the workbench given to {@link #init} for the service; null if it has none. Throws
     * IllegalStateException before init.
     */
    @SuppressWarnings("unchecked")
    protected <T> T getService(Class<?> api) {
        if (workbench == null) {
            throw new IllegalStateException("The wizard was not initialised with a workbench");
        }
        return (T) workbench.getService(Objects.requireNonNull(api, "null api"));
    }
}
