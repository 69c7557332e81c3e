// Replaces the IDE's framework class io.toro.coder.core.operation.Operation (the IDE is not available).
package io.toro.coder.core.operation;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * An undoable operation whose redo executes it again.
 */
public abstract class Operation extends AbstractOperation {

    protected Operation(String label) {
        super(label);
    }

    /** One operation running the given ones in order and undoing them in reverse; it may be empty. */
    public static BatchOperation create(String label, IUndoableOperation... operations) {
        BatchOperation.BatchOperationBuilder builder = new BatchOperation.BatchOperationBuilder(label);
        for (IUndoableOperation operation : operations) {
            builder.addOperation(operation);
        }
        return builder.build();
    }

    @Override
    public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
        return execute(monitor, info);
    }
}
