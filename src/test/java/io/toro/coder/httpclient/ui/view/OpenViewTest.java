/*
 * Checks that the reopened view lists a saved group, with its request count, and shows each
 * request as method, name and URL.
 */
package io.toro.coder.httpclient.ui.view;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.toro.coder.httpclient.ui.ViewTest;

import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.Test;

class OpenViewTest extends ViewTest {

    @Test
    void theViewOpensWithTheSavedGroupsAndRequests() throws Exception {
        // The request is written as method, name and URL; the tree then shows it as "GET List
        // orders (url)".
        saveGroup("Orders", "GET List orders http://127.0.0.1/orders");
        reopen();
        treeViewer().expandAll();

        TreeItem groupItem = treeViewer().getTree().getItem(0);
        assertEquals("Orders (1 requests)", groupItem.getText());
        assertEquals("GET List orders (http://127.0.0.1/orders)", groupItem.getItem(0).getText());
    }
}
