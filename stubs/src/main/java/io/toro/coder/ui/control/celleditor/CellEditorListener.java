// Replaces the IDE's framework class io.toro.coder.ui.control.celleditor.CellEditorListener (the IDE is not available).
package io.toro.coder.ui.control.celleditor;

import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;

import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ICellEditorListener;
import org.eclipse.swt.SWT;

/**
 * Shows the editor's error message beside its control while the typed value is invalid, and hides
 * it when the value becomes valid or the edit ends.
 */
public class CellEditorListener implements ICellEditorListener {

    private final CellEditor editor;
    private final ControlDecoration decoration;

    public CellEditorListener(CellEditor editor) {
        this.editor = editor;
        this.decoration = new ControlDecoration(editor.getControl(), SWT.TOP | SWT.LEFT);
        decoration.setImage(CoderUIPlugin.getImage(Images.ERROR_OVERLAY));
        decoration.hide();
    }

    @Override
    public void applyEditorValue() {
        hide();
    }

    @Override
    public void cancelEditor() {
        hide();
    }

    @Override
    public void editorValueChanged(boolean oldValidState, boolean newValidState) {
        String message = editor.getErrorMessage();
        if (newValidState || message == null) {
            hide();
        } else {
            decoration.setDescriptionText(message);
            decoration.show();
            decoration.showHoverText(message);
        }
    }

    private void hide() {
        decoration.hideHover();
        decoration.hide();
    }
}
