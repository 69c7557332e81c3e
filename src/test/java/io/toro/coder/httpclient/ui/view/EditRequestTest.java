/*
 * Checks that the edit command opens the request selected in the group tree in a clean tab, with
 * its name as the title and its URL filled in. Running it again for a request that already has a
 * tab selects that tab instead of opening a second one.
 */
package io.toro.coder.httpclient.ui.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import io.toro.coder.httpclient.request.HttpRequest;
import io.toro.coder.httpclient.ui.request.RequestTabFolder.RequestTab;
import io.toro.coder.httpclient.ui.request.RequestTabTest;

import java.util.List;

import org.eclipse.jface.viewers.StructuredSelection;
import org.junit.jupiter.api.Test;

class EditRequestTest extends RequestTabTest {

    @Test
    void aSavedRequestOpensInATab() throws Exception {
        List<HttpRequest> requests = saveRequests("orders", "users");
        treeViewer().setSelection(new StructuredSelection(requests.get(0)), true);
        workbench.execute(new EditRequestHandler());

        RequestTab tab = tabFolder().getSelectedTab().get();
        assertEquals("orders", title(tab));
        assertEquals("http://127.0.0.1/orders", url(tab).getText());
        assertFalse(tab.isDirty());

        // opening it again selects its tab
        treeViewer().setSelection(new StructuredSelection(requests.get(1)), true);
        // Opening users first moves the selection off the orders tab, so the later check proves
        // the command re-selects the existing orders tab.
        workbench.execute(new EditRequestHandler());
        assertEquals("users", title(tabFolder().getSelectedTab().get()));
        treeViewer().setSelection(new StructuredSelection(requests.get(0)), true);
        workbench.execute(new EditRequestHandler());
        // Two tabs mean the second edit of orders made no new tab.
        assertEquals(2, tabFolder().getTabs().size());
        assertEquals(tab, tabFolder().getSelectedTab().get());
    }
}
