/*
 * Checks that clicking the last tab item, the plus tab, opens a second request tab, selects it and
 * gives it the settings of a new request.
 */
package io.toro.coder.httpclient.ui.request;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.toro.coder.httpclient.request.HttpRequest;
import io.toro.coder.httpclient.ui.request.RequestTabFolder.RequestTab;

import java.util.List;

import org.junit.jupiter.api.Test;

class NewTabTest extends RequestTabTest {

    @Test
    void thePlusTabOpensANewRequestTab() {
        // With a single request tab its close button is hidden; once a second tab exists the first
        // one shows it.
        assertFalse(folder().getItem(0).getShowClose());
        click(folder().getItem(folder().getItemCount() - 1));

        List<RequestTab> tabs = tabFolder().getTabs();
        assertEquals(2, tabs.size());
        RequestTab tab = tabs.get(1);
        assertSame(tab, tabFolder().getSelectedTab().get());
        assertEquals(1, folder().getSelectionIndex());
        assertEquals("New Request", title(tab));
        assertEquals(HttpRequest.HttpMethod.GET, tab.getEditedRequest().getHttpMethod());
        assertEquals("", url(tab).getText());
        // A new request starts with one header row, Content-Type set to text/plain.
        assertEquals(List.of("Content-Type=text/plain"), rows(headers(tab)));
        assertTrue(folder().getItem(0).getShowClose());
    }
}
