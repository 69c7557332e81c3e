// Replaces the IDE's framework class io.toro.coder.ui.databind.ObservableModelListContentProvider (the IDE is not available).
package io.toro.coder.ui.databind;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.databinding.beans.typed.BeanProperties;
import org.eclipse.core.databinding.observable.map.IObservableMap;
import org.eclipse.jface.databinding.viewers.ObservableListContentProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.Viewer;

/**
 * A content provider for an {@code IObservableList} input (or null) that also updates an
 * element's row when the element changes one of the given bean properties.
 */
public class ObservableModelListContentProvider<T> extends ObservableListContentProvider<T> {

    private final List<IObservableMap<T, Object>> propertyMaps = new ArrayList<>();
    private StructuredViewer viewer;

    public ObservableModelListContentProvider(String[] propertyNames) {
        for (String propertyName : propertyNames) {
            IObservableMap<T, Object> map = BeanProperties.<T, Object>value(propertyName).observeDetail(getKnownElements());
            map.addMapChangeListener(event -> {
                if (viewer != null && !viewer.getControl().isDisposed()) {
                    viewer.update(event.diff.getChangedKeys().toArray(), null);
                }
            });
            propertyMaps.add(map);
        }
    }

    @Override
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        this.viewer = (StructuredViewer) viewer;
        super.inputChanged(viewer, oldInput, newInput);
    }

    @Override
    public void dispose() {
        propertyMaps.forEach(IObservableMap::dispose);
        propertyMaps.clear();
        super.dispose();
    }
}
