/*
 * Makes the request tree a drag source that hands the selected HTTP requests to drop targets in
 * the same workbench through LocalSelectionTransfer. support attaches one adapter to a viewer.
 * dragStart narrows the selection to requests and cancels the drag when none remain.
 */
package io.toro.coder.httpclient.ui.request.group.dnd;

import io.toro.coder.httpclient.request.HttpRequest;
import io.toro.coder.httpclient.ui.request.group.RequestGroupViewer;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.Transfer;

public class RequestGroupDragAdapter extends DragSourceAdapter {

    private RequestGroupViewer requestGroupViewer;

    private RequestGroupDragAdapter(RequestGroupViewer requestGroupViewer) {
        this.requestGroupViewer = requestGroupViewer;
    }

    public static void support(RequestGroupViewer requestGroupViewer) {
        // Offers move and copy as well as the default operation; RequestGroupDropAdapter decides
        // how each one is applied.
        int operations = DND.DROP_DEFAULT | DND.DROP_MOVE | DND.DROP_COPY;
        Transfer[] transferTypes = new Transfer[] { LocalSelectionTransfer.getTransfer() };

        requestGroupViewer.getViewer().addDragSupport(operations, transferTypes, new RequestGroupDragAdapter(requestGroupViewer));
    }

    @Override
    public void dragSetData(DragSourceEvent event) {
        super.dragStart(event);
    }

    @Override
    public void dragStart(DragSourceEvent event) {

        TreeViewer viewer = requestGroupViewer.getViewer();

        // Groups in a mixed selection are left out of the payload, so a group plus two requests
        // drags just the two requests.
        List<HttpRequest> selectedRequests = Stream.of(viewer.getStructuredSelection().toArray()).filter(HttpRequest.class::isInstance).map(HttpRequest.class::cast).collect(Collectors.toList());

        if (!selectedRequests.isEmpty()) {
            StructuredSelection selection = new StructuredSelection(selectedRequests);
            // The drop side reads this transfer selection in validateDrop, so it has to be set
            // here before the drag proceeds.
            LocalSelectionTransfer.getTransfer().setSelection(selection);
            event.data = selection;
        } else {
            // Only accept dragging request objects
            event.doit = false;
        }
    }
}
