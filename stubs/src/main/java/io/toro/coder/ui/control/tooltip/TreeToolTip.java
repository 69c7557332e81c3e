// Replaces the IDE's framework class io.toro.coder.ui.control.tooltip.TreeToolTip (the IDE is not available).
package io.toro.coder.ui.control.tooltip;

import org.eclipse.jface.window.ToolTip;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * A tooltip per tree item: its content comes from the {@link ToolTipViewer} for the item's
 * element, and moving to another item shows that item's tooltip.
 */
public class TreeToolTip extends ToolTip {

    private final Tree tree;
    private final ToolTipViewer viewer;

    public TreeToolTip(Tree tree, ToolTipViewer viewer) {
        super(tree, ToolTip.NO_RECREATE, false);
        this.tree = tree;
        this.viewer = viewer;
    }

    @Override
    protected Object getToolTipArea(Event event) {
        return itemAt(event);
    }

    @Override
    protected boolean shouldCreateToolTip(Event event) {
        TreeItem item = itemAt(event);
        return super.shouldCreateToolTip(event) && item != null && viewer.hasToolTip(item.getData());
    }

    @Override
    protected Composite createToolTipContentArea(Event event, Composite parent) {
        TreeItem item = itemAt(event);
        return viewer.createToolTipContentArea(item == null ? null : item.getData(), parent);
    }

    private TreeItem itemAt(Event event) {
        return tree.isDisposed() ? null : tree.getItem(new Point(event.x, event.y));
    }
}
