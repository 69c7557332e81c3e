// Replaces the IDE's framework class io.toro.coder.ui.control.builder.ButtonBuilder (the IDE is not available).
package io.toro.coder.ui.control.builder;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * Creates a {@link Button} at once; the setters apply immediately.
 */
public class ButtonBuilder extends ControlBuilder<Button, ButtonBuilder> {

    private ButtonBuilder(Button button) {
        super(button);
    }

    /**
     * A push button with the given text.
     */
    public static ButtonBuilder newButton(Composite parent, String text) {
        Button button = new Button(parent, SWT.PUSH);
        button.setText(text == null ? "" : text);
        return new ButtonBuilder(button);
    }

    public static ButtonBuilder newButton(Composite parent, int style) {
        return new ButtonBuilder(new Button(parent, style));
    }

    public ButtonBuilder selectionListener(SelectionListener listener) {
        control.addSelectionListener(listener);
        return this;
    }
}
