/*
 * Handles drops of dragged HTTP requests onto the request tree, moving or copying them into a
 * group and persisting each group and request it changes. validateDrop accepts only a local
 * selection whose first element is a request, dropped over a group or request row. performDrop
 * packs the viewer's input, target, operation and location into a DropEvent and passes it to the
 * static performHttpRequestDrop, which needs no viewer and returns the placed requests so the
 * caller can select them. getTargetGroupId and getInsertionIndex turn the hovered row and drop
 * location into a group and a position in that group's request list.
 */
package io.toro.coder.httpclient.ui.request.group.dnd;

import io.toro.coder.core.util.ExceptionUtil;
import io.toro.coder.httpclient.request.HttpRequest;
import io.toro.coder.httpclient.request.group.RequestGroup;
import io.toro.coder.httpclient.store.HttpRequestStore;
import io.toro.coder.httpclient.ui.request.group.RequestGroupRoot;
import io.toro.coder.httpclient.ui.request.group.RequestGroupViewer;
import io.toro.coder.ui.dnd.CoderDNDUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.ui.statushandlers.StatusManager;

public class RequestGroupDropAdapter extends ViewerDropAdapter {

    private final HttpRequestStore requestStore;
    private final RequestGroupViewer requestGroupViewer;

    public RequestGroupDropAdapter(RequestGroupViewer requestGroupViewer, HttpRequestStore requestStore) {
        super(Objects.requireNonNull(requestGroupViewer, "null requestGroupViewer").getViewer());
        this.requestGroupViewer = requestGroupViewer;
        this.requestStore = Objects.requireNonNull(requestStore, "null requestStore");
    }

    public static void support(RequestGroupViewer requestGroupViewer, HttpRequestStore requestStore) {
        int operations = DND.DROP_DEFAULT | DND.DROP_MOVE | DND.DROP_COPY;
        Transfer[] transferTypes = new Transfer[] { LocalSelectionTransfer.getTransfer() };

        requestGroupViewer.getViewer().addDropSupport(operations, transferTypes, new RequestGroupDropAdapter(requestGroupViewer, requestStore));
    }

    @Override
    public boolean performDrop(Object data) {
        // Drops are refused until the viewer's input is a RequestGroupRoot.
        Object input = getViewer().getInput();
        if (!(input instanceof RequestGroupRoot)) {
            return false;
        }

        RequestGroupRoot requestGroupRoot = (RequestGroupRoot) input;
        DropEvent dropEvent = new DropEvent.Builder().dropData(data).currentTarget(getCurrentTarget()).requestGroupRoot(requestGroupRoot).dropOperation(getCurrentOperation()).dropLocation(getCurrentLocation()).build();

        List<HttpRequest> droppedRequest = performHttpRequestDrop(requestStore, dropEvent);
        // An empty result means nothing was placed, so the drop reports failure and the selection
        // is left alone.
        if (!droppedRequest.isEmpty()) {
            StructuredSelection selection = new StructuredSelection(droppedRequest);
            requestGroupViewer.getViewer().setSelection(selection);

            return true;
        }
        return false;
    }

    @Override
    public boolean validateDrop(Object target, int operation, TransferData transferType) {
        if (!CoderDNDUtil.isLocalTransfer(transferType)) {
            return false;
        }

        ISelection selection = LocalSelectionTransfer.getTransfer().getSelection();

        // Empty space and other element types cannot receive requests.
        if (!(target instanceof RequestGroup) && !(target instanceof HttpRequest)) {
            return false;
        }

        // Only the first element is checked here; non-request elements later in the selection are
        // skipped during the drop itself.
        if (!(selection instanceof IStructuredSelection) || !(((IStructuredSelection) selection).getFirstElement() instanceof HttpRequest)) {
            return false;
        }

        return true;
    }

    /**
     * Public and static so a drop can be carried out from a DropEvent alone. The steps run in a
     * fixed order: resolve the target group, remove moved requests from their old groups, insert
     * at the computed index, save each request, then save each modified group. A failed save is
     * reported for that item and does not stop the rest.
     */
    public static List<HttpRequest> performHttpRequestDrop(HttpRequestStore requestStore, DropEvent dropEvent) {
        if (!(dropEvent.getDropData() instanceof IStructuredSelection)) {
            return Collections.emptyList();
        }

        Objects.requireNonNull(requestStore, "null requestStore");

        String targetGroupId = getTargetGroupId(dropEvent.getCurrentTarget(), dropEvent.getRequestGroupRoot(), dropEvent.getDropLocation());
        if (StringUtils.isBlank(targetGroupId)) {
            return Collections.emptyList();
        }

        // Looked up by id in the root's list rather than taken from the target, because a request
        // target supplies only its group id.
        RequestGroup targetGroup = dropEvent.getRequestGroupRoot().getRequestGroups().stream().filter(group -> Objects.equals(group.getId(), targetGroupId)).findFirst().orElse(null);
        IStructuredSelection selection = (IStructuredSelection) dropEvent.getDropData();
        if (selection.isEmpty()) {
            return Collections.emptyList();
        }
        // Requests moved onto one of themselves stay where they are.
        if (CoderDNDUtil.isDropMove(dropEvent.getDropOperation()) && selection.toList().contains(dropEvent.getCurrentTarget())) {
            return Collections.emptyList();
        }

        List<HttpRequest> droppedRequest = new ArrayList<>();

        Object[] elements = selection.toArray();
        List<RequestGroup> modifiedGroups = new ArrayList<>();
        // The target group is always saved, even on a copy where no source group changes.
        modifiedGroups.add(targetGroup);

        // Remove from source request group(s)
        if (CoderDNDUtil.isDropMove(dropEvent.getDropOperation())) {
            // A request is removed from the group whose id equals the request's group id, and that
            // group is then marked for saving.
            for (RequestGroup group : dropEvent.getRequestGroupRoot().getRequestGroups()) {
                for (Object element : elements) {
                    if (!(element instanceof HttpRequest)) {
                        continue;
                    }
                    HttpRequest request = (HttpRequest) element;
                    if (Objects.equals(request.getGroupId(), group.getId())) {
                        group.getRequests().remove(request);
                        modifiedGroups.add(group);
                    }
                }
            }
        }

        // Removal runs first, so a move within one group indexes the list without the moved
        // requests. For example, moving A after C in [A, B, C] first leaves [B, C], then inserts
        // at index 2, giving [B, C, A].
        int insertionIndex = getInsertionIndex(targetGroup.getRequests(), dropEvent.getCurrentTarget(), dropEvent.getDropLocation());

        for (Object element : elements) {
            if (!(element instanceof HttpRequest)) {
                continue;
            }
            HttpRequest request = (HttpRequest) element;
            // On a copy the store's clone is inserted and returned instead, and the original stays
            // in its group.
            if (CoderDNDUtil.isDropCopy(dropEvent.getDropOperation())) {
                request = requestStore.cloneRequest(request);
            }

            // The group id is set before saving so the stored request points at its new group.
            request.setGroupId(targetGroupId);

            targetGroup.getRequests().add(insertionIndex, request);
            droppedRequest.add(request);
            // Advancing the index keeps dropped requests in selection order; X and Y dropped at
            // index 1 land at 1 and 2.
            insertionIndex++;

            try {
                requestStore.saveRequest(request);
            } catch (IOException e) {
                StatusManager.getManager().handle(ExceptionUtil.createMultiStatus("Failed to save request", e), StatusManager.LOG | StatusManager.SHOW);
            }

        }

        for (RequestGroup group : modifiedGroups) {
            try {
                requestStore.saveGroup(group);
            } catch (IOException e) {
                StatusManager.getManager().handle(ExceptionUtil.createMultiStatus("Failed to save group", e), StatusManager.LOG | StatusManager.SHOW);
            }
        }
        return droppedRequest;
    }

    /**
     * Resolves against groups sorted by name, the same order RequestGroupComparator displays, so a
     * drop just above a group lands in the group shown above it. With Alpha, Beta and Gamma, a
     * drop before Beta picks Alpha, while a drop before Alpha stays in Alpha. A request target
     * yields its own group id; anything else yields an empty string, which the caller treats as no
     * target.
     */
    private static String getTargetGroupId(Object currentTarget, RequestGroupRoot requestGroupRoot, int dropLocation) {
        if (currentTarget instanceof RequestGroup) {
            RequestGroup requestGroup = (RequestGroup) currentTarget;

            List<RequestGroup> sortedGroups = requestGroupRoot.getRequestGroups().stream().sorted(Comparator.comparing(RequestGroup::getName)).collect(Collectors.toList());
            int groupIndex = sortedGroups.indexOf(requestGroup);
            if (dropLocation == LOCATION_BEFORE && groupIndex > 0) {
                requestGroup = sortedGroups.get(groupIndex - 1);
            }
            return requestGroup.getId();
        } else if (currentTarget instanceof HttpRequest) {
            return ((HttpRequest) currentTarget).getGroupId();
        }
        return "";
    }

    /**
     * Defaults to the end of the list, or 0 when the list is empty; a group target keeps that
     * default. Over a request, the index is that request's position, plus one when dropping after
     * or on it: with [A, B, C], before B gives 1 and on B gives 2. A request not in the list makes
     * indexOf return -1, which ends up as 0.
     */
    private static int getInsertionIndex(List<HttpRequest> requests, Object target, int dropLocation) {
        int index = 0;

        if (!requests.isEmpty()) {
            index = requests.size();
        }

        if (target instanceof HttpRequest) {
            HttpRequest targetRequest = (HttpRequest) target;
            index = requests.indexOf(targetRequest);
            if (dropLocation == LOCATION_AFTER || dropLocation == LOCATION_ON) {
                index++;
            }
        }

        if (index < 0) {
            index = 0;
        } else if (index > requests.size()) {
            index = requests.size() - 1;
        }
        return index;
    }

    /**
     * Immutable bundle of the drop inputs, so performHttpRequestDrop does not depend on
     * ViewerDropAdapter state. toBuilder copies it so a single field can be changed.
     */
    public static class DropEvent {

        private final Object dropData;
        private final Object currentTarget;
        private final RequestGroupRoot requestGroupRoot;
        private final int dropOperation;
        private final int dropLocation;

        public DropEvent(Object dropData, Object currentTarget, RequestGroupRoot requestGroupRoot, int dropOperation, int dropLocation) {
            this.dropData = dropData;
            this.currentTarget = currentTarget;
            this.requestGroupRoot = requestGroupRoot;
            this.dropOperation = dropOperation;
            this.dropLocation = dropLocation;
        }

        public Object getDropData() {
            return dropData;
        }

        public Object getCurrentTarget() {
            return currentTarget;
        }

        public RequestGroupRoot getRequestGroupRoot() {
            return requestGroupRoot;
        }

        public int getDropOperation() {
            return dropOperation;
        }

        public int getDropLocation() {
            return dropLocation;
        }

        public Builder toBuilder() {
            return new Builder().dropData(dropData).currentTarget(currentTarget).requestGroupRoot(requestGroupRoot).dropOperation(dropOperation).dropLocation(dropLocation);
        }

        /**
         * Fields that are never set stay null or 0, and build does no checking.
         */
        public static class Builder {
            private Object dropData;
            private Object currentTarget;
            private RequestGroupRoot requestGroupRoot;
            private int dropOperation;
            private int dropLocation;

            public Builder dropData(Object dropData) {
                this.dropData = dropData;
                return this;
            }

            public Builder currentTarget(Object currentTarget) {
                this.currentTarget = currentTarget;
                return this;
            }

            public Builder requestGroupRoot(RequestGroupRoot requestGroupRoot) {
                this.requestGroupRoot = requestGroupRoot;
                return this;
            }

            public Builder dropOperation(int dropOperation) {
                this.dropOperation = dropOperation;
                return this;
            }

            public Builder dropLocation(int dropLocation) {
                this.dropLocation = dropLocation;
                return this;
            }

            public DropEvent build() {
                DropEvent event = new DropEvent(dropData, currentTarget, requestGroupRoot, dropOperation, dropLocation);
                return event;
            }

        }

    }

}
