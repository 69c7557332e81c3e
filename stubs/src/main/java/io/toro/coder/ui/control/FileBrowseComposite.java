// Replaces the IDE's framework class io.toro.coder.ui.control.FileBrowseComposite (the IDE is not available).
package io.toro.coder.ui.control;

import java.io.File;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * A file path field with a "Browse..." button opening a file dialog; a file dropped on the field
 * gives its path too. Both write the path into the text, which fires its modify listeners.
 */
public class FileBrowseComposite extends Composite {

    private final Text text;
    private String[] extensions = new String[0];
    private String[] names = new String[0];
    private final int dialogStyle;

    /**
     * With {@code SWT.SAVE} in the style, Browse asks for a file to save to.
     */
    public FileBrowseComposite(Composite parent, int style, Shell shell) {
        super(parent, style & ~SWT.SAVE);
        this.dialogStyle = (style & SWT.SAVE) != 0 ? SWT.SAVE : SWT.OPEN;
        GridLayoutFactory.fillDefaults().numColumns(2).applyTo(this);
        text = new Text(this, SWT.SINGLE | SWT.BORDER);
        GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).applyTo(text);
        Button browse = new Button(this, SWT.PUSH);
        browse.setText("Browse...");
        browse.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> browse(shell)));

        DropTarget dropTarget = new DropTarget(text, DND.DROP_COPY | DND.DROP_DEFAULT);
        dropTarget.setTransfer(FileTransfer.getInstance());
        dropTarget.addDropListener(new DropTargetAdapter() {
            @Override
            public void dragEnter(DropTargetEvent event) {
                event.detail = (event.operations & DND.DROP_COPY) != 0 ? DND.DROP_COPY : DND.DROP_NONE;
            }

            @Override
            public void drop(DropTargetEvent event) {
                if (event.data instanceof String[] && ((String[]) event.data).length > 0) {
                    text.setText(((String[]) event.data)[0]);
                }
            }
        });
    }

    public Text getTextControl() {
        return text;
    }

    public String getText() {
        return text.getText();
    }

    public void setMessage(String message) {
        text.setMessage(message == null ? "" : message);
    }

    /**
     * The file dialog's filters: pattern and name alternate, e.g. {"*.zip", "Zip file (*.zip)"}.
     * Throws IllegalArgumentException for an odd length.
     */
    public void setExtensionsAndNames(String[] patternNamePairs) {
        if (patternNamePairs.length % 2 != 0) {
            throw new IllegalArgumentException("Patterns and names must come in pairs");
        }
        extensions = new String[patternNamePairs.length / 2];
        names = new String[patternNamePairs.length / 2];
        for (int i = 0; i < extensions.length; i++) {
            extensions[i] = patternNamePairs[2 * i];
            names[i] = patternNamePairs[2 * i + 1];
        }
    }

    private void browse(Shell shell) {
        FileDialog dialog = new FileDialog(shell, dialogStyle);
        dialog.setFilterExtensions(extensions);
        dialog.setFilterNames(names);
        if (!text.getText().isBlank()) {
            File current = new File(text.getText().trim());
            dialog.setFileName(current.getName());
            if (current.getParent() != null) {
                dialog.setFilterPath(current.getParent());
            }
        }
        String path = dialog.open();
        if (path != null) {
            text.setText(path);
        }
    }
}
