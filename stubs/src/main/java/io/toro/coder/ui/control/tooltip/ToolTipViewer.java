// Replaces the IDE's framework class io.toro.coder.ui.control.tooltip.ToolTipViewer (the IDE is not available).
package io.toro.coder.ui.control.tooltip;

import org.eclipse.swt.widgets.Composite;

/**
 * Supplies the tooltip content for the elements of a viewer.
 */
public interface ToolTipViewer {

    /**
     * Builds the tooltip content for the element under the mouse, as a child of parent.
     */
    Composite createToolTipContentArea(Object target, Composite parent);

    boolean hasToolTip(Object target);
}
