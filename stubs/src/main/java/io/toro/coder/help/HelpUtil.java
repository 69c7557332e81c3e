// Replaces the IDE's framework class io.toro.coder.help.HelpUtil (the IDE is not available).
package io.toro.coder.help;

import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.FrameworkUtil;

/**
 * Attaches help contexts to controls.
 */
public final class HelpUtil {

    /** The control data key under which the workbench help system keeps a control's context id. */
    public static final String HELP_KEY = "org.eclipse.ui.help";

    private HelpUtil() {
    }

    /**
     * Sets the help context that F1 shows for the control. Outside OSGi or without a running workbench the id is
     * only kept on the control under {@link #HELP_KEY}, as the workbench would keep it. (Outside OSGi the workbench
     * class is not even loaded: the signed jars of org.eclipse.core.runtime clash on a plain class path.)
     */
    public static void setHelp(Control control, String contextId) {
        if (FrameworkUtil.getBundle(HelpUtil.class) != null && PlatformUI.isWorkbenchRunning()) {
            PlatformUI.getWorkbench().getHelpSystem().setHelp(control, contextId);
        } else {
            control.setData(HELP_KEY, contextId);
        }
    }
}
