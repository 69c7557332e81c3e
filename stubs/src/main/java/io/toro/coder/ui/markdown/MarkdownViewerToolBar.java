// Replaces the IDE's framework class io.toro.coder.ui.markdown.MarkdownViewerToolBar (the IDE is not available).
package io.toro.coder.ui.markdown;

import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * Switches a {@link MarkdownViewer} between editing its source and previewing it. The style's
 * SWT.VERTICAL or SWT.HORIZONTAL sets the direction of the tool bar.
 */
public class MarkdownViewerToolBar extends Composite {

    private final ToolItem editItem;
    private final ToolItem previewItem;
    private MarkdownViewer viewer;

    public MarkdownViewerToolBar(Composite parent, int style) {
        super(parent, style & ~(SWT.VERTICAL | SWT.HORIZONTAL));
        GridLayoutFactory.fillDefaults().applyTo(this);
        ToolBar toolBar = new ToolBar(this, SWT.FLAT | SWT.RIGHT | (style & (SWT.VERTICAL | SWT.HORIZONTAL)));
        editItem = new ToolItem(toolBar, SWT.RADIO);
        editItem.setText("Edit");
        editItem.setToolTipText("Edit the Markdown source");
        previewItem = new ToolItem(toolBar, SWT.RADIO);
        previewItem.setText("Preview");
        previewItem.setToolTipText("Show the rendered Markdown");
        editItem.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> show(false)));
        previewItem.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> show(true)));
        setMarkdownViewer(null);
    }

    /**
     * The viewer the tool bar switches; null disables the tool bar.
     */
    public void setMarkdownViewer(MarkdownViewer viewer) {
        this.viewer = viewer;
        boolean preview = viewer != null && viewer.isPreview();
        editItem.setSelection(!preview);
        previewItem.setSelection(preview);
        editItem.setEnabled(viewer != null && viewer.getViewerLayout() == MarkdownViewer.Layout.SOURCE_PREVIEW);
        previewItem.setEnabled(viewer != null);
    }

    private void show(boolean preview) {
        ToolItem item = preview ? previewItem : editItem;
        if (viewer != null && !viewer.isDisposed() && item.getSelection()) {
            viewer.setPreview(preview);
        }
    }
}
