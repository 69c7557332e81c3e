// Replaces the IDE's framework class io.toro.coder.ui.control.builder.LabelBuilder (the IDE is not available).
package io.toro.coder.ui.control.builder;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Creates a {@link Label} at once; the setters apply immediately.
 */
public class LabelBuilder extends ControlBuilder<Label, LabelBuilder> {

    private LabelBuilder(Label label) {
        super(label);
    }

    public static LabelBuilder newLabel(Composite parent) {
        return new LabelBuilder(new Label(parent, SWT.NONE));
    }

    public static LabelBuilder newLabel(Composite parent, String text) {
        return newLabel(parent, SWT.NONE, text);
    }

    /**
     * A null text gives an empty label.
     */
    public static LabelBuilder newLabel(Composite parent, int style, String text) {
        Label label = new Label(parent, style);
        label.setText(text == null ? "" : text);
        return new LabelBuilder(label);
    }

    public LabelBuilder font(Font font) {
        control.setFont(font);
        return this;
    }

    public LabelBuilder image(Image image) {
        control.setImage(image);
        return this;
    }
}
