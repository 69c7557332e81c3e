/*
 * A toolbar holding a read-only combo for choosing how a request body is viewed, filled from the
 * given set of body types and labelled with a fixed display name per type. The first type in the
 * set's iteration order starts selected. `currentBodyTypeView` tracks the last choice, so
 * listeners are told only when the selection changes to a different type.
 */
package io.toro.coder.httpclient.ui.request.body;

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

public class HttpBodyViewerToolBar {

    protected Composite control;
    protected ComboViewer bodyTypeViewer;
    /**
     * LinkedHashSet keeps listeners in the order they were added and ignores a listener that is
     * added twice.
     */
    protected Set<Consumer<BodyTypeView>> bodyTypeViewListeners = new LinkedHashSet<>();
    protected BodyTypeView currentBodyTypeView;

    public HttpBodyViewerToolBar(Composite parent, Set<BodyTypeView> bodyTypes) {
        // Set before the combo's listener exists, so the first selection below is never reported.
        // With an empty set this stays null and nothing is selected.
        currentBodyTypeView = bodyTypes.isEmpty() ? null : bodyTypes.iterator().next();
        // `parent` is reassigned, so the layout below goes on the toolbar's own composite and not
        // on the caller's.
        parent = this.control = new Composite(parent, SWT.NONE);
        GridLayoutFactory.fillDefaults().spacing(0, 0).applyTo(parent);

        this.bodyTypeViewer = new ComboViewer(control, SWT.READ_ONLY);
        GridDataFactory.swtDefaults().applyTo(bodyTypeViewer.getControl());
        bodyTypeViewer.setContentProvider(ArrayContentProvider.getInstance());
        bodyTypeViewer.setLabelProvider(new LabelProvider() {
            @Override
            public String getText(Object element) {
                switch ((BodyTypeView) element) {
                case RAW_TEXT:
                    return "Raw Text";
                case JSON:
                    return "JSON";
                case XML:
                    return "XML";
                case YAML:
                    return "YAML";
                case HTML:
                    return "HTML";
                case FORM_DATA:
                    return "form-data";
                case FORM_URLENCODED:
                    return "x-www-form-urlencoded";
                case BINARY:
                    return "Binary";
                default:
                    // Any type without a case here falls back to the element's `toString()`.
                    return super.getText(element);
                }
            }
        });
        bodyTypeViewer.setInput(bodyTypes);
        if (!bodyTypes.isEmpty()) {
            bodyTypeViewer.setSelection(new StructuredSelection(bodyTypes.iterator().next()), true);
        }
        // If the selection is cleared, `getFirstElement()` is null. Listeners then get null,
        // provided a type was selected before.
        bodyTypeViewer.addSelectionChangedListener(e -> {
            BodyTypeView bodyTypeView = (BodyTypeView) e.getStructuredSelection().getFirstElement();
            // Selecting the already current type, either by the user or through `setBodyTypeView`,
            // fires no listeners.
            if (currentBodyTypeView != bodyTypeView) {
                this.currentBodyTypeView = bodyTypeView;
                bodyTypeViewListeners.forEach(l -> l.accept(bodyTypeView));
            }
        });
    }

    public Control getControl() {
        return control;
    }

    public void setBodyTypeView(BodyTypeView bodyTypeView) {
        // JFace's `setSelection` raises the selection-changed event, so this notifies listeners
        // exactly as a user choice would.
        bodyTypeViewer.setSelection(new StructuredSelection(bodyTypeView));
    }

    public void addBodyTypeViewListener(Consumer<BodyTypeView> listener) {
        bodyTypeViewListeners.add(listener);
    }

    public void removeBodyTypeViewListener(Consumer<BodyTypeView> listener) {
        bodyTypeViewListeners.remove(listener);
    }

}
