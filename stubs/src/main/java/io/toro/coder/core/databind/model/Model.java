// Replaces the IDE's framework class io.toro.coder.core.databind.model.Model (the IDE is not available).
package io.toro.coder.core.databind.model;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeListenerProxy;
import java.beans.PropertyChangeSupport;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.IdentityHashMap;
import java.util.Map;

import org.eclipse.core.databinding.observable.list.IListChangeListener;
import org.eclipse.core.databinding.observable.list.IObservableList;
import org.eclipse.core.databinding.observable.list.ListDiffEntry;

/**
 * An observable bean. A subclass fires each property change with {@link #firePropertyChange}: listeners of that
 * property name get a plain {@link PropertyChangeEvent}, and listeners of {@link #CHANGED} get a
 * {@link ModelPropertyChangeEvent}. Changes of observed child models and of observed lists (and of the models in
 * them) are re-fired on {@link #CHANGED} with their origin kept. Events are dispatched synchronously.
 */
public class Model implements PropertyObservable, Cloneable {

    /** The property every change of this model and of what it observes is fired on. */
    public static final String CHANGED = "changed";

    private transient PropertyChangeSupport support;
    // Observed child models (list elements included), with how many times each is observed.
    private transient Map<Model, Integer> children;
    private transient Map<IObservableList<?>, IListChangeListener<Object>> lists;
    private transient PropertyChangeListener bubble;

    public Model() {
        init();
    }

    private void init() {
        support = new PropertyChangeSupport(this);
        children = new IdentityHashMap<>();
        lists = new IdentityHashMap<>();
        bubble = evt -> fireChanged((ModelPropertyChangeEvent) evt);
    }

    public void addModelPropertyChangeListener(String propertyName, ModelPropertyChangeListener listener) {
        support.addPropertyChangeListener(propertyName, listener);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        support.addPropertyChangeListener(listener);
    }

    @Override
    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        support.addPropertyChangeListener(propertyName, listener);
    }

    /** Removes the listener from all properties, {@link #CHANGED} included. */
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        support.removePropertyChangeListener(listener);
        for (PropertyChangeListener registered : support.getPropertyChangeListeners()) {
            if (registered instanceof PropertyChangeListenerProxy
                    && ((PropertyChangeListenerProxy) registered).getListener() == listener) {
                support.removePropertyChangeListener(((PropertyChangeListenerProxy) registered).getPropertyName(),
                        listener);
            }
        }
    }

    @Override
    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        support.removePropertyChangeListener(propertyName, listener);
    }

    /** Reads the bean property through its getter. */
    @Override
    public Object getPropertyValue(String propertyName) {
        return invoke(property(propertyName).getReadMethod(), propertyName);
    }

    /** Writes the bean property through its setter, which fires the change. */
    @Override
    public void setPropertyValue(String propertyName, Object value) {
        invoke(property(propertyName).getWriteMethod(), propertyName, value);
    }

    /**
     * A shallow copy with no listeners and nothing observed. A subclass that overrides it replaces its child models
     * and lists with copies and observes those.
     */
    @Override
    public Model clone() {
        try {
            Model copy = (Model) super.clone();
            copy.init();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Fires a plain event on the property and a {@link ModelPropertyChangeEvent} on {@link #CHANGED}, unless
     * the values are equal and non-null. */
    protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
        if (oldValue != null && oldValue.equals(newValue)) {
            return;
        }
        support.firePropertyChange(new PropertyChangeEvent(this, propertyName, oldValue, newValue));
        fireChanged(new ModelPropertyChangeEvent(this, CHANGED, oldValue, newValue, propertyName));
    }

    /** Re-fires the child's changes on {@link #CHANGED} until it is unobserved as often as it was observed. */
    protected <M extends Model> M observe(M child) {
        if (child != null && children.merge(child, 1, Integer::sum) == 1) {
            child.addPropertyChangeListener(CHANGED, bubble);
        }
        return child;
    }

    protected void unobserve(Model child) {
        Integer count = child == null ? null : children.get(child);
        if (count == null) {
            return;
        }
        if (count > 1) {
            children.put(child, count - 1);
        } else {
            children.remove(child);
            child.removePropertyChangeListener(CHANGED, bubble);
        }
    }

    /** Observes the list without a property name: its changes fire {@link #CHANGED} only. */
    protected <L extends IObservableList<?>> L observe(L list) {
        return observe(null, list);
    }

    /**
     * A change of the list's contents fires a plain event on the property (new value: the list) and
     * {@link #CHANGED} with this model as the source; the models in the list are observed while they are in it.
     */
    protected <L extends IObservableList<?>> L observe(String propertyName, L list) {
        if (list == null || lists.containsKey(list)) {
            return list;
        }
        IListChangeListener<Object> listener = event -> {
            for (ListDiffEntry<?> entry : event.diff.getDifferences()) {
                if (entry.getElement() instanceof Model) {
                    if (entry.isAddition()) {
                        observe((Model) entry.getElement());
                    } else {
                        unobserve((Model) entry.getElement());
                    }
                }
            }
            if (propertyName != null) {
                support.firePropertyChange(new PropertyChangeEvent(this, propertyName, null, list));
            }
            fireChanged(new ModelPropertyChangeEvent(this, CHANGED, null, list, propertyName));
        };
        lists.put(list, listener);
        list.addListChangeListener(listener);
        list.forEach(element -> observe(element instanceof Model ? (Model) element : null));
        return list;
    }

    protected void unobserve(IObservableList<?> list) {
        IListChangeListener<Object> listener = list == null ? null : lists.remove(list);
        if (listener != null) {
            list.removeListChangeListener(listener);
            list.forEach(element -> unobserve(element instanceof Model ? (Model) element : null));
        }
    }

    private void fireChanged(ModelPropertyChangeEvent event) {
        for (PropertyChangeListener listener : support.getPropertyChangeListeners(CHANGED)) {
            listener.propertyChange(event);
        }
    }

    private PropertyDescriptor property(String propertyName) {
        try {
            for (PropertyDescriptor descriptor : Introspector.getBeanInfo(getClass()).getPropertyDescriptors()) {
                if (descriptor.getName().equals(propertyName)) {
                    return descriptor;
                }
            }
        } catch (IntrospectionException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalArgumentException("No property '" + propertyName + "' in " + getClass().getName());
    }

    private Object invoke(Method method, String propertyName, Object... args) {
        if (method == null) {
            throw new IllegalArgumentException("Property '" + propertyName + "' of " + getClass().getName()
                    + (args.length == 0 ? " cannot be read" : " cannot be written"));
        }
        try {
            return method.invoke(this, args);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
