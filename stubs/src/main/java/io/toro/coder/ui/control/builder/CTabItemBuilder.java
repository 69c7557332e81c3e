// Replaces the IDE's framework class io.toro.coder.ui.control.builder.CTabItemBuilder (the IDE is not available).
package io.toro.coder.ui.control.builder;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Control;

/**
 * Creates a {@link CTabItem} at once; the setters apply immediately.
 */
public class CTabItemBuilder {

    private final CTabItem item;

    private CTabItemBuilder(CTabItem item) {
        this.item = item;
    }

    public static CTabItemBuilder newCTabItem(CTabFolder folder) {
        return new CTabItemBuilder(new CTabItem(folder, SWT.NONE));
    }

    public CTabItemBuilder text(String text) {
        item.setText(text == null ? "" : text);
        return this;
    }

    public CTabItemBuilder image(Image image) {
        item.setImage(image);
        return this;
    }

    /**
     * The control must be a child of the tab folder.
     */
    public CTabItemBuilder control(Control control) {
        item.setControl(control);
        return this;
    }
}
