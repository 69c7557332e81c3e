// Replaces the IDE's framework class io.toro.coder.ui.control.layout.StackLayout (the IDE is not available).
package io.toro.coder.ui.control.layout;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * A stack layout whose pages are registered under keys: only the page of the key last passed to
 * {@link #setTopControl(Object)} is visible. The caller sets it as the composite's layout.
 */
public class StackLayout<K> extends org.eclipse.swt.custom.StackLayout {

    private final Composite composite;
    private final Map<K, Control> pages = new HashMap<>();

    public StackLayout(Composite composite) {
        this.composite = composite;
    }

    /**
     * The page must be a direct child of the composite.
     */
    public void put(K key, Control page) {
        pages.put(key, page);
    }

    /**
     * Shows the page of that key; an unknown key hides every page.
     */
    public void setTopControl(K key) {
        topControl = pages.get(key);
        if (!composite.isDisposed()) {
            composite.layout();
        }
    }
}
