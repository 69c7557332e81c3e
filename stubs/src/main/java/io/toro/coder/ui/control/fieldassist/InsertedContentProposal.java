// Replaces the IDE's framework class io.toro.coder.ui.control.fieldassist.InsertedContentProposal (the IDE is not available).
package io.toro.coder.ui.control.fieldassist;

import org.eclipse.jface.fieldassist.IContentProposal;

/**
 * A proposal spliced into the existing contents: its content goes in at the insert position and
 * replaces the original contents up to the replace position. The cursor position is relative to
 * the inserted content.
 */
public interface InsertedContentProposal extends IContentProposal {

    int getInsertPosition();

    int getReplacePosition();
}
