// Replaces the IDE's framework class io.toro.coder.ui.control.celleditor.TextAreaDialogCellEditor (the IDE is not available).
package io.toro.coder.ui.control.celleditor;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * A one-line text cell editor with a "..." button that opens the value in a text area dialog. When
 * not editable, both show the value read-only. Enter applies, Escape cancels, Tab goes on to the
 * viewer's next cell, unless a pop-up such as a content proposal list is open; leaving the editor
 * applies too. Any value is shown as its string form.
 */
public class TextAreaDialogCellEditor extends CellEditor {

    private final String dialogTitle;
    private final boolean editable;
    private Composite composite;
    private Text text;
    private Button button;
    private boolean settingValue;
    private boolean dialogOpen;

    public TextAreaDialogCellEditor(Composite parent, String dialogTitle) {
        this(parent, dialogTitle, true);
    }

    public TextAreaDialogCellEditor(Composite parent, String dialogTitle, boolean editable) {
        super(parent);
        this.dialogTitle = dialogTitle;
        this.editable = editable;
        text.setEditable(editable);
    }

    /**
     * The one-line text control, which exists from construction on.
     */
    public Text getText() {
        return text;
    }

    @Override
    protected Control createControl(Composite parent) {
        composite = new Composite(parent, SWT.NONE);
        composite.setFont(parent.getFont());
        composite.setBackground(parent.getBackground());
        GridLayoutFactory.fillDefaults().numColumns(2).spacing(0, 0).applyTo(composite);
        text = new Text(composite, SWT.SINGLE);
        text.setFont(parent.getFont());
        GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(true, true).applyTo(text);
        button = new Button(composite, SWT.PUSH);
        button.setText("...");
        GridDataFactory.fillDefaults().grab(false, true).applyTo(button);

        text.addModifyListener(e -> {
            if (!settingValue) {
                editOccurred();
            }
        });
        text.addListener(SWT.KeyDown, this::keyDown);
        text.addTraverseListener(e -> {
            if (e.detail == SWT.TRAVERSE_ESCAPE || e.detail == SWT.TRAVERSE_RETURN) {
                e.doit = false;
            } else if (e.detail == SWT.TRAVERSE_TAB_NEXT || e.detail == SWT.TRAVERSE_TAB_PREVIOUS) {
                // A viewer that tabs between cells listens on the editor's control, the composite.
                Event event = new Event();
                event.detail = e.detail;
                event.doit = e.doit;
                composite.notifyListeners(SWT.Traverse, event);
                e.doit = event.doit;
            }
        });
        button.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> openDialog()));
        Listener focusOut = e -> composite.getDisplay().asyncExec(this::checkFocus);
        text.addListener(SWT.FocusOut, focusOut);
        button.addListener(SWT.FocusOut, focusOut);
        return composite;
    }

    @Override
    protected Object doGetValue() {
        return text.getText();
    }

    @Override
    protected void doSetFocus() {
        text.setFocus();
        text.selectAll();
    }

    /**
     * Null shows as empty; any other value as {@code String.valueOf(value)}.
     */
    @Override
    protected void doSetValue(Object value) {
        settingValue = true;
        try {
            text.setText(value == null ? "" : String.valueOf(value));
        } finally {
            settingValue = false;
        }
    }

    private void editOccurred() {
        boolean oldValidState = isValueValid();
        boolean newValidState = isCorrect(text.getText());
        valueChanged(oldValidState, newValidState);
    }

    private void keyDown(Event e) {
        if (popupOpen()) {
            return;
        }
        if (e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR) {
            e.doit = false;
            fireApplyEditorValue();
            deactivate();
        } else if (e.keyCode == SWT.ESC) {
            e.doit = false;
            fireCancelEditor();
        }
    }

    /**
     * Applies when the focus left the editor for another control of its window; not while the
     * dialog or a pop-up, such as a content proposal list, holds it.
     */
    private void checkFocus() {
        if (composite.isDisposed() || !isActivated() || dialogOpen) {
            return;
        }
        Control focus = composite.getDisplay().getFocusControl();
        if (focus == text || focus == button || (focus != null && focus.getShell() != composite.getShell())
                || popupOpen()) {
            return;
        }
        focusLost();
    }

    /**
     * Whether a pop-up that takes keys (a content proposal list) is open over the editor's window;
     * hovers and tooltips, which take no focus, do not count.
     */
    private boolean popupOpen() {
        for (Shell shell : composite.getShell().getShells()) {
            int style = shell.getStyle();
            if (shell.isVisible() && (style & SWT.ON_TOP) != 0 && (style & SWT.NO_FOCUS) == 0) {
                return true;
            }
        }
        return false;
    }

    private void openDialog() {
        dialogOpen = true;
        try {
            TextAreaDialog dialog = new TextAreaDialog(composite.getShell(), text.getText());
            if (dialog.open() == Window.OK && editable && !text.isDisposed()) {
                text.setText(dialog.value);
                fireApplyEditorValue();
                deactivate();
            } else if (!text.isDisposed()) {
                text.setFocus();
            }
        } finally {
            dialogOpen = false;
        }
    }

    /**
     * The value in a multi-line text area; read-only, with only a Close button, when the editor is
     * not editable.
     */
    private class TextAreaDialog extends Dialog {

        private String value;
        private Text area;

        TextAreaDialog(Shell parentShell, String value) {
            super(parentShell);
            this.value = value;
        }

        @Override
        protected void configureShell(Shell newShell) {
            super.configureShell(newShell);
            newShell.setText(dialogTitle == null ? "" : dialogTitle);
        }

        @Override
        protected boolean isResizable() {
            return true;
        }

        @Override
        protected Control createDialogArea(Composite parent) {
            Composite dialogArea = (Composite) super.createDialogArea(parent);
            area = new Text(dialogArea, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
            area.setText(value);
            area.setEditable(editable);
            GridDataFactory.fillDefaults().grab(true, true).hint(400, 200).applyTo(area);
            return dialogArea;
        }

        @Override
        protected void createButtonsForButtonBar(Composite parent) {
            if (editable) {
                super.createButtonsForButtonBar(parent);
            } else {
                createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CLOSE_LABEL, true);
            }
        }

        @Override
        protected void okPressed() {
            value = area.getText();
            super.okPressed();
        }
    }
}
