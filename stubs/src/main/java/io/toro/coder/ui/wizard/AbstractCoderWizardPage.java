// Replaces the IDE's framework class io.toro.coder.ui.wizard.AbstractCoderWizardPage (the IDE is not available).
package io.toro.coder.ui.wizard;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.PlatformUI;

/**
 * A wizard page whose subclass only builds its content; the help context set in the constructor is
 * attached to that content when the workbench runs.
 */
public abstract class AbstractCoderWizardPage extends WizardPage {

    private String helpContextId;

    protected AbstractCoderWizardPage(String pageName, String title, String description) {
        super(pageName, title, null);
        setDescription(description);
    }

    protected void setHelpContextId(String helpContextId) {
        this.helpContextId = helpContextId;
    }

    protected abstract Composite createPage(Composite parent);

    /**
     * Shows the message as the page's error; the page is complete when there is none. May be
     * called while the page is being created.
     */
    protected void updateErrorMessage(String message) {
        setErrorMessage(message);
        setPageComplete(message == null);
    }

    @Override
    public final void createControl(Composite parent) {
        Composite page = createPage(parent);
        setControl(page);
        if (helpContextId != null && PlatformUI.isWorkbenchRunning()) {
            PlatformUI.getWorkbench().getHelpSystem().setHelp(page, helpContextId);
        }
    }
}
