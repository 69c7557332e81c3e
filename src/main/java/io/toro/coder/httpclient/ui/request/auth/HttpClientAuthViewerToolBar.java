/*
 * Read-only combo for choosing an AuthType, shown with readable names, that tells registered
 * listeners when the chosen type changes. Listeners run in the order they were added, each one
 * once, and only when the selection differs from the type last reported.
 */
package io.toro.coder.httpclient.ui.request.auth;

import io.toro.coder.httpclient.request.auth.AbstractAuth.AuthType;
import io.toro.coder.ui.control.builder.LabelBuilder;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Consumer;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class HttpClientAuthViewerToolBar {

    private Composite control;
    private ComboViewer authTypeViewer;
    private Set<Consumer<AuthType>> authTypeListeners;

    /**
     * Last type reported to listeners. It is null at first because the initial selection is made
     * before the selection listener is attached, so nothing is reported for that selection.
     */
    private AuthType oldAuthType;

    public HttpClientAuthViewerToolBar(Composite parent, Set<AuthType> authTypes) {
        this.control = parent = new Composite(parent, SWT.NONE);
        authTypeListeners = new LinkedHashSet<>();
        GridLayoutFactory.fillDefaults().numColumns(2).applyTo(parent);

        LabelBuilder.newLabel(parent, "Type: ")
                .layoutData(GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).create());

        authTypeViewer = new ComboViewer(parent, SWT.READ_ONLY);
        GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).applyTo(authTypeViewer.getControl());
        authTypeViewer.setContentProvider(ArrayContentProvider.getInstance());
        authTypeViewer.setLabelProvider(new LabelProvider() {

            @Override
            public String getText(Object element) {
                switch((AuthType) element) {
                case NO_AUTH:
                    return "No Authentication";
                case BASIC_AUTH:
                    return "Basic Authentication";
                case OAUTH1:
                    return "OAuth 1.0";
                case OAUTH2:
                    return "OAuth 2.0";
                case INTEGRATE_SESSION:
                    return "Integrate Session";
                default:
                    // Falls back to the default label, the element's toString().
                    return super.getText(element);
                }
            }

        });

        authTypeViewer.setInput(authTypes);
        // authTypes must hold at least one type, since iterator().next() on an empty set throws
        // NoSuchElementException.
        authTypeViewer.setSelection(new StructuredSelection(authTypes.iterator().next()));
        authTypeViewer.addSelectionChangedListener(e -> {
            AuthType authType = (AuthType) e.getStructuredSelection().getFirstElement();
            // Since oldAuthType starts null, the first selection event is reported even if it
            // picks the type already shown. After that, reselecting the current type notifies no
            // one.
            if (oldAuthType != authType) {
                oldAuthType = authType;
                authTypeListeners.forEach(l -> l.accept(authType));
            }
        });
    }

    public Control getControl() {
        return control;
    }

    public void setAuthType(AuthType authType) {
        // Setting the selection in code fires the viewer's selection listeners, so listeners are
        // notified here too when the type differs from the last one reported.
        authTypeViewer.setSelection(new StructuredSelection(authType));
    }

    public void addAuthTypeListener(Consumer<AuthType> listener) {
        authTypeListeners.add(listener);
    }

    public void removeAuthTypeListener(Consumer<AuthType> listener) {
        authTypeListeners.remove(listener);
    }

}
