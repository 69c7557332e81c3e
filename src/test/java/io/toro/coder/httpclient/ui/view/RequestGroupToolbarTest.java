/*
 * Checks the group toolbar commands. Adding a group keeps Save disabled for a blank name and
 * stores, shows and selects the named group. The Request Groups toggle collapses the group tree to
 * zero width and brings it back, keeping its toolbar item's checked state in step.
 */
package io.toro.coder.httpclient.ui.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.toro.coder.httpclient.ui.GroupViewTest;

import java.util.List;
import java.util.stream.Stream;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.junit.jupiter.api.Test;

class RequestGroupToolbarTest extends GroupViewTest {

    @Test
    void addRequestGroupRefusesABlankName() throws Exception {
        // Array slots let the dialog handler record the button state before and after a valid name
        // is typed.
        boolean[] saveEnabled = new boolean[2];
        // Registered before the command runs, because the command blocks while its dialog is open.
        reply(shell -> {
            Text name = find(shell, Text.class).get(0);
            // A name of only a space counts as blank, so Save stays disabled.
            name.setText(" ");
            saveEnabled[0] = button(shell, "Save").isEnabled();
            name.setText("Orders");
            saveEnabled[1] = button(shell, "Save").isEnabled();
            press(shell, "Save");
        });
        workbench.execute(new AddRequestGroupHandler());

        assertFalse(saveEnabled[0]);
        assertTrue(saveEnabled[1]);
        assertEquals(List.of("Orders[]"), stored());
        assertEquals(List.of("Orders"), shown());
        assertEquals(new StructuredSelection(group("Orders")), treeViewer().getSelection());
    }

    @Test
    void theToolbarToggleHidesAndShowsTheRequestGroups() {
        // The toggle is found by its text on the first toolbar of the workbench shell.
        ToolItem toggle = Stream.of(find(workbench.shell, ToolBar.class).get(0).getItems())
                .filter(item -> item.getText().equals("Request Groups")).findFirst().orElseThrow();
        // Layout settles after the view opens, so the width is waited for before anything is
        // checked.
        waitUntil(() -> groupsWidth() > 0);
        assertTrue(toggle.getSelection());

        workbench.execute(new ToggleRequestGroupsVisibilityHandler());
        waitUntil(() -> groupsWidth() == 0);
        assertFalse(toggle.getSelection());

        workbench.execute(new ToggleRequestGroupsVisibilityHandler());
        waitUntil(() -> groupsWidth() > 0);
        assertTrue(toggle.getSelection());
    }

    /** The sash form gives the group tree no room while it is hidden (after pending resizes). */
    private int groupsWidth() {
        return treeViewer().getControl().getParent().getSize().x;
    }
}
