/*
 * Hosts the HTTP client part: a horizontal sash with a request-group tree on the left and a folder
 * of request editor tabs on the right, both backed by one HttpRequestStore and one
 * RequestGroupRoot. postConstruct loads the groups, reopens tabs recorded in the part's persisted
 * state, and wires menus, selection forwarding, drag and drop and double-click opening. Command
 * handlers reach the view through the part service and call its methods, most of which delegate to
 * the tab folder or the group viewer. persistState records open, dirty, empty and selected tabs so
 * retrievePersistedTab can rebuild them at the next start.
 */
package io.toro.coder.httpclient.ui.view;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableSet;

import io.toro.coder.core.operation.UndoManager;
import io.toro.coder.core.util.ExceptionUtil;
import io.toro.coder.httpclient.execution.HttpRequestExecutor;
import io.toro.coder.httpclient.request.HttpRequest;
import io.toro.coder.httpclient.request.group.RequestGroup;
import io.toro.coder.httpclient.store.HttpRequestStore;
import io.toro.coder.httpclient.ui.header.HttpHeaderRegistry;
import io.toro.coder.httpclient.ui.request.HttpRequestViewer;
import io.toro.coder.httpclient.ui.request.RequestTabFolder;
import io.toro.coder.httpclient.ui.request.RequestTabFolder.RequestTab;
import io.toro.coder.httpclient.ui.request.SaveRequestDialog;
import io.toro.coder.httpclient.ui.request.dnd.RequestDropAdapterManager;
import io.toro.coder.httpclient.ui.request.dnd.RequestGroupViewerDropAdapter;
import io.toro.coder.httpclient.ui.request.dnd.RequestTabFolderDropAdapter;
import io.toro.coder.httpclient.ui.request.group.RequestGroupRoot;
import io.toro.coder.httpclient.ui.request.group.RequestGroupViewer;
import io.toro.coder.httpclient.ui.request.group.dnd.RequestGroupDragAdapter;
import io.toro.coder.httpclient.ui.request.group.dnd.RequestGroupDropAdapter;
import io.toro.coder.httpclient.ui.request.group.dnd.RequestGroupFileDropAdapter;
import io.toro.coder.httpclient.variable.VariableManager;
import io.toro.coder.ui.control.tooltip.CoderToolTipUpdater;
import io.toro.coder.ui.dnd.CompositeDropAdapter;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.e4.ui.di.Focus;
import org.eclipse.e4.ui.di.PersistState;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.menu.MMenuFactory;
import org.eclipse.e4.ui.model.application.ui.menu.MPopupMenu;
import org.eclipse.e4.ui.model.application.ui.menu.MToolBar;
import org.eclipse.e4.ui.services.EMenuService;
import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.statushandlers.StatusManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpClientView implements IAdaptable {

    /**
     * Keys into the MPart persisted-state map; the three tab lists are stored as comma-joined
     * request ids and the selected tab as a single id, written by persistState and read, then
     * cleared, by retrievePersistedTab.
     */
    private static final String KEY_OPENED_TABS = "openedTabs";
    private static final String KEY_DIRTY_TABS = "dirtyTabs";
    private static final String KEY_EMPTY_TABS = "emptyTabs";
    private static final String KEY_SELECTED_TAB = "selectedTab";

    private static final Logger logger = LoggerFactory.getLogger(HttpClientView.class);

    /**
     * One model instance is given both to the group viewer as its input and to the tab folder, so
     * both halves work on the same list of groups.
     */
    private RequestGroupRoot requestGroupRoot;
    private HttpRequestStore requestStore;
    private RequestGroupViewer requestGroupViewer;
    private CoderToolTipUpdater toolTipUpdater;
    private RequestTabFolder requestTabFolder;
    /**
     * Its maximized control decides whether the group tree is visible; see isRequestGroupsVisible
     * and setRequestGroupsVisible.
     */
    private SashForm sashForm;

    @PostConstruct
    public void postConstruct(
            Composite parent,
            MPart part,
            ObjectMapper objMapper,
            HttpRequestStore requestStore,
            VariableManager variableManager,
            HttpHeaderRegistry httpHeaderRegistry,
            HttpRequestExecutor requestExecutor,
            EMenuService menuService,
            ESelectionService selectionService,
            RequestDropAdapterManager requestDropAdapterManager) {
        // Kept for later deletes, duplicates and temporary saves of dirty tabs.
        this.requestStore = requestStore;
        requestGroupRoot = new RequestGroupRoot();

        sashForm = new SashForm(parent, SWT.HORIZONTAL);
        // create left part
        requestGroupViewer = new RequestGroupViewer(sashForm, requestStore, SWT.MULTI);
        requestGroupViewer.setInput(requestGroupRoot);
        // create right part
        requestTabFolder = new RequestTabFolder(sashForm, requestStore, requestExecutor,
                variableManager, httpHeaderRegistry, requestGroupRoot);
        // Weights apply to the two children in creation order, so the group tree gets 20% and the
        // tab folder 80% of the width.
        sashForm.setWeights(new int[] { 20, 80 });

        // retrieve the request groups
        try {
            // A failure to load groups is only logged, so the view still opens with an empty tree
            // and the tab restore below still runs.
            List<RequestGroup> groups = requestStore.getGroups();
            requestGroupRoot.getRequestGroups().addAll(groups);
        } catch (Exception ex) {
            logger.error("Failed to request request groups", ex);
        }

        // restore any tabs that were not closed while quitting
        retrievePersistedTab(part, requestStore);

        // context menu service
        MPopupMenu menu = MMenuFactory.INSTANCE.createPopupMenu();
        // The popup menu's element id matches the id given to registerContextMenu, which ties menu
        // contributions for that id to the group tree control.
        menu.setElementId(HttpClientView.class.getName());
        part.getMenus().add(menu);
        menuService.registerContextMenu(requestGroupViewer.getViewer().getControl(),
                HttpClientView.class.getName());

        // Forwarding the tree selection to the selection service is what lets command handlers see
        // the selected requests and groups.
        requestGroupViewer.getViewer().addSelectionChangedListener(
                e -> selectionService.setSelection(e.getStructuredSelection()));

        // drag adapter
        RequestGroupDragAdapter.support(requestGroupViewer);
        // drop adapter
        CompositeDropAdapter.adapt(requestGroupViewer.getViewer(),
                DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_DEFAULT,
                new Transfer[] { LocalSelectionTransfer.getTransfer(), FileTransfer.getInstance() },
                ImmutableSet.of(
                        new RequestGroupDropAdapter(requestGroupViewer, requestStore),
                        new RequestGroupViewerDropAdapter(requestGroupViewer, requestStore,
                                requestDropAdapterManager),
                        new RequestGroupFileDropAdapter(requestGroupViewer, requestStore)));

        // tool bar
        MToolBar toolBar = MMenuFactory.INSTANCE.createToolBar();
        toolBar.setElementId(HttpClientView.class.getName());
        part.setToolbar(toolBar);

        // Only the first selected element is used, and only a request opens a tab; double-clicking
        // a group opens nothing.
        requestGroupViewer.getViewer().addDoubleClickListener(e -> {
            Object selection = requestGroupViewer.getViewer().getStructuredSelection()
                    .getFirstElement();
            if (selection instanceof HttpRequest) {
                requestTabFolder.openTab((HttpRequest) selection);
            }
        });

        // drop target where requests can be dropped from the request group viewer
        final int operations = DND.DROP_MOVE | DND.DROP_DEFAULT;
        // Unlike the tree, which also takes files and copies, the tab folder accepts only
        // in-workbench selections with move or default operations.
        final Transfer[] transferTypes = { LocalSelectionTransfer.getTransfer() };
        final Control control = requestTabFolder.getControl();
        DropTarget dropTarget = new DropTarget(control, operations);
        dropTarget.setTransfer(transferTypes);
        RequestTabFolderDropAdapter adapter = 
                new RequestTabFolderDropAdapter(requestTabFolder, requestStore, requestDropAdapterManager);
        dropTarget.addDropListener(adapter);
    }

    @PreDestroy
    public void dispose() {
        if (toolTipUpdater != null) {
            toolTipUpdater.dispose();
        }
    }

    public void deleteSelectedGroups() {
        // Nothing is deleted unless the user answers yes; the dialog is parented to the tab
        // folder's shell.
        if (!MessageDialog.openQuestion(requestTabFolder.getControl().getShell(),
                "Delete Request Group(s)",
                "Are you sure you want to delete the selected request group(s)?")) {
            return;
        }
        // Only RequestGroup elements of a mixed selection are deleted; selected requests are
        // filtered out.
        List<RequestGroup> groups = Stream
                .of(requestGroupViewer.getViewer().getStructuredSelection().toArray())
                .filter(RequestGroup.class::isInstance)
                .map(RequestGroup.class::cast)
                .collect(Collectors.toList());
        // For each request of a group, at most the first open tab editing that request id has its
        // group id cleared, so the tab no longer points at the deleted group; the store delete
        // happens before the tree model drops the group.
        for (RequestGroup group : groups) {
            // update any opened tabs that contain a request that is in this group
            group.getRequests().forEach(request -> requestTabFolder.getTabs().stream()
                    .filter(tab -> Objects.equals(tab.getEditedRequest().getId(), request.getId()))
                    .findFirst()
                    .ifPresent(tab -> tab.getEditedRequest().setGroupId("")));
            // delete any data structure in the data store related to this group
            requestStore.deleteGroup(group);
            // remove the group from the group viewer
            requestGroupRoot.getRequestGroups().remove(group);
        }
    }

    /**
     * Package-private entry used by EditRequestHandler and by duplicateSelectedRequest.
     */
    void openTab(HttpRequest httpRequest) {
        requestTabFolder.openTab(httpRequest);
    }

    public void restoreTab(HttpRequest originalRequest, HttpRequest httpRequest) {
        // Called by AbstractInvokeInHttpClientHandler with a clone taken before filling and the
        // filled request; marking the tab dirty makes the generated content count as unsaved.
        requestTabFolder.restoreTab(originalRequest, httpRequest).setDirty(true);
    }

    void duplicateSelectedRequest() {
        Object selection = requestGroupViewer.getViewer().getStructuredSelection().getFirstElement();
        // Works on the first selected element only and returns quietly when it is not a request.
        if (!(selection instanceof HttpRequest)) {
            return;
        }
        // create a duplicated request
        HttpRequest duplicatedHttpRequest = requestStore.cloneRequest((HttpRequest) selection);

        // open the save request dialog
        SaveRequestDialog dlg = new SaveRequestDialog(requestTabFolder.getControl().getShell(),
                requestStore, requestGroupRoot,
                duplicatedHttpRequest.getName(), duplicatedHttpRequest.getDescription());
        // Cancelling returns before anything below is saved or opened.
        if (dlg.open() != Window.OK) {
            return;
        }
        // The request is saved before the group that lists it, and the tab opens only after both
        // saves succeed; an IOException is logged and shown to the user instead.
        try {
            // set required properties
            duplicatedHttpRequest.setName(dlg.getName());
            duplicatedHttpRequest.setDescription(dlg.getDescription());
            duplicatedHttpRequest.setGroupId(dlg.getSelectedGroup().getId());
            requestStore.saveRequest(duplicatedHttpRequest);
            dlg.getSelectedGroup().getRequests().add(duplicatedHttpRequest);
            requestStore.saveGroup(dlg.getSelectedGroup());
            // open tab with the duplicated request
            openTab(duplicatedHttpRequest);
        } catch (IOException e) {
            StatusManager.getManager().handle(
                    ExceptionUtil.toStatus("Failed to duplicate request", e),
                    StatusManager.LOG | StatusManager.SHOW);
        }
    }

    public void addRequestGroup() {
        requestGroupViewer.addRequestGroup();
    }

    public void closeSelectedRequest() {
        requestTabFolder.closeSelectedTab();
    }

    public void closeOtherRequests() {
        requestTabFolder.closeOtherTabs();
    }

    public void closeAllRequests() {
        requestTabFolder.closeAllTabs();
    }

    public boolean isRequestGroupsVisible() {
        // No maximized control means both sash children are shown, so the group tree is visible.
        return sashForm.getMaximizedControl() == null;
    }

    public void setRequestGroupsVisible(boolean visible) {
        // Hiding maximizes the tab folder so it fills the sash; passing null brings both halves
        // back.
        sashForm.setMaximizedControl(visible ? null : requestTabFolder.getControl());
    }

    public void saveSelectedTab() {
        requestTabFolder.saveSelectedTab();
    }

    public void sendRequest() {
        // Does nothing when no tab is selected.
        requestTabFolder.getSelectedTab()
                .ifPresent(tab -> tab.getHttpRequestViewer().sendRequest());
    }

    @Focus
    public void focus() {
        // Focus goes to the tab folder when at least one tab is open, otherwise to the group tree;
        // the null checks cover a focus call before postConstruct has built the controls.
        if (requestTabFolder != null && !requestTabFolder.getTabs().isEmpty()) {
            requestTabFolder.getControl().setFocus();
        } else if (requestGroupViewer != null) {
            requestGroupViewer.getControl().setFocus();
        }
    }

    @Override
    public <T> T getAdapter(Class<T> adapter) {
        // Only UndoManager is adapted: it is the selected tab viewer's undo manager, or null when
        // no tab is selected; every other type yields null.
        if (adapter == UndoManager.class) {
            return adapter.cast(requestTabFolder.getSelectedTab()
                    .map(RequestTab::getHttpRequestViewer).map(HttpRequestViewer::getUndoManager)
                    .orElse(null));
        }
        return null;
    }

    @PersistState
    public void persistState(MPart part) {
        // Example: tabs A (clean) and B (dirty and empty) with B selected store openedTabs "A,B",
        // dirtyTabs "B", emptyTabs "B" and selectedTab "B". LinkedHashSet keeps tab order and
        // drops repeated ids.
        Map<String, String> persistedState = part.getPersistedState();
        Set<String> openedTabs = new LinkedHashSet<>();
        Set<String> dirtyTabs = new LinkedHashSet<>();
        Set<String> emptyTabs = new LinkedHashSet<>();
        for (RequestTab tab : requestTabFolder.getTabs()) {
            String id = tab.getEditedRequest().getId();
            // every tab, even unsaved requests, have their id added to the
            // persistedState - this ensures we can always retrieve the temporary files
            openedTabs.add(id);
            if (tab.isDirty()) {
                dirtyTabs.add(id);
                try {
                    // A failed temporary save is logged and the id still stays in dirtyTabs.
                    requestStore.temporarySave(tab.getEditedRequest());
                } catch (IOException e) {
                    logger.error(String.format("Failed to save dirty tab with id '%s'", id), e);
                }
            }
            if (tab.isEmptyTab()) {
                emptyTabs.add(id);
            }
        }
        // When no tab is selected the selected-tab key is not written, so the map keeps whatever
        // value it already held.
        requestTabFolder.getSelectedTab().ifPresent(
                tab -> persistedState.put(KEY_SELECTED_TAB, tab.getEditedRequest().getId()));
        persistedState.put(KEY_OPENED_TABS, String.join(",", openedTabs.toArray(new String[0])));
        persistedState.put(KEY_DIRTY_TABS, String.join(",", dirtyTabs.toArray(new String[0])));
        persistedState.put(KEY_EMPTY_TABS, String.join(",", emptyTabs.toArray(new String[0])));
    }

    private void retrievePersistedTab(MPart part, HttpRequestStore requestStore) {
        Map<String, String> persistedState = part.getPersistedState();
        // A missing key defaults to "", and splitting "" gives a one-element array holding an
        // empty string, so that empty id is looked up like any other.
        Set<String> openedTabs = new LinkedHashSet<>(
                Arrays.asList(persistedState.getOrDefault(KEY_OPENED_TABS, "").split(",")));
        Set<String> dirtyTabs = new LinkedHashSet<>(
                Arrays.asList(persistedState.getOrDefault(KEY_DIRTY_TABS, "").split(",")));
        Set<String> emptyTabs = new LinkedHashSet<>(
                Arrays.asList(persistedState.getOrDefault(KEY_EMPTY_TABS, "").split(",")));
        String selectedTab = persistedState.getOrDefault(KEY_SELECTED_TAB, "");

        // reopen each tabs in the order as they were persisted
        for (String openedTab : openedTabs) {
            RequestTab tab = null;
            // A dirty tab comes back from its temporary copy paired with the stored original, so
            // the tab can still tell edits from saved state; with no temporary copy the tab is not
            // reopened.
            if (dirtyTabs.contains(openedTab)) {
                // if this tab was dirty, reopen with its temporary file
                HttpRequest request = requestStore
                        .findTemporaryRequest(openedTab)
                        .orElse(null);
                if (request != null) {
                    HttpRequest originalRequest =
                            requestStore.findRequest(request.getId())
                                    // original request was not found - create a new one
                                    .orElseGet(requestStore::createRequest);
                    // When no stored original exists, the new request takes the edited request's
                    // id so both halves of the pair share one id.
                    originalRequest.setId(request.getId());
                    tab = requestTabFolder.restoreTab(originalRequest, request);
                    tab.setDirty(true);
                }
            } else {
                // set the tab to be opened
                HttpRequest request = requestStore
                        .findRequest(openedTab)
                        .orElse(null);
                // A clean tab whose request is no longer in the store is not reopened.
                if (request != null) {
                    tab = requestTabFolder.openTab(request);
                }
            }
            // The empty flag is applied only to tabs that were actually reopened.
            if (tab != null && emptyTabs.contains(openedTab)) {
                // restore the state of this tab
                tab.setEmptyTab(true);
            }
        }

        // Selection is restored by id after all tabs exist; a blank id leaves the folder's default
        // selection.
        if (StringUtils.isNotBlank(selectedTab)) {
            requestTabFolder.selectTab(selectedTab);
        }

        // Clearing makes the saved state single-use; persistState writes a fresh copy at the next
        // save.
        persistedState.clear();
    }

}
