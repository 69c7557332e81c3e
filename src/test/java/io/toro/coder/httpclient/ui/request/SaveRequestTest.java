/*
 * Saves the URL typed into a new tab through the Save command's dialog, then checks the saved
 * request in the tab, on disk and in the group tree.
 */
package io.toro.coder.httpclient.ui.request;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import io.toro.coder.httpclient.request.HttpRequest;
import io.toro.coder.httpclient.request.group.RequestGroup;
import io.toro.coder.httpclient.store.HttpRequestStore;
import io.toro.coder.httpclient.ui.ExchangeViewTest;
import io.toro.coder.httpclient.ui.request.group.RequestGroupViewer;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

class SaveRequestTest extends ExchangeViewTest {

    @Test
    void savingANewTabAsksForANameAndGroupAndStoresIt() throws Exception {
        RequestGroup group = saveGroup("Orders");
        // Reopening makes the view load the saved group Orders, so the dialog has a group to pick.
        reopen();
        typeUrl("http://127.0.0.1/orders");

        List<Boolean> saveEnabled = new ArrayList<>();
        // The answer runs inside the dialog's event loop, which the handler below starts, so it
        // must be registered first.
        answer(shell -> {
            Button save = find(shell, Button.class).stream().filter(b -> b.getText().equals("Save")).findFirst()
                    .orElseThrow();
            Text name = find(shell, Text.class).get(0);
            name.setText("List orders");
            saveEnabled.add(save.isEnabled());
            // The dialog's own group tree, read from the dialog object that the shell holds as its
            // data.
            RequestGroupViewer groups = field(shell.getData(), "requestGroupViewer");
            groups.getViewer().setSelection(new StructuredSelection(groups.getViewer().getTree().getItem(0).getData()));
            saveEnabled.add(save.isEnabled());
            // A name made of a single space turns Save off again.
            name.setText(" ");
            saveEnabled.add(save.isEnabled());
            name.setText("List orders");
            press(shell, "Save");
        });
        workbench.execute(new SaveRequestTabHandler());

        assertEquals(List.of(false, true, false), saveEnabled, "Save needs a group and a name");
        assertFalse(selectedTab().isDirty());
        assertEquals("List orders", selectedTab().getEditedRequest().getName());
        // A new store on the same directory reads the request back from disk rather than from the
        // view's copy.
        HttpRequest saved = new HttpRequestStore(dataDir).getGroups().get(0).getRequests().get(0);
        assertEquals(List.of("List orders", "http://127.0.0.1/orders", group.getId()),
                List.of(saved.getName(), saved.getUrl(), saved.getGroupId()));
        treeViewer().expandAll();
        // Saved requests are labelled "METHOD name (url)" under their group.
        assertEquals("GET List orders (http://127.0.0.1/orders)", treeViewer().getTree().getItem(0).getItem(0).getText());
    }
}
