// Replaces the IDE's framework class io.toro.coder.ui.control.UpDownFocusKeyListener (the IDE is not available).
package io.toro.coder.ui.control;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;

/**
 * Arrow Down or Up in the field it listens to moves the focus to the target; a table target with
 * no selection gets its first row selected, as a click would.
 */
public class UpDownFocusKeyListener extends KeyAdapter {

    private final Control target;

    public UpDownFocusKeyListener(Control target) {
        this.target = target;
    }

    @Override
    public void keyPressed(KeyEvent e) {
        if ((e.keyCode != SWT.ARROW_DOWN && e.keyCode != SWT.ARROW_UP) || target.isDisposed()) {
            return;
        }
        e.doit = false;
        target.setFocus();
        if (target instanceof Table) {
            Table table = (Table) target;
            if (table.getSelectionCount() == 0 && table.getItemCount() > 0) {
                table.setSelection(0);
                Event selection = new Event();
                selection.item = table.getItem(0);
                table.notifyListeners(SWT.Selection, selection);
            }
        }
    }
}
