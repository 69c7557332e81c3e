// Replaces the IDE's framework class io.toro.coder.ui.databind.ModelContentProvider (the IDE is not available).
package io.toro.coder.ui.databind;

import java.util.List;
import java.util.Set;

import io.toro.coder.core.databind.model.Model;
import io.toro.coder.core.databind.model.ModelPropertyChangeEvent;
import io.toro.coder.core.databind.model.ModelPropertyChangeListener;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Control;

/**
 * A tree content provider over a {@link Model} input: the children come from
 * {@link #listChildren(Object)}, and the viewer is refreshed whenever the input fires one of the
 * given property names. The refresh is done at once when the event comes on the UI thread, so
 * callers can select a new element right after adding it to the model.
 */
public abstract class ModelContentProvider implements ITreeContentProvider {

    /** The viewer input. */
    protected Object model;

    private final Set<String> propertyNames;
    private final ModelPropertyChangeListener listener = this::modelChanged;
    private Viewer viewer;

    protected ModelContentProvider(Set<String> propertyNames) {
        this.propertyNames = Set.copyOf(propertyNames);
    }

    protected abstract List<?> listChildren(Object parent);

    @Override
    public Object[] getElements(Object inputElement) {
        return listChildren(inputElement).toArray();
    }

    @Override
    public Object[] getChildren(Object parentElement) {
        return listChildren(parentElement).toArray();
    }

    @Override
    public boolean hasChildren(Object element) {
        return !listChildren(element).isEmpty();
    }

    @Override
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        detach();
        this.viewer = viewer;
        this.model = newInput;
        if (newInput instanceof Model) {
            propertyNames.forEach(name -> ((Model) newInput).addModelPropertyChangeListener(name, listener));
        }
    }

    @Override
    public void dispose() {
        detach();
        model = null;
    }

    private void detach() {
        if (model instanceof Model) {
            ((Model) model).removePropertyChangeListener(listener);
        }
    }

    private void modelChanged(ModelPropertyChangeEvent event) {
        Viewer target = viewer;
        Control control = target == null ? null : target.getControl();
        if (control == null || control.isDisposed()) {
            return;
        }
        if (control.getDisplay().getThread() == Thread.currentThread()) {
            target.refresh();
        } else {
            control.getDisplay().asyncExec(() -> {
                if (!control.isDisposed()) {
                    target.refresh();
                }
            });
        }
    }
}
