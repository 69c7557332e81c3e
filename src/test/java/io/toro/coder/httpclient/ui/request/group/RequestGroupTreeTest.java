/*
 * Checks the request group tree and its group commands: edit, add, delete group and delete
 * request, each run through the workbench with a scripted reply to its dialog. stored() gives the
 * store's content as "Group[request, ...]" and shown() gives the tree's labels, so every change is
 * checked in both. It also covers tabs whose request or group was deleted, which ask for a group
 * when saved, and the search field that filters the tree.
 */
package io.toro.coder.httpclient.ui.request.group;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.toro.coder.httpclient.request.HttpRequest;
import io.toro.coder.httpclient.ui.GroupViewTest;
import io.toro.coder.httpclient.ui.request.RequestTabFolder.RequestTab;
import io.toro.coder.httpclient.ui.request.SaveRequestTabHandler;
import io.toro.coder.httpclient.ui.view.AddRequestGroupHandler;

import java.util.List;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RequestGroupTreeTest extends GroupViewTest {

    /**
     * Request rows are indented by two spaces and read "METHOD name (url)", under group rows that
     * read "Name (n requests)".
     */
    private static final String LIST = "  GET list (http://127.0.0.1/orders)";
    private static final String CREATE = "  POST create (http://127.0.0.1/orders)";
    private static final String FIND = "  GET find (http://127.0.0.1/people/1)";
    private static final String PURGE = "  DELETE purge (http://127.0.0.1/cache)";
    /**
     * ALL lists groups by name, Admin, Shop, Users, even though they are saved as Shop, Users,
     * Admin, while requests keep their saved order inside each group.
     */
    private static final List<String> ALL = List.of("Admin (1 requests)", PURGE, "Shop (2 requests)", LIST, CREATE,
            "Users (1 requests)", FIND);

    @BeforeEach
    void saveGroups() throws Exception {
        // Each request is given as "METHOD name url".
        saveGroup("Shop", "GET list http://127.0.0.1/orders", "POST create http://127.0.0.1/orders");
        saveGroup("Users", "GET find http://127.0.0.1/people/1");
        saveGroup("Admin", "DELETE purge http://127.0.0.1/cache");
        reopen();
    }

    /**
     * After the rename, stored() sorts People between Admin and Shop, so getGroups().get(1) is the
     * renamed group.
     */
    @Test
    void editRequestGroupRenamesAndDescribesIt() throws Exception {
        treeViewer().setSelection(new StructuredSelection(group("Users")), true);
        reply(shell -> {
            find(shell, Text.class).get(0).setText("People");
            find(shell, StyledText.class).get(0).setText("Who signs in");
            press(shell, "Save");
        });
        workbench.execute(new EditRequestGroupHandler());

        assertEquals(List.of("Admin[purge]", "People[find]", "Shop[list, create]"), stored());
        assertEquals("Who signs in", store().getGroups().get(1).getDescription());
        assertEquals("People (1 requests)", item(group("People")).getText());
    }

    /**
     * Both replies only fill the name and press no button, so neither dialog is confirmed, and the
     * store and the tree must stay as they were.
     */
    @Test
    void cancelledAddAndEditChangeNothing() throws Exception {
        reply(shell -> find(shell, Text.class).get(0).setText("Orders"));
        workbench.execute(new AddRequestGroupHandler());
        treeViewer().setSelection(new StructuredSelection(group("Users")), true);
        reply(shell -> find(shell, Text.class).get(0).setText("People"));
        workbench.execute(new EditRequestGroupHandler());

        assertEquals(List.of("Admin[purge]", "Shop[list, create]", "Users[find]"), stored());
        assertEquals(ALL, shown());
    }

    /**
     * With both groups selected, No keeps everything; Yes removes both groups and their requests,
     * and an open tab on a deleted request is left with an empty group id.
     */
    @Test
    void deleteRequestGroupsAsksFirst() throws Exception {
        HttpRequest list = request("list");
        tabFolder().openTab(list);
        treeViewer().setSelection(new StructuredSelection(List.of(group("Shop"), group("Users"))), true);
        reply(shell -> press(shell, "No"));
        workbench.execute(new DeleteRequestGroupHandler());
        assertEquals(List.of("Admin[purge]", "Shop[list, create]", "Users[find]"), stored());

        reply(shell -> press(shell, "Yes"));
        workbench.execute(new DeleteRequestGroupHandler());
        assertEquals(List.of("Admin[purge]"), stored());
        assertTrue(store().findRequest(list.getId()).isEmpty());
        assertEquals(List.of("Admin (1 requests)", PURGE), shown());
        assertEquals("", tabFolder().getTabs().get(0).getEditedRequest().getGroupId());
    }

    /**
     * Only the request is removed; its group stays, with a count of one less.
     */
    @Test
    void deleteRequestRemovesTheSelectedRequest() throws Exception {
        HttpRequest list = request("list");
        treeViewer().setSelection(new StructuredSelection(list), true);
        reply(shell -> press(shell, "OK"));
        workbench.execute(new DeleteRequestHandler());

        assertEquals(List.of("Admin[purge]", "Shop[create]", "Users[find]"), stored());
        assertTrue(store().findRequest(list.getId()).isEmpty());
        assertEquals(List.of("Admin (1 requests)", PURGE, "Shop (1 requests)", CREATE, "Users (1 requests)", FIND),
                shown());
    }

    /**
     * A tab on a deleted request and a tab whose group was deleted must each ask for a group when
     * saved; both tabs pick Admin.
     */
    @Test
    void aTabWhoseRequestOrGroupWasDeletedAsksForAGroupWhenSaved() throws Exception {
        tabFolder().openTab(request("find"));
        reopen();
        tabFolder().openTab(request("list"));
        treeViewer().setSelection(new StructuredSelection(request("find")), true);
        reply(shell -> press(shell, "OK"));
        workbench.execute(new DeleteRequestHandler());
        treeViewer().setSelection(new StructuredSelection(group("Shop")), true);
        reply(shell -> press(shell, "Yes"));
        workbench.execute(new DeleteRequestGroupHandler());

        for (RequestTab tab : tabFolder().getTabs()) {
            // Appending "?saved" makes the tab dirty, so the save goes ahead; the selected tab is
            // the one the handler saves.
            typeUrl(tab, tab.getEditedRequest().getUrl() + "?saved");
            tabFolder().selectTab(tab.getEditedRequest().getId());
            reply(shell -> {
                // The save dialog keeps its window object in the shell's data, and its
                // requestGroupViewer field holds the tree of groups to choose from.
                TreeViewer groups = this.<RequestGroupViewer>field(shell.getData(), "requestGroupViewer").getViewer();
                groups.setSelection(new StructuredSelection(group("Admin")));
                press(shell, "Save");
            });
            workbench.execute(new SaveRequestTabHandler());
            assertFalse(tab.isDirty());
        }

        // The saved requests are appended to Admin in save order, and Users, now empty, stays
        // stored.
        assertEquals(List.of("Admin[purge, find, list]", "Users[]"), stored());
        reopen();
        assertEquals(List.of("Admin (3 requests)", PURGE, FIND.replace(")", "?saved)"), LIST.replace(")", "?saved)"),
                "Users"), shown());
    }

    /**
     * A match shows its group with the group's full count, "(2 requests)" and not the number of
     * matches, and the first match becomes the selection.
     */
    @Test
    void theSearchTextShowsOnlyMatchingRequests() {
        search("list");
        assertEquals(List.of("Shop (2 requests)", LIST), shown());
        assertEquals(new StructuredSelection(request("list")), treeViewer().getSelection());

        search("");
        assertEquals(ALL, shown());
    }

    /**
     * The search matches the method, part of the URL, a "*" wildcard ("p*ge" finds purge) and the
     * group name, ignoring case ("shop" finds Shop with all its requests); no match leaves the
     * tree empty.
     */
    @Test
    void theSearchMatchesMethodUrlPatternAndGroupName() {
        search("POST");
        assertEquals(List.of("Shop (2 requests)", CREATE), shown());
        search("/people");
        assertEquals(List.of("Users (1 requests)", FIND), shown());
        search("p*ge");
        assertEquals(List.of("Admin (1 requests)", PURGE), shown());
        search("shop");
        assertEquals(List.of("Shop (2 requests)", LIST, CREATE), shown());
        search("nothing");
        assertEquals(List.of(), shown());
    }

    /** Types into the tree's search field and waits out its typing delay. */
    private void search(String text) {
        // The search field is the first Text under the tree's parent composite.
        find((Composite) treeViewer().getControl().getParent(), Text.class).get(0).setText(text);
        settle(500);
    }
}
