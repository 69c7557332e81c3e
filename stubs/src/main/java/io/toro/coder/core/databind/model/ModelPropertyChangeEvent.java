// Replaces the IDE's framework class io.toro.coder.core.databind.model.ModelPropertyChangeEvent (the IDE is not available).
package io.toro.coder.core.databind.model;

import java.beans.PropertyChangeEvent;

/**
 * A change fired on {@link Model#CHANGED}. {@link #getSource()} is the model whose property changed (possibly a
 * descendant of the model the listener is registered on) and {@link #getSourcePropertyName()} that property.
 */
public class ModelPropertyChangeEvent extends PropertyChangeEvent {

    private static final long serialVersionUID = 1L;

    private final String sourcePropertyName;

    public ModelPropertyChangeEvent(Object source, String propertyName, Object oldValue, Object newValue,
            String sourcePropertyName) {
        super(source, propertyName, oldValue, newValue);
        this.sourcePropertyName = sourcePropertyName;
    }

    public String getSourcePropertyName() {
        return sourcePropertyName;
    }
}
