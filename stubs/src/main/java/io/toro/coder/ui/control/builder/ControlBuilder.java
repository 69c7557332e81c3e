// Part of the replacement for the IDE's framework package io.toro.coder.ui.control.builder (the IDE is not available).
package io.toro.coder.ui.control.builder;

import org.eclipse.swt.widgets.Control;

/**
 * Base of the control builders: the control exists as soon as the builder does, every setter
 * applies at once, and {@link #build()} only returns the control.
 */
abstract class ControlBuilder<C extends Control, B extends ControlBuilder<C, B>> {

    protected final C control;

    protected ControlBuilder(C control) {
        this.control = control;
    }

    @SuppressWarnings("unchecked")
    protected B self() {
        return (B) this;
    }

    public B layoutData(Object layoutData) {
        control.setLayoutData(layoutData);
        return self();
    }

    public C build() {
        return control;
    }
}
