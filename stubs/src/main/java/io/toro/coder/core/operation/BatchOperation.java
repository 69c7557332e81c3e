// Replaces the IDE's framework class io.toro.coder.core.operation.BatchOperation (the IDE is not available).
package io.toro.coder.core.operation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Runs its operations as one: execute and redo in order, undo in reverse. If one of them fails, those already run
 * are reverted and the failure is returned.
 */
public class BatchOperation extends Operation {

    /** Collects the operations of a {@link BatchOperation}. */
    public static class BatchOperationBuilder {

        private final String label;
        private final List<IUndoableOperation> operations = new ArrayList<>();

        public BatchOperationBuilder(String label) {
            this.label = label;
        }

        public BatchOperationBuilder addOperation(IUndoableOperation operation) {
            operations.add(operation);
            return this;
        }

        public BatchOperation build() {
            return new BatchOperation(label, operations);
        }
    }

    private interface Step {
        IStatus apply(IUndoableOperation operation) throws ExecutionException;
    }

    private final List<IUndoableOperation> operations;

    protected BatchOperation(String label, List<IUndoableOperation> operations) {
        super(label);
        this.operations = new ArrayList<>(operations);
    }

    @Override
    public boolean canExecute() {
        return operations.stream().allMatch(IUndoableOperation::canExecute);
    }

    @Override
    public boolean canUndo() {
        return operations.stream().allMatch(IUndoableOperation::canUndo);
    }

    @Override
    public boolean canRedo() {
        return operations.stream().allMatch(IUndoableOperation::canRedo);
    }

    @Override
    public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
        return run(operations, op -> op.execute(monitor, info), op -> op.undo(monitor, info));
    }

    @Override
    public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
        List<IUndoableOperation> reversed = new ArrayList<>(operations);
        Collections.reverse(reversed);
        return run(reversed, op -> op.undo(monitor, info), op -> op.redo(monitor, info));
    }

    @Override
    public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
        return run(operations, op -> op.redo(monitor, info), op -> op.undo(monitor, info));
    }

    private static IStatus run(List<IUndoableOperation> ops, Step step, Step revert) throws ExecutionException {
        for (int i = 0; i < ops.size(); i++) {
            IStatus status;
            try {
                status = step.apply(ops.get(i));
            } catch (ExecutionException | RuntimeException e) {
                revert(ops, i, revert);
                throw e;
            }
            if (!status.isOK()) {
                revert(ops, i, revert);
                return status;
            }
        }
        return Status.OK_STATUS;
    }

    private static void revert(List<IUndoableOperation> ops, int done, Step revert) throws ExecutionException {
        for (int i = done - 1; i >= 0; i--) {
            revert.apply(ops.get(i));
        }
    }
}
