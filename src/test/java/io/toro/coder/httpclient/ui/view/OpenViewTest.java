package io.toro.coder.httpclient.ui.view;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.toro.coder.httpclient.request.HttpRequest;
import io.toro.coder.httpclient.request.group.RequestGroup;
import io.toro.coder.httpclient.store.HttpRequestStore;
import io.toro.coder.httpclient.ui.ViewTest;

import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.Test;

class OpenViewTest extends ViewTest {

    @Test
    void theViewOpensWithTheSavedGroupsAndRequests() throws Exception {
        HttpRequestStore store = workbench.context.get(HttpRequestStore.class);
        RequestGroup group = store.createGroup();
        group.setName("Orders");
        HttpRequest request = store.createRequest();
        request.setName("List orders");
        request.setUrl("http://127.0.0.1/orders");
        request.setGroupId(group.getId());
        store.saveRequest(request);
        group.getRequests().add(request);
        store.saveGroup(group);

        workbench.close();
        workbench = open();
        treeViewer().expandAll();

        TreeItem groupItem = treeViewer().getTree().getItem(0);
        assertEquals("Orders (1 requests)", groupItem.getText());
        assertEquals("GET List orders (http://127.0.0.1/orders)", groupItem.getItem(0).getText());
    }
}
