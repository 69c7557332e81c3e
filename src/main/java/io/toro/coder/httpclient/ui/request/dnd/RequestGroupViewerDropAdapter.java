/*
 * Handles drops onto the request group tree. The first registered adapter that supports the data
 * turns it into new requests, each created through the store. The user then picks a target group
 * in a dialog. The requests are added to that group and saved, and the tree expands to show the
 * group and selects it. Only local transfers are accepted.
 */
package io.toro.coder.httpclient.ui.request.dnd;

import io.toro.coder.core.util.ExceptionUtil;
import io.toro.coder.httpclient.request.HttpRequest;
import io.toro.coder.httpclient.request.group.RequestGroup;
import io.toro.coder.httpclient.store.HttpRequestStore;
import io.toro.coder.httpclient.ui.HttpClientUIPlugin;
import io.toro.coder.httpclient.ui.request.group.RequestGroupRoot;
import io.toro.coder.httpclient.ui.request.group.RequestGroupViewer;
import io.toro.coder.ui.control.builder.LabelBuilder;
import io.toro.coder.ui.dialog.PersistedDialog;
import io.toro.coder.ui.dnd.CoderDNDUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.eclipse.ui.statushandlers.StatusManager;

public class RequestGroupViewerDropAdapter extends ViewerDropAdapter {

    private final RequestGroupViewer requestGroupViewer;
    private final HttpRequestStore requestStore;
    private final RequestDropAdapterManager requestDropAdapterManager;

    public RequestGroupViewerDropAdapter(RequestGroupViewer requestGroupViewer, HttpRequestStore requestStore,
            RequestDropAdapterManager requestDropAdapterManager) {
        super(Objects.requireNonNull(requestGroupViewer, "null requestGroupViewer").getViewer());
        this.requestGroupViewer = requestGroupViewer;
        this.requestStore = Objects.requireNonNull(requestStore, "null requestStore");
        this.requestDropAdapterManager = Objects.requireNonNull(requestDropAdapterManager,
                "null requestDropAdapterManager");
    }

    @Override
    public boolean performDrop(Object data) {
        // Adapters are tried in registration order. One that supports the data but fails to adapt
        // it lets the next one try.
        for (RequestDropAdapter dropAdapter : requestDropAdapterManager.getDropAdapters()) {
            if (dropAdapter.support(data, getCurrentEvent().currentDataType)) {
                List<HttpRequest> requests = new ArrayList<>();
                // Each request the adapter asks for is created in the store and recorded, so that
                // after adaptation all of them can be assigned to one group.
                Supplier<HttpRequest> requestSupplier = () -> {
                    HttpRequest request = requestStore.createRequest();
                    requests.add(request);
                    return request;
                };
                if (dropAdapter.adapt(data, requestSupplier)) {
                    RequestGroupRoot groupRoot = (RequestGroupRoot)requestGroupViewer.getViewer().getInput();
                    RequestGroup selectedGroup = null;
                    // The target may be a request or empty space. Only a group preselects that
                    // group in the dialog.
                    if (getCurrentTarget() instanceof RequestGroup) {
                        selectedGroup = (RequestGroup) getCurrentTarget();
                    }
                    CreateRequestGroup dlg = new CreateRequestGroup(requestGroupViewer.getViewer().getTree().getShell(), requestStore,
                            groupRoot, selectedGroup);
                    if (dlg.open() == Window.OK) {
                        if (dlg.getSelectedGroup() != null) {
                            selectedGroup = dlg.getSelectedGroup();
                            try {
                                // The group is saved with its new requests first. Then each
                                // request gets the group's id and is saved too. An IOException at
                                // any step is logged, shown to the user, and reported as a failed
                                // drop.
                                selectedGroup.getRequests().addAll(requests);
                                requestStore.saveGroup(selectedGroup);
                                for (HttpRequest request : requests) {
                                    request.setGroupId(selectedGroup.getId());
                                    requestStore.saveRequest(request);
                                }
                            } catch (IOException e) {
                                StatusManager.getManager().handle(
                                        ExceptionUtil.toStatus("Failed to add request to group", e),
                                        StatusManager.LOG | StatusManager.SHOW);
                                return false;
                            }
                            requestGroupViewer.getViewer().expandToLevel(selectedGroup, 1);
                            requestGroupViewer.getViewer().setSelection(new StructuredSelection(selectedGroup));
                            return true;
                        }
                    } else {
                        // Cancelling the dialog ends the drop as failed, without trying the other
                        // adapters.
                        return false;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public boolean validateDrop(Object target, int operation, TransferData transferType) {
        // Accepts any target and operation, as long as the transfer is local.
        return CoderDNDUtil.isLocalTransfer(transferType);
    }

    /**
     * Dialog in which the user picks the group that will receive the dropped requests. The Save
     * button is enabled only while a group is chosen.
     */
    private static class CreateRequestGroup extends PersistedDialog {

        /**
         * Starts as the drop target group, which may be null. It is updated from the tree
         * selection and read by the caller after OK.
         */
        private RequestGroup selectedGroup;
        private final RequestGroupRoot requestGroupRoot;
        private final HttpRequestStore requestStore;

        public CreateRequestGroup(Shell parentShell, HttpRequestStore requestStore, RequestGroupRoot requestGroupRoot,
                RequestGroup selectedGroup) {
            super(parentShell);
            this.requestStore = Objects.requireNonNull(requestStore, "null requestStore");
            this.requestGroupRoot = Objects.requireNonNull(requestGroupRoot, "null requestGroupRoot");
            this.selectedGroup = selectedGroup;
        }

        @Override
        protected Control createDialogArea(Composite parent) {
            Composite area = new Composite((Composite) super.createDialogArea(parent), SWT.NONE);
            GridLayoutFactory.fillDefaults().applyTo(area);
            GridDataFactory.fillDefaults().grab(true, true).applyTo(area);

            LabelBuilder.newLabel(area, "Select a group or create a new one:");

            RequestGroupViewer groupViewer = new RequestGroupViewer(area, requestStore, SWT.SINGLE);
            GridDataFactory.fillDefaults().grab(true, true).applyTo(groupViewer.getControl());
            groupViewer.setInput(requestGroupRoot);
            Label saveToLbl = LabelBuilder.newLabel(area).build();
            groupViewer.getViewer().addSelectionChangedListener(e -> {
                ITreeSelection selection = groupViewer.getViewer().getStructuredSelection();
                // Selecting a group uses it. Selecting anything else uses the first segment of its
                // tree path, if that segment is a group. For a request shown under group G, the
                // path is [G, request], so G is chosen.
                if (selection.getFirstElement() instanceof RequestGroup) {
                    this.selectedGroup = (RequestGroup)selection.getFirstElement();
                } else if (!selection.isEmpty()) {
                    TreePath path = selection.getPaths()[0];
                    if (path.getFirstSegment() instanceof RequestGroup) {
                        this.selectedGroup = (RequestGroup)path.getFirstSegment();
                    }
                }
                if (selectedGroup != null) {
                    saveToLbl.setText(new StringBuilder().append("The request(s) will be saved to '")
                            .append(selectedGroup.getName()).append("'").toString());
                } else {
                    saveToLbl.setText("");
                }
                saveToLbl.requestLayout();
                validate();
            });
            // This runs before the button bar is created. The listener's `validate()` finds no OK
            // button here, which is why `validate` checks for null.
            if (selectedGroup != null) {
                groupViewer.getViewer().setSelection(new StructuredSelection(selectedGroup));
            }
            return area;
        }

        @Override
        protected void configureShell(Shell newShell) {
            super.configureShell(newShell);
            newShell.setText("Save Request(s)");
        }

        public RequestGroup getSelectedGroup() {
            return selectedGroup;
        }

        @Override
        protected String getSettingsId() {
            // The class name serves as the settings id returned to the base dialog.
            return getClass().getName();
        }

        @Override
        protected AbstractUIPlugin getPlugin() {
            return HttpClientUIPlugin.getInstance();
        }

        @Override
        protected Point getDefaultDialogSizeSetting() {
            // A 400 by 400 pixel size is given to the base dialog as its default.
            return new Point(400, 400);
        }

        @Override
        protected void createButtonsForButtonBar(Composite parent) {
            createButton(parent, IDialogConstants.OK_ID, "Save", true);
            createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
            // Applies the enabled state once the buttons exist, so OK is disabled when the dialog
            // opens with no group.
            validate();
        }

        private void validate() {
            if (getButton(IDialogConstants.OK_ID) != null) {
                getButton(IDialogConstants.OK_ID).setEnabled(selectedGroup != null);
            }
        }

    }

}
