// Replaces the IDE's framework class io.toro.coder.core.operation.SetPropertyOperation (the IDE is not available).
package io.toro.coder.core.operation;

import io.toro.coder.core.databind.model.PropertyObservable;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Sets a property of a {@link PropertyObservable}; undo sets the old value back.
 */
public class SetPropertyOperation extends Operation {

    private final PropertyObservable target;
    private final String property;
    private final Object oldValue;
    private final Object newValue;

    /** The old value is read from the target now. */
    public SetPropertyOperation(PropertyObservable target, String property, Object newValue) {
        this(target, property, target.getPropertyValue(property), newValue);
    }

    public SetPropertyOperation(PropertyObservable target, String property, Object oldValue, Object newValue) {
        super("Set " + property);
        this.target = target;
        this.property = property;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    @Override
    public IStatus execute(IProgressMonitor monitor, IAdaptable info) {
        target.setPropertyValue(property, newValue);
        return Status.OK_STATUS;
    }

    @Override
    public IStatus undo(IProgressMonitor monitor, IAdaptable info) {
        target.setPropertyValue(property, oldValue);
        return Status.OK_STATUS;
    }
}
