// Replaces the IDE's framework class io.toro.coder.ui.control.ImageViewer (the IDE is not available).
package io.toro.coder.ui.control;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Shows an image at its own size in a scrollable area. The input is an {@link Image} or null; the
 * viewer does not dispose it.
 */
public class ImageViewer {

    private final ScrolledComposite scrolled;
    private final Canvas canvas;
    private Image image;

    /**
     * The control is created directly in parent, with the given scroll bar style.
     */
    public ImageViewer(Composite parent, int style) {
        scrolled = new ScrolledComposite(parent, style);
        canvas = new Canvas(scrolled, SWT.NONE);
        canvas.addPaintListener(e -> {
            if (image != null && !image.isDisposed()) {
                e.gc.drawImage(image, 0, 0);
            }
        });
        scrolled.setContent(canvas);
    }

    public Control getControl() {
        return scrolled;
    }

    public Object getInput() {
        return image;
    }

    /**
     * Throws IllegalArgumentException for an input that is neither an Image nor null.
     */
    public void setInput(Object input) {
        if (input != null && !(input instanceof Image)) {
            throw new IllegalArgumentException("Not an image: " + input);
        }
        image = (Image) input;
        Rectangle bounds = image == null ? new Rectangle(0, 0, 0, 0) : image.getBounds();
        canvas.setSize(bounds.width, bounds.height);
        canvas.redraw();
    }
}
