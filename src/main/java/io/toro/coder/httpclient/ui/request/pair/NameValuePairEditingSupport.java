/*
 * Supplies the cell editor, the editability check and the value read and write for one property
 * column (name, value or description) of a table of NameValuePair rows. The constructor builds
 * three editors up front and getCellEditor picks one per row: a text-area dialog editor with
 * content assist on its text control, a second text-area dialog editor built with the flag false,
 * and a file-picking editor. Values are read through getPropertyValue, and each write goes to the
 * UndoManager as a SetPropertyOperation so it can be undone. Proposal providers added later join
 * the one composite provider that the content assist queries.
 */
package io.toro.coder.httpclient.ui.request.pair;

import io.toro.coder.core.operation.SetPropertyOperation;
import io.toro.coder.core.operation.UndoManager;
import io.toro.coder.httpclient.request.pair.NameValuePair;
import io.toro.coder.ui.control.celleditor.FileCellEditor;
import io.toro.coder.ui.control.celleditor.TextAreaDialogCellEditor;
import io.toro.coder.ui.control.fieldassist.CompositeContentProposalProvider;
import io.toro.coder.ui.control.fieldassist.InsertingContentProposalListener;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.jface.fieldassist.ContentProposalAdapter;
import org.eclipse.jface.fieldassist.IContentProposalProvider;
import org.eclipse.jface.fieldassist.TextContentAdapter;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;

/**
 * Cell editing support for a {@link NameValuePair}.
 */
public class NameValuePairEditingSupport extends EditingSupport {

    /**
     * The only editor with content assist attached. It is returned for every editable row that is
     * not a FILE value or a HEADER_AUTH pair.
     */
    private final TextAreaDialogCellEditor editor;
    /**
     * Returned for every row when readOnly is set, and for HEADER_AUTH rows otherwise.
     */
    private final TextAreaDialogCellEditor readOnlyEditor;
    /**
     * Used only by the value column on rows whose value type is FILE.
     */
    private final FileCellEditor fileCellEditor;

    private final UndoManager undoManager;
    private final String property;

    /**
     * Set only in the constructor. It changes which editor is chosen, but canEdit does not consult
     * it.
     */
    private boolean readOnly;

    private CompositeContentProposalProvider proposalProvider;
    private ContentProposalAdapter proposalAdapter;

    public NameValuePairEditingSupport(TableViewer tableViewer,
                                       UndoManager undoManager,
                                       String property,
                                       boolean readOnly) {
        super(tableViewer);
        this.undoManager = Objects.requireNonNull(undoManager, "null undoManager");
        this.property = Objects.requireNonNull(property, "null property");
        this.readOnly = readOnly;

        // For example "value" becomes "Value", giving the dialog title "Edit Value", or just
        // "Value" when readOnly.
        String propertyName = StringUtils.capitalize(property);
        this.editor = new TextAreaDialogCellEditor(Objects.requireNonNull(tableViewer, "null tableViewer")
                .getTable(), readOnly ? propertyName : "Edit " + propertyName, true);
        // Same title as the editor above; only the last constructor flag differs.
        this.readOnlyEditor = new TextAreaDialogCellEditor(tableViewer.getTable(), readOnly ? propertyName : "Edit " +
                propertyName, false);
        this.fileCellEditor = new FileCellEditor(tableViewer.getTable());
        // SWT.OPEN makes the dialog pick an existing file rather than a save target.
        fileCellEditor.setFileDialogStyle(SWT.OPEN);

        // setup content proposal adapter
        proposalProvider = new CompositeContentProposalProvider();
        // Content assist is bound only to the main editor's text and opens on Ctrl+Space. The null
        // argument means no auto-activation characters until setAutoActivationCharacters is
        // called.
        proposalAdapter = new ContentProposalAdapter(editor.getText(), new TextContentAdapter(), proposalProvider,
                KeyStroke.getInstance(SWT.CTRL, ' '), null);
        // PROPOSAL_IGNORE leaves the text untouched by the adapter itself, so accepted proposals
        // are handled by the listener registered next.
        proposalAdapter.setProposalAcceptanceStyle(ContentProposalAdapter.PROPOSAL_IGNORE);
        proposalAdapter.addContentProposalListener(new InsertingContentProposalListener(
                proposalAdapter.getControlContentAdapter(), editor.getText()));
    }

    /**
     * Adds to the composite provider that the adapter was built with, so no new adapter is needed.
     */
    public void addProposalProvider(IContentProposalProvider provider) {
        proposalProvider.addProvider(provider);
    }

    public void removeProposalProvider(IContentProposalProvider provider) {
        proposalProvider.removeProvider(provider);
    }

    public void setAutoActivationCharacters(char[] autoActivationCharacters) {
        proposalAdapter.setAutoActivationCharacters(autoActivationCharacters);
    }

    @Override
    protected CellEditor getCellEditor(Object element) {
        // Checked first, so a read-only support never hands out the file editor, even for FILE
        // values.
        if (readOnly) {
            return readOnlyEditor;
        } else if (element instanceof NameValuePair) {
            NameValuePair pair = (NameValuePair) element;
            if ("value".equals(property) && pair.getValueType() == NameValuePair.ValueType.FILE) {
                // A blank value leaves the file editor holding whatever file name it was last
                // given, because the editor instance is shared across rows.
                if (StringUtils.isNotBlank(pair.getValue())) {
                    fileCellEditor.setFileName(pair.getValue());
                }
                return fileCellEditor;
            } else if (pair.getPairType() == NameValuePair.PairType.HEADER_AUTH) {
                return readOnlyEditor;
            }
        }
        return editor;
    }

    @Override
    protected boolean canEdit(Object element) {
        if (element instanceof NameValuePair) {
            NameValuePair pair = (NameValuePair) element;
            // Only the name column is locked, and only for PATH and HEADER_AUTH rows; their value
            // and description stay editable.
            if (pair.getPairType() == NameValuePair.PairType.PATH && "name".equals(property) ||
                    pair.getPairType() == NameValuePair.PairType.HEADER_AUTH && "name".equals(property)) {
                return false;
            }
            return true;
        }
        // Elements that are not NameValuePairs are reported editable.
        return true;
    }

    @Override
    protected Object getValue(Object element) {
        // A null property value becomes "", so the editor never receives null. The cast assumes
        // the property holds a String.
        return StringUtils.defaultString((String) ((NameValuePair) element).getPropertyValue(property), "");
    }

    @Override
    protected void setValue(Object element, Object value) {
        // The element must be a NameValuePair. The value is passed on exactly as the cell editor
        // returned it.
        undoManager.execute(new SetPropertyOperation((NameValuePair) element, property, value));
    }
}
