// Replaces the IDE's framework class io.toro.coder.core.operation.UndoManager (the IDE is not available).
package io.toro.coder.core.operation;

import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.runtime.IStatus;

/**
 * Executes operations synchronously and keeps them for undo and redo. Failures of an operation are thrown
 * unchecked.
 */
public interface UndoManager {

    IStatus execute(IUndoableOperation operation);

    IStatus undo();

    IStatus redo();

    /** Drops the undo and the redo history. */
    void flushUndoContext();
}
