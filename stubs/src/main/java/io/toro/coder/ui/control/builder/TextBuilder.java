// Replaces the IDE's framework class io.toro.coder.ui.control.builder.TextBuilder (the IDE is not available).
package io.toro.coder.ui.control.builder;

import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * Creates a {@link Text} at once; the setters apply immediately.
 */
public class TextBuilder extends ControlBuilder<Text, TextBuilder> {

    /** Typing pause, in milliseconds, after which a delayed modify listener runs. */
    private static final int MODIFY_DELAY = 300;

    private TextBuilder(Text text) {
        super(text);
    }

    public static TextBuilder newText(Composite parent, int style) {
        return new TextBuilder(new Text(parent, style));
    }

    /**
     * A single-line text with a border.
     */
    public static TextBuilder newText(Composite parent) {
        return newText(parent, SWT.SINGLE | SWT.BORDER);
    }

    /**
     * A null text clears the field.
     */
    public TextBuilder text(String text) {
        control.setText(text == null ? "" : text);
        return this;
    }

    public TextBuilder message(String message) {
        control.setMessage(message == null ? "" : message);
        return this;
    }

    public TextBuilder modifyListener(ModifyListener listener) {
        control.addModifyListener(listener);
        return this;
    }

    /**
     * The listener runs once typing pauses, with the text; not if the text is disposed by then.
     */
    public TextBuilder modifyDelayedListener(Consumer<Text> listener) {
        Text text = control;
        Runnable notifier = () -> {
            if (!text.isDisposed()) {
                listener.accept(text);
            }
        };
        text.addModifyListener(e -> {
            text.getDisplay().timerExec(-1, notifier);
            text.getDisplay().timerExec(MODIFY_DELAY, notifier);
        });
        return this;
    }

    public TextBuilder echoChar(char echo) {
        control.setEchoChar(echo);
        return this;
    }

    /**
     * Rejects typed or pasted input that holds anything but digits.
     */
    public TextBuilder digitsOnly() {
        control.addVerifyListener(e -> e.doit = e.text.chars().allMatch(Character::isDigit));
        return this;
    }

    public TextBuilder editable(boolean editable) {
        control.setEditable(editable);
        return this;
    }
}
