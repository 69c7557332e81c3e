// Replaces the IDE's framework class io.toro.coder.ui.databind.ModelLabelProvider (the IDE is not available).
package io.toro.coder.ui.databind;

import java.util.Set;

import io.toro.coder.core.databind.model.Model;
import io.toro.coder.core.databind.model.ModelPropertyChangeEvent;
import io.toro.coder.core.databind.model.ModelPropertyChangeListener;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.LabelProviderChangedEvent;
import org.eclipse.swt.widgets.Display;

/**
 * A label provider whose labels are updated when a model under the root model changes one of the
 * given properties: the changed model's label is refreshed.
 */
public class ModelLabelProvider extends LabelProvider {

    private final Set<String> propertyNames;
    private final ModelPropertyChangeListener listener = this::modelChanged;
    private Model rootModel;

    protected ModelLabelProvider(Set<String> propertyNames) {
        this.propertyNames = Set.copyOf(propertyNames);
    }

    /**
     * Listens to the new root instead of the previous one; null only stops listening.
     */
    public void setRootModel(Model root) {
        if (rootModel != null) {
            rootModel.removePropertyChangeListener(listener);
        }
        rootModel = root;
        if (root != null) {
            root.addModelPropertyChangeListener(Model.CHANGED, listener);
        }
    }

    @Override
    public void dispose() {
        setRootModel(null);
        super.dispose();
    }

    private void modelChanged(ModelPropertyChangeEvent event) {
        if (event.getSourcePropertyName() == null || !propertyNames.contains(event.getSourcePropertyName())) {
            return;
        }
        LabelProviderChangedEvent labelEvent = new LabelProviderChangedEvent(this, event.getSource());
        if (Display.getCurrent() != null) {
            fireLabelProviderChanged(labelEvent);
        } else {
            Display.getDefault().asyncExec(() -> fireLabelProviderChanged(labelEvent));
        }
    }
}
