// Replaces the IDE's framework class io.toro.coder.ui.theme.CoderStyleUtil (the IDE is not available).
package io.toro.coder.ui.theme;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.ToolBar;

/**
 * Styling of the icon-only flat tool bars.
 */
public final class CoderStyleUtil {

    private CoderStyleUtil() {
    }

    /**
     * The tool bar takes its parent's background, so its buttons look flat on it, and shows a hand
     * cursor over its items.
     */
    public static void styleFlatButton(ToolBar toolBar) {
        toolBar.setBackground(toolBar.getParent().getBackground());
        toolBar.setCursor(toolBar.getDisplay().getSystemCursor(SWT.CURSOR_HAND));
    }
}
