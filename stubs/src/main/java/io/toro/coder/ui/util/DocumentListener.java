// Replaces the IDE's framework class io.toro.coder.ui.util.DocumentListener (the IDE is not available).
package io.toro.coder.ui.util;

import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocumentListener;

/**
 * An {@link IDocumentListener} written as a lambda: only the after-change callback.
 */
@FunctionalInterface
public interface DocumentListener extends IDocumentListener {

    @Override
    default void documentAboutToBeChanged(DocumentEvent event) {
        // only the change itself is of interest
    }

    @Override
    void documentChanged(DocumentEvent event);
}
