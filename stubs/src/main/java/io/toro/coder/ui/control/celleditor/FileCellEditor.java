// Replaces the IDE's framework class io.toro.coder.ui.control.celleditor.FileCellEditor (the IDE is not available).
package io.toro.coder.ui.control.celleditor;

import java.io.File;

import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;

/**
 * A cell editor whose button opens a file dialog; its value is the chosen path.
 */
public class FileCellEditor extends DialogCellEditor {

    private int fileDialogStyle = SWT.OPEN;
    private String fileName;

    public FileCellEditor(Composite parent) {
        super(parent);
    }

    /**
     * SWT.OPEN or SWT.SAVE.
     */
    public void setFileDialogStyle(int style) {
        this.fileDialogStyle = style;
    }

    /**
     * The file the dialog starts on; the editor keeps the last chosen one otherwise.
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * The chosen absolute path, or null when the dialog is cancelled.
     */
    @Override
    protected Object openDialogBox(Control cellEditorWindow) {
        FileDialog dialog = new FileDialog(cellEditorWindow.getShell(), fileDialogStyle);
        if (fileName != null && !fileName.isBlank()) {
            File file = new File(fileName);
            dialog.setFileName(file.getName());
            if (file.getParent() != null) {
                dialog.setFilterPath(file.getParent());
            }
        }
        String path = dialog.open();
        if (path != null) {
            fileName = path;
        }
        return path;
    }
}
