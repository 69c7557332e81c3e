// Replaces the IDE's framework class io.toro.coder.core.operation.DefaultUndoManager (the IDE is not available).
package io.toro.coder.core.operation;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.DefaultOperationHistory;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.commands.operations.ObjectUndoContext;
import org.eclipse.core.runtime.IStatus;

/**
 * An {@link UndoManager} with its own operation history and undo context.
 */
public class DefaultUndoManager implements UndoManager {

    private static final int LIMIT = 100;

    private final IOperationHistory history = new DefaultOperationHistory();
    private final IUndoContext context = new ObjectUndoContext(this);

    public DefaultUndoManager() {
        history.setLimit(context, LIMIT);
    }

    @Override
    public IStatus execute(IUndoableOperation operation) {
        operation.addContext(context);
        try {
            return history.execute(operation, null, null);
        } catch (ExecutionException e) {
            throw new IllegalStateException(operation.getLabel() + " failed: " + e.getMessage(), e);
        }
    }

    @Override
    public IStatus undo() {
        try {
            return history.undo(context, null, null);
        } catch (ExecutionException e) {
            throw new IllegalStateException("Undo failed: " + e.getMessage(), e);
        }
    }

    @Override
    public IStatus redo() {
        try {
            return history.redo(context, null, null);
        } catch (ExecutionException e) {
            throw new IllegalStateException("Redo failed: " + e.getMessage(), e);
        }
    }

    @Override
    public void flushUndoContext() {
        history.dispose(context, true, true, false);
    }
}
