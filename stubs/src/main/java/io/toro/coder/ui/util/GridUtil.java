// Replaces the IDE's framework class io.toro.coder.ui.util.GridUtil (the IDE is not available).
package io.toro.coder.ui.util;

import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Control;

/**
 * Helpers for controls in a {@code GridLayout}.
 */
public final class GridUtil {

    private GridUtil() {
    }

    /**
     * Hides the control and leaves it out of the grid (or brings it back). The caller lays out the
     * parent afterwards.
     */
    public static void setExcluded(Control control, boolean excluded) {
        Object layoutData = control.getLayoutData();
        GridData gridData = layoutData instanceof GridData ? (GridData) layoutData : new GridData();
        gridData.exclude = excluded;
        control.setLayoutData(gridData);
        control.setVisible(!excluded);
    }
}
