/*
 * Checks moving, copying and importing request groups by drag and drop on the group tree.
 * dragAndDrop selects a request and starts the drag through the tree's own drag source, then hands
 * the selection that LocalSelectionTransfer holds to drop. drop builds one DropTargetEvent, aims
 * it at the top edge, bottom edge or middle of an item, and runs it through dragEnter, dragOver,
 * dropAccept and drop as SWT orders them. Both drag and drop events are built on SWT's
 * package-private DNDEvent, created by reflection in dndEvent.
 */
package io.toro.coder.httpclient.ui.request.group.dnd;

import static org.eclipse.jface.viewers.ViewerDropAdapter.LOCATION_AFTER;
import static org.eclipse.jface.viewers.ViewerDropAdapter.LOCATION_BEFORE;
import static org.eclipse.jface.viewers.ViewerDropAdapter.LOCATION_ON;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.toro.coder.httpclient.ui.GroupViewTest;
import io.toro.coder.httpclient.ui.request.RequestTabFolder.RequestTab;
import io.toro.coder.httpclient.ui.request.SaveRequestTabHandler;

import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipFile;

import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Drags and drops on the group tree as SWT would: the tree's drag source starts the drag, and the
 * events go to the drop listener the view joined on the tree (its CompositeDropAdapter).
 */
class RequestGroupDropTest extends GroupViewTest {

    /**
     * Shop holds three requests, so drops can land before, between and after requests of one
     * group.
     */
    @BeforeEach
    void saveGroups() throws Exception {
        saveGroup("Shop", "GET list http://127.0.0.1/orders", "POST create http://127.0.0.1/orders",
                "PUT update http://127.0.0.1/orders/1");
        saveGroup("Users", "GET find http://127.0.0.1/users/1");
        reopen();
    }

    /**
     * The moved request goes to the end of the group it is dropped on and becomes the tree's
     * selection.
     */
    @Test
    void aRequestDraggedOntoAnotherGroupMovesThere() throws Exception {
        assertEquals(DND.DROP_MOVE, dragAndDrop("list", group("Users"), LOCATION_ON, DND.DROP_MOVE));

        assertEquals(List.of("Shop[create, update]", "Users[find, list]"), stored());
        assertEquals(List.of("Shop (2 requests)", "  POST create (http://127.0.0.1/orders)",
                "  PUT update (http://127.0.0.1/orders/1)", "Users (2 requests)",
                "  GET find (http://127.0.0.1/users/1)", "  GET list (http://127.0.0.1/orders)"), shown());
        assertEquals(new StructuredSelection(request("list")), treeViewer().getSelection());
    }

    /**
     * The tab opened before the move still saves the request under its new group, Users, not under
     * Shop.
     */
    @Test
    void aTabSavedAfterItsRequestMovedStoresItInTheNewGroup() throws Exception {
        tabFolder().openTab(request("list"));
        reopen();
        dragAndDrop("list", group("Users"), LOCATION_ON, DND.DROP_MOVE);
        RequestTab tab = tabFolder().getTabs().get(0);
        typeUrl(tab, "http://127.0.0.1/orders?page=2");
        workbench.execute(new SaveRequestTabHandler());

        assertFalse(tab.isDirty());
        assertEquals(List.of("Shop[create, update]", "Users[find, list]"), stored());
        assertEquals(group("Users").getId(), store().findRequest(tab.getEditedRequest().getId()).get().getGroupId());
        // Index 5 counts Shop, create, update, Users and find before the moved list row.
        assertEquals("  GET list (http://127.0.0.1/orders?page=2)", shown().get(5));
    }

    /**
     * A copy gets an id of its own, so the request in Users and the one appended to Shop differ.
     */
    @Test
    void aCopiedRequestLeavesTheOriginalInItsGroup() throws Exception {
        dragAndDrop("find", group("Shop"), LOCATION_ON, DND.DROP_COPY);

        assertEquals(List.of("Shop[list, create, update, find]", "Users[find]"), stored());
        assertNotEquals(group("Users").getRequests().get(0).getId(), group("Shop").getRequests().get(3).getId());
    }

    /**
     * BEFORE and AFTER place a request next to the target request, in its group: update moves to
     * the front, then back behind create, and list moves into Users ahead of find.
     */
    @Test
    void aDropOnARequestPlacesItBeforeOrAfterIt() throws Exception {
        dragAndDrop("update", request("list"), LOCATION_BEFORE, DND.DROP_MOVE);
        assertEquals(List.of("Shop[update, list, create]", "Users[find]"), stored());

        dragAndDrop("update", request("create"), LOCATION_AFTER, DND.DROP_MOVE);
        assertEquals(List.of("Shop[list, create, update]", "Users[find]"), stored());

        dragAndDrop("list", request("find"), LOCATION_BEFORE, DND.DROP_MOVE);
        assertEquals(List.of("Shop[create, update]", "Users[list, find]"), stored());
    }

    /**
     * A drop above a group row adds the request to the end of the group before it; above the first
     * group, Shop, there is none, and the store is left as it was.
     */
    @Test
    void aDropAboveAGroupGoesToTheGroupBeforeIt() throws Exception {
        dragAndDrop("find", group("Users"), LOCATION_BEFORE, DND.DROP_MOVE);
        assertEquals(List.of("Shop[list, create, update, find]", "Users[]"), stored());

        dragAndDrop("find", group("Shop"), LOCATION_BEFORE, DND.DROP_MOVE);
        assertEquals(List.of("Shop[list, create, update, find]", "Users[]"), stored());
    }

    /**
     * The plain file holds the selected Shop plus the named Users, and the zip holds Shop alone,
     * so the drop adds two Shop groups and one Users group under their existing names.
     */
    @Test
    void exportedFilesDroppedOnTheTreeAreImported() throws Exception {
        Path plain = dataDir.resolve("shop.requests");
        Path zip = dataDir.resolve("shop.zip");
        treeViewer().setSelection(new StructuredSelection(group("Shop")), true);
        assertTrue(export(plain.toString(), false, "Users"));
        assertTrue(export(zip.toString(), true));
        try (ZipFile zipFile = new ZipFile(zip.toFile())) {
            // The zip's first entry carries the destination's name with the .requests extension.
            assertEquals("shop.requests", zipFile.entries().nextElement().getName());
        }

        drop(item(group("Users")), LOCATION_ON, FileTransfer.getInstance(),
                new String[] { plain.toString(), zip.toString() }, DND.DROP_COPY);

        List<String> shop = List.of("Shop[list, create, update]");
        assertEquals(List.of(shop.get(0), shop.get(0), shop.get(0), "Users[find]", "Users[find]"), stored());
        // Labels that do not start with a space are the group rows.
        assertEquals(List.of("Shop (3 requests)", "Shop (3 requests)", "Shop (3 requests)", "Users (1 requests)",
                "Users (1 requests)"), shown().stream().filter(label -> !label.startsWith(" ")).toList());
        // The three imported groups become the selection.
        assertEquals(3, treeViewer().getStructuredSelection().size());
    }

    /**
     * A text file and a JSON file that hold no export are each refused with DROP_NONE and one
     * error naming that file, and the store is unchanged.
     */
    @Test
    void aFileThatHoldsNoExportIsRefusedAndShown() throws Exception {
        for (Path file : List.of(Files.writeString(dataDir.resolve("notes.txt"), "GET /orders"),
                Files.writeString(dataDir.resolve("hello.json"), "{\"hello\":\"world\"}"))) {
            assertEquals(DND.DROP_NONE, drop(item(group("Users")), LOCATION_ON, FileTransfer.getInstance(),
                    new String[] { file.toString() }, DND.DROP_COPY));
            assertEquals(List.of("Failed to import file '" + file + "' as request group"), errorsShown());
        }
        assertEquals(List.of("Shop[list, create, update]", "Users[find]"), stored());
    }

    /** Selects the request in the tree, drags it and drops it on the element; the operation done. */
    private int dragAndDrop(String request, Object target, int location, int operation) throws Exception {
        treeViewer().setSelection(new StructuredSelection(request(request)), true);
        // SWT keeps the DragSource made for a control in that control's data under
        // DRAG_SOURCE_KEY.
        DragSource source = (DragSource) treeViewer().getTree().getData(DND.DRAG_SOURCE_KEY);
        // DragSourceEvent's public constructor takes a DNDEvent, which only dndEvent can create.
        DragSourceEvent start = (DragSourceEvent) DragSourceEvent.class.getConstructors()[0].newInstance(
                dndEvent(source));
        start.doit = true;
        source.getDragListeners()[0].dragStart(start);
        // A doit still true means the view allowed the drag for this selection.
        assertTrue(start.doit);
        return drop(item(target), location, LocalSelectionTransfer.getTransfer(),
                LocalSelectionTransfer.getTransfer().getSelection(), operation);
    }

    /**
     * Drags over the item (empty space when null) at the location and drops the data; the operation
     * done, DROP_NONE when refused.
     */
    private int drop(TreeItem item, int location, Transfer transfer, Object data, int operation) throws Exception {
        // The drop target is kept under DROP_TARGET_KEY, and its first drop listener is the one
        // the view registered.
        DropTarget target = (DropTarget) treeViewer().getTree().getData(DND.DROP_TARGET_KEY);
        DropTargetListener listener = target.getDropListeners()[0];
        DropTargetEvent event = (DropTargetEvent) DropTargetEvent.class.getConstructors()[0].newInstance(
                dndEvent(target));
        // The event offers only the transfer's first data type, so the listener judges the drop by
        // that transfer alone.
        event.currentDataType = transfer.getSupportedTypes()[0];
        event.dataTypes = new TransferData[] { event.currentDataType };
        event.operations = DND.DROP_MOVE | DND.DROP_COPY;
        // detail carries the requested operation; the listener may lower it to DROP_NONE to refuse
        // the drop.
        event.detail = operation;
        event.item = item;
        if (item != null) {
            Rectangle bounds = item.getBounds();
            // The pointer goes 1 pixel inside the top edge for BEFORE, 1 pixel inside the bottom
            // edge for AFTER and to the middle otherwise; with y 40 and height 20 that gives 41,
            // 59 or 50.
            int y = location == LOCATION_BEFORE ? bounds.y + 1
                    : location == LOCATION_AFTER ? bounds.y + bounds.height - 1 : bounds.y + bounds.height / 2;
            // Drop events carry display coordinates, so the tree-relative point is converted.
            Point point = treeViewer().getTree().toDisplay(bounds.x + 1, y);
            event.x = point.x;
            event.y = point.y;
        }
        listener.dragEnter(event);
        listener.dragOver(event);
        listener.dragOver(event); // SWT repeats drag-over, with the last operation, while the pointer rests
        // dropAccept and drop run only while the operation has not been refused, as SWT does.
        if (event.detail != DND.DROP_NONE) {
            listener.dropAccept(event);
        }
        if (event.detail != DND.DROP_NONE) {
            // The data is attached only at drop time.
            event.data = data;
            listener.drop(event);
        }
        return event.detail;
    }

    /** SWT's own event type for drag and drop, which it keeps package private. */
    private static Event dndEvent(Widget widget) throws ReflectiveOperationException {
        // Created by reflection because SWT keeps DNDEvent package private.
        Constructor<?> constructor = Class.forName("org.eclipse.swt.dnd.DNDEvent")
                .getDeclaredConstructor();
        constructor.setAccessible(true);
        Event event = (Event) constructor.newInstance();
        // The typed event constructors copy widget and display from this event, so both must be
        // set first.
        event.widget = widget;
        event.display = widget.getDisplay();
        return event;
    }
}
