// Replaces the IDE's framework class io.toro.coder.ui.dialog.PersistedDialog (the IDE is not available).
package io.toro.coder.ui.dialog;

import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * A dialog that keeps its size and position under its settings id, so the next dialog with that id
 * opens where the last one was closed. The settings are held here, in memory, for the running
 * application: {@code AbstractUIPlugin.getDialogSettings()} needs OSGi.
 */
public abstract class PersistedDialog extends TrayDialog {

    private static final IDialogSettings SETTINGS = new DialogSettings("PersistedDialog");
    /** The key under which JFace stores the dialog width in the bounds settings. */
    private static final String DIALOG_WIDTH = "DIALOG_WIDTH";

    protected PersistedDialog(Shell parentShell) {
        super(parentShell);
    }

    protected abstract String getSettingsId();

    /**
     * The plug-in the dialog belongs to.
     */
    protected abstract AbstractUIPlugin getPlugin();

    /**
     * The size of the dialog when no size was kept for its settings id yet.
     */
    protected abstract Point getDefaultDialogSizeSetting();

    @Override
    protected IDialogSettings getDialogBoundsSettings() {
        synchronized (SETTINGS) {
            IDialogSettings section = SETTINGS.getSection(getSettingsId());
            return section != null ? section : SETTINGS.addNewSection(getSettingsId());
        }
    }

    @Override
    protected Point getInitialSize() {
        Point defaultSize = getDefaultDialogSizeSetting();
        if (defaultSize == null || getDialogBoundsSettings().get(DIALOG_WIDTH) != null) {
            return super.getInitialSize();
        }
        return defaultSize;
    }
}
