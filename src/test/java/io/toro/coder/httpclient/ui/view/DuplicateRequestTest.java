/*
 * Checks that duplicating a saved request stores a renamed copy, with a new id, in the group
 * chosen in the dialog. A dialog handler is registered before the command runs: it records the
 * offered name, types a new one, selects the Archive group in the dialog's own group tree, and
 * presses Save. The test then checks the store, the selected tab and the group tree's counts.
 */
package io.toro.coder.httpclient.ui.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import io.toro.coder.httpclient.request.HttpRequest;
import io.toro.coder.httpclient.request.group.RequestGroup;
import io.toro.coder.httpclient.store.HttpRequestStore;
import io.toro.coder.httpclient.ui.ExchangeViewTest;
import io.toro.coder.httpclient.ui.request.group.RequestGroupViewer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

class DuplicateRequestTest extends ExchangeViewTest {

    @Test
    void aSavedRequestIsDuplicatedIntoTheChosenGroup() throws Exception {
        HttpRequest request = saveGroup("Orders", "GET A http://127.0.0.1/a").getRequests().get(0);
        RequestGroup archive = saveGroup("Archive");
        reopen();

        treeViewer().expandAll();
        // Groups are listed by name, so Orders is item 1 and its only request, A, is item 0 under
        // it.
        treeViewer().setSelection(new StructuredSelection(treeViewer().getTree().getItem(1).getItem(0).getData()), true);
        List<String> offeredName = new ArrayList<>();
        answer(shell -> {
            Text name = find(shell, Text.class).get(0);
            offeredName.add(name.getText());
            name.setText("A copy");
            // The dialog's group tree is reached through the private field of the object stored as
            // the shell's data.
            RequestGroupViewer groups = field(shell.getData(), "requestGroupViewer");
            groups.getViewer().setSelection(new StructuredSelection(Arrays.stream(groups.getViewer().getTree().getItems())
                    .filter(i -> i.getText().startsWith("Archive")).findFirst().orElseThrow().getData()));
            press(shell, "Save");
        });
        workbench.execute(new DuplicateRequestHandler());

        assertEquals(List.of("A"), offeredName);
        assertEquals("A copy", selectedTab().getEditedRequest().getName());
        RequestGroup saved = new HttpRequestStore(dataDir).getGroups().stream()
                .filter(g -> g.getId().equals(archive.getId())).findFirst().orElseThrow();
        HttpRequest copy = saved.getRequests().get(0);
        // The copy gets its own id while keeping the URL, and it belongs to Archive instead of
        // Orders.
        assertNotEquals(request.getId(), copy.getId());
        assertEquals(List.of("A copy", "http://127.0.0.1/a", archive.getId()),
                List.of(copy.getName(), copy.getUrl(), copy.getGroupId()));
        // Both groups now show one request, and the original stays in Orders.
        assertEquals("Archive (1 requests)", treeViewer().getTree().getItem(0).getText());
        assertEquals("Orders (1 requests)", treeViewer().getTree().getItem(1).getText());
    }
}
