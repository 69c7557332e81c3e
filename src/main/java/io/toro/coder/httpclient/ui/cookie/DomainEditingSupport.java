/*
 * Supplies the cell editor for the Domain column. One dialog-backed text editor is reused, and its
 * validator rejects blank names and names already held by another domain in the list given through
 * setDomains. An accepted value is not written straight to the object: setValue wraps the rename
 * in a SetPropertyOperation and runs it through the UndoManager. Until setDomains is called the
 * list is empty, so the duplicate check finds nothing.
 */
package io.toro.coder.httpclient.ui.cookie;

import io.toro.coder.core.databind.model.PropertyObservable;
import io.toro.coder.core.operation.SetPropertyOperation;
import io.toro.coder.core.operation.UndoManager;
import io.toro.coder.ui.control.celleditor.CellEditorListener;
import io.toro.coder.ui.control.celleditor.TextAreaDialogCellEditor;

import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ICellEditorValidator;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.xtend.lib.annotations.AccessorType;
import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtext.xbase.lib.CollectionLiterals;
import org.eclipse.xtext.xbase.lib.IterableExtensions;

public class DomainEditingSupport extends EditingSupport {

    private final TextAreaDialogCellEditor cellEditor;

    private final UndoManager undoManager;

    @Accessors(AccessorType.PUBLIC_SETTER)
    private List<Domain> domains = CollectionLiterals.emptyList();

    public DomainEditingSupport(TableViewer tableViewer, UndoManager undoManager) {
        super(Objects.requireNonNull(tableViewer, "null tableViewer"));

        Control control = tableViewer.getControl();

        // One editor instance serves every row; getCellEditor only swaps its validator per
        // element. The cast needs the viewer's control to be a Composite, which an SWT Table is.
        cellEditor = new TextAreaDialogCellEditor((Composite) control, "Enter Domain");
        CellEditorListener listener = new CellEditorListener(cellEditor);
        cellEditor.addListener(listener);

        this.undoManager = Objects.requireNonNull(undoManager, "null undoManager");
    }

    protected boolean canEdit(Object element) {
        return element instanceof Domain;
    }

    protected CellEditor getCellEditor(Object element) {
        TextAreaDialogCellEditor result = null;

        if (element instanceof Domain) {
            Object domain = element;

            // The validator captures the edited element so that it can skip itself. For example,
            // keeping "a.com" as "a.com" passes, because that row is passed over by identity.
            // Renaming it to "b.com" while another row is "b.com" fails.
            ICellEditorValidator validator = new ICellEditorValidator() {

                public String isValid(Object value) {
                    if (StringUtils.isBlank((String) value)) {
                        return "Cannot be blank";
                    }

                    // another domain (not the edited one) already uses this name
                    if (IterableExtensions.<Domain>exists(domains, (Domain other) -> {
                        if (other == domain) {
                            return false;
                        } else {
                            // Guava's Objects.equal is null-safe and case-sensitive, so "A.com"
                            // and "a.com" count as different names.
                            return com.google.common.base.Objects.equal(value, other.getName());
                        }
                    })) {
                        return "A domain with that name already exists";
                    }

                    return null;
                }

            };

            cellEditor.setValidator(validator);
            result = cellEditor;
        }

        // A non-Domain element gets null here, matching canEdit returning false for it.
        return result;
    }

    protected Object getValue(Object element) {
        if (element instanceof Domain) {
            return ((Domain) element).getName();
        }

        return "";
    }

    protected void setValue(Object element, Object value) {
        if (element instanceof Domain) {
            String oldName = ((Domain) element).getName();
            // Every edited Domain must also be a PropertyObservable, or this cast throws.
            PropertyObservable observable = (PropertyObservable) element;

            // The old name is stored in the operation so that undo can restore it. The string
            // "name" names the property being set.
            SetPropertyOperation op = new SetPropertyOperation(observable, "name", oldName, (String) value);
            undoManager.execute(op);
        }
    }

    /**
     * The reference is kept, not copied, so domains added or removed later are seen by the
     * validator.
     */
    public void setDomains(List<Domain> domains) {
        this.domains = domains;
    }

}
