// Replaces the IDE's framework class io.toro.coder.ui.control.tooltip.CoderToolTipUpdater (the IDE is not available).
package io.toro.coder.ui.control.tooltip;

import org.eclipse.jface.window.ToolTip;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * Sets the tooltip's delays and hides it on any key press, mouse wheel or window deactivation in
 * the application, through display filters that {@link #dispose()} removes.
 */
public class CoderToolTipUpdater {

    private static final int POPUP_DELAY = 500;
    private static final int[] HIDE_EVENTS = { SWT.KeyDown, SWT.MouseWheel, SWT.Deactivate };

    private final Display display;
    private final Listener hider;

    public CoderToolTipUpdater(ToolTip toolTip) {
        toolTip.setPopupDelay(POPUP_DELAY);
        toolTip.setHideDelay(0);
        this.display = Display.getCurrent();
        this.hider = (Event e) -> toolTip.hide();
        for (int eventType : HIDE_EVENTS) {
            display.addFilter(eventType, hider);
        }
    }

    public void dispose() {
        if (!display.isDisposed()) {
            for (int eventType : HIDE_EVENTS) {
                display.removeFilter(eventType, hider);
            }
        }
    }
}
