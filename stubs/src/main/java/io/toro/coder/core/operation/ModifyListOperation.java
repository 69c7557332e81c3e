// Replaces the IDE's framework class io.toro.coder.core.operation.ModifyListOperation (the IDE is not available).
package io.toro.coder.core.operation;

import java.util.List;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Adds an element to a list or removes it; undo reverts that. A removal records the element's index when it runs,
 * and undo puts it back there. The element is found by identity.
 */
public class ModifyListOperation<T> extends Operation {

    private final List<T> list;
    private final T element;
    private final boolean add;
    private final int index;
    private int position;

    /** Inserts the element at {@code index} (which may be the list's size). */
    public ModifyListOperation(String label, List<T> list, T element, int index) {
        this(label, list, element, true, index);
    }

    /** Appends the element if {@code add}, otherwise removes it. */
    public ModifyListOperation(String label, List<T> list, T element, boolean add) {
        this(label, list, element, add, -1);
    }

    private ModifyListOperation(String label, List<T> list, T element, boolean add, int index) {
        super(label);
        this.list = list;
        this.element = element;
        this.add = add;
        this.index = index;
    }

    @Override
    public IStatus execute(IProgressMonitor monitor, IAdaptable info) {
        return add ? insert(index < 0 ? list.size() : index) : remove();
    }

    @Override
    public IStatus undo(IProgressMonitor monitor, IAdaptable info) {
        return add ? remove() : insert(position);
    }

    private IStatus insert(int at) {
        if (at > list.size()) {
            return Status.error("Cannot insert at " + at + " into a list of " + list.size() + " elements");
        }
        list.add(at, element);
        position = at;
        return Status.OK_STATUS;
    }

    private IStatus remove() {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) == element) {
                list.remove(i);
                position = i;
                return Status.OK_STATUS;
            }
        }
        return Status.error("'" + element + "' is not in the list");
    }
}
