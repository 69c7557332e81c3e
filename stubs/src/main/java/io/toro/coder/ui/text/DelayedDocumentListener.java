// Replaces the IDE's framework class io.toro.coder.ui.text.DelayedDocumentListener (the IDE is not available).
package io.toro.coder.ui.text;

import java.util.function.Consumer;

import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.swt.widgets.Display;

/**
 * Batches document changes: the handler runs once on the UI thread, with the last event, when no
 * change came for the given delay.
 */
public class DelayedDocumentListener implements IDocumentListener {

    private final int delay;
    private final Consumer<DocumentEvent> handler;
    private final Runnable notifier = this::notifyHandler;
    private DocumentEvent lastEvent;

    public DelayedDocumentListener(int delay, Consumer<DocumentEvent> handler) {
        this.delay = delay;
        this.handler = handler;
    }

    @Override
    public void documentAboutToBeChanged(DocumentEvent event) {
        // only completed changes are reported
    }

    /**
     * Restarts the delay. Must be called on the UI thread, as document changes of viewers are.
     */
    @Override
    public void documentChanged(DocumentEvent event) {
        lastEvent = event;
        Display display = Display.getCurrent();
        if (display == null) {
            notifyHandler();
            return;
        }
        display.timerExec(-1, notifier);
        display.timerExec(delay, notifier);
    }

    private void notifyHandler() {
        DocumentEvent event = lastEvent;
        if (event != null) {
            lastEvent = null;
            handler.accept(event);
        }
    }
}
