/*
 * Checks that open request tabs are restored when the workbench is closed and reopened. This
 * includes their order, their unsaved edits, their dirty marks and which tab was selected. A
 * restored dirty tab still compares against the saved request, so undoing its edit makes it clean
 * again. A tab whose saved request was deleted is dropped, while an edited tab with no saved
 * request comes back.
 */
package io.toro.coder.httpclient.ui.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.toro.coder.httpclient.request.HttpRequest;
import io.toro.coder.httpclient.ui.request.RequestTabFolder.RequestTab;
import io.toro.coder.httpclient.ui.request.RequestTabTest;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class RestoreTabsTest extends RequestTabTest {

    @Test
    void openTabsComeBackWhenTheViewIsMadeAgain() throws Exception {
        List<HttpRequest> requests = saveRequests("orders", "users");
        tabFolder().openTab(requests.get(0));
        RequestTab users = tabFolder().openTab(requests.get(1));
        // Only users is edited, so after restore it alone should carry the * dirty mark in its
        // title.
        typeUrl(users, "http://127.0.0.1/users?page=2");
        // Selecting orders after opening users proves that the selection itself is restored, not
        // just the last tab opened.
        tabFolder().selectTab(requests.get(0).getId());

        workbench.close();
        workbench = open();

        List<RequestTab> tabs = tabFolder().getTabs();
        assertEquals(List.of("orders", "*users"), tabs.stream().map(RequestTabTest::title).collect(Collectors.toList()));
        assertFalse(tabs.get(0).isDirty());
        assertTrue(tabs.get(1).isDirty());
        assertEquals("http://127.0.0.1/users?page=2", url(tabs.get(1)).getText());
        assertEquals(tabs.get(0), tabFolder().getSelectedTab().get());
    }

    @Test
    void aRestoredDirtyTabTurnsCleanWhenItsEditIsReverted() throws Exception {
        HttpRequest orders = saveRequests("orders").get(0);
        // The edit is made before closing, so the tab comes back dirty.
        typeUrl(tabFolder().openTab(orders), "http://127.0.0.1/orders/1");

        workbench.close();
        workbench = open();

        RequestTab tab = tabFolder().getTabs().get(0);
        // Typing the saved URL back makes the restored tab match the stored request, so its dirty
        // mark goes away.
        typeUrl(tab, "http://127.0.0.1/orders");
        assertFalse(tab.isDirty());
        assertEquals("orders", title(tab));
    }

    @Test
    void aTabWhoseRequestIsGoneIsDroppedAndAnUnsavedOneComesBack() throws Exception {
        HttpRequest orders = saveRequests("orders").get(0);
        tabFolder().openTab(orders);
        // Clicking the folder's last item selects a tab that is later shown to be empty; it is
        // edited so that it comes back as unsaved.
        click(folder().getItem(folder().getItemCount() - 1));
        typeUrl(tabFolder().getSelectedTab().get(), "http://127.0.0.1/new");
        // The request is deleted behind the open tab, so on reopening its tab has nothing to
        // restore.
        store().deleteRequest(orders.getId());

        workbench.close();
        workbench = open();

        List<RequestTab> tabs = tabFolder().getTabs();
        assertEquals(List.of("*http://127.0.0.1/new"), tabs.stream().map(RequestTabTest::title).collect(Collectors.toList()));
        assertTrue(tabs.get(0).isEmptyTab());
    }
}
