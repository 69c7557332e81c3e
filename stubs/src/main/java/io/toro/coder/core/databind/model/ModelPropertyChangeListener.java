// Replaces the IDE's framework class io.toro.coder.core.databind.model.ModelPropertyChangeListener (the IDE is not available).
package io.toro.coder.core.databind.model;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * A {@link PropertyChangeListener} that receives {@link ModelPropertyChangeEvent}s; a plain event is passed on with
 * its own property name as the source property name.
 */
@FunctionalInterface
public interface ModelPropertyChangeListener extends PropertyChangeListener {

    void modelPropertyChange(ModelPropertyChangeEvent event);

    @Override
    default void propertyChange(PropertyChangeEvent evt) {
        modelPropertyChange(evt instanceof ModelPropertyChangeEvent ? (ModelPropertyChangeEvent) evt
                : new ModelPropertyChangeEvent(evt.getSource(), evt.getPropertyName(), evt.getOldValue(),
                        evt.getNewValue(), evt.getPropertyName()));
    }
}
