// Replaces the IDE's framework class io.toro.coder.core.databind.model.PropertyObservable (the IDE is not available).
package io.toro.coder.core.databind.model;

import java.beans.PropertyChangeListener;

/**
 * An object whose properties can be read, written and observed by name.
 */
public interface PropertyObservable {

    Object getPropertyValue(String propertyName);

    void setPropertyValue(String propertyName, Object value);

    void addPropertyChangeListener(String propertyName, PropertyChangeListener listener);

    void removePropertyChangeListener(String propertyName, PropertyChangeListener listener);
}
