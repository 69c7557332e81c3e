/*
 * Manages a tabbed editor of HTTP requests: each request tab pairs a CTabItem and an
 * HttpRequestViewer with a RequestTab that keeps the stored request and an edited clone, and
 * compares the two to track unsaved changes. A trailing "add" tab always sits last, and selecting
 * it opens a new blank tab. Closing a tab, whether from its close button, the context menu or the
 * public close methods, ends in closeTab or closeTabs, which ask through SaveTabDialog whether to
 * save dirty tabs. Saving goes through saveTab, which picks a RequestGroup from groupRoot, writes
 * through the HttpRequestStore and puts the saved copy back into that group.
 */
package io.toro.coder.httpclient.ui.request;

import com.google.common.collect.ImmutableList;

import io.toro.coder.core.databind.model.ModelPropertyChangeEvent;
import io.toro.coder.core.databind.model.ModelPropertyChangeListener;
import io.toro.coder.core.util.ExceptionUtil;
import io.toro.coder.httpclient.execution.HttpRequestExecutor;
import io.toro.coder.httpclient.request.HttpRequest;
import io.toro.coder.httpclient.request.group.RequestGroup;
import io.toro.coder.httpclient.request.pair.NameValuePair;
import io.toro.coder.httpclient.store.HttpRequestStore;
import io.toro.coder.httpclient.ui.header.HttpHeaderRegistry;
import io.toro.coder.httpclient.ui.request.group.RequestGroupRoot;
import io.toro.coder.httpclient.variable.VariableManager;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.coder.ui.control.builder.LabelBuilder;
import io.toro.coder.ui.util.ActionUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabFolder2Adapter;
import org.eclipse.swt.custom.CTabFolderEvent;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.statushandlers.StatusManager;

public class RequestTabFolder {

  private HttpRequestStore requestStore;
  private HttpRequestExecutor requestExecutor;
  private VariableManager variableManager;
  private HttpHeaderRegistry httpHeaderRegistry;
  private RequestGroupRoot groupRoot;

  /**
   * Holds one entry per request tab, in the same order as the folder's items, so a folder index
   * below tabs.size() is also an index into this list; the add tab's index equals tabs.size().
   */
  private List<RequestTab> tabs;
  private CTabFolder tabFolder;
  /**
   * Created before any request tab, so every request tab is later inserted in front of it and it
   * stays the last item.
   */
  private CTabItem addTab;

  /**
   * Only requestExecutor is not checked for null; it is passed as-is to each new
   * HttpRequestViewer.
   */
  public RequestTabFolder(Composite parent, HttpRequestStore requestStore,
      HttpRequestExecutor requestExecutor, VariableManager variableManager,
      HttpHeaderRegistry httpHeaderRegistry, RequestGroupRoot groupRoot) {
    this.requestStore = Objects.requireNonNull(requestStore, "null requestStore");
    this.variableManager = Objects.requireNonNull(variableManager, "null variableManager");
    this.httpHeaderRegistry = Objects.requireNonNull(httpHeaderRegistry, "null httpHeaderRegistry");
    this.groupRoot = Objects.requireNonNull(groupRoot, "null groupRoot");
    this.requestExecutor = requestExecutor;
    this.tabs = new ArrayList<>();
    tabFolder = new CTabFolder(parent, SWT.NONE);
    tabFolder.setUnselectedCloseVisible(true);
    addTab = new CTabItem(tabFolder, SWT.NONE);
    addTab.setImage(CoderUIPlugin.getImage(Images.ADD));
    tabFolder.addCTabFolder2Listener(new CTabFolder2Adapter() {
      @Override
      public void close(CTabFolderEvent event) {
        // A false result from closeTab, when the user cancels or the save fails, vetoes the close
        // through event.doit.
        tabs.stream().filter(tab -> tab.tabItem == event.item).findFirst()
            .ifPresent(tab -> event.doit = closeTab(tab));
      }
    });
    final MenuManager menuMngr = new MenuManager();
    // The menu is rebuilt each time it is shown, so its actions always match the tab under the
    // cursor.
    menuMngr.setRemoveAllWhenShown(true);
    menuMngr.addMenuListener(mngr -> {
      final Point point = tabFolder.toControl(Display.getDefault().getCursorLocation());
      final CTabItem item = tabFolder.getItem(point);
      CTabItem left = null;
      CTabItem right = null;
      // The last request tab is at itemCount - 2 because the add tab is last; with items [A, B, +]
      // the count is 3, so left is A and right is B.
      if (tabFolder.getItemCount() > 1) {
        left = tabFolder.getItem(0);
        right = tabFolder.getItem(tabFolder.getItemCount() - 2);
      }
      if (item != null && item != addTab) {
        mngr.add(ActionUtil.newAction("Duplicate").onRun(() -> duplicateTab(item)).build());
        // The single clean blank tab hides its close button, so for it only Duplicate is offered.
        if (item.getShowClose()) {
          mngr.add(ActionUtil.newAction("Close").onRun(() -> closeTab(item)).build());
          mngr.add(ActionUtil.newAction("Close Others").onRun(() -> closeOtherTabs(item)).build());
          if (item != left) {
            mngr.add(ActionUtil.newAction("Close Tabs to the Left")
                .onRun(() -> closeTabsToTheLeft(item)).build());
          }
          if (item != right) {
            mngr.add(ActionUtil.newAction("Close Tabs to the Right")
                .onRun(() -> closeTabsToTheRight(item)).build());
          }
          mngr.add(new Separator("close"));
          mngr.add(ActionUtil.newAction("Close All").onRun(this::closeAllTabs).build());
        }
      }
    });
    tabFolder.setMenu(menuMngr.createContextMenu(tabFolder));
    tabFolder.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
      if (tabFolder.getSelection() == addTab) {
        // Opened with ignoreEmptyTab set, so this always inserts a new item rather than reusing a
        // blank tab.
        addEmptyTab();
      }
    }));
    // Leaves one blank tab, at index 0, in front of the add tab.
    addEmptyTab();
    tabFolder.setSelection(0);
    // Lets tabs refresh their dirty state when a group's request list changes.
    groupRoot.addModelPropertyChangeListener("changed",
        this::handleGroupChanged);
  }

  public Control getControl() {
    return tabFolder;
  }

  public List<RequestTab> getTabs() {
    return Collections.unmodifiableList(this.tabs);
  }

  public RequestTab openTab(HttpRequest httpRequest) {
    return openTab(httpRequest, false);
  }

  /**
   * The dirty flag is not recomputed here, so it keeps the value computed against httpRequest
   * until the next model change, setDirty or setEmptyTab.
   */
  public RequestTab restoreTab(HttpRequest oldHttpRequest, HttpRequest httpRequest) {
    final RequestTab tab = openTab(httpRequest, false);
    tab.setOriginalRequest(oldHttpRequest);
    return tab;
  }

  public void saveSelectedTab() {
    // The add tab's index equals tabs.size(), so when it is selected nothing is saved.
    if (tabFolder.getSelectionIndex() >= 0 && tabFolder.getSelectionIndex() < tabs.size()) {
      saveTab(tabs.get(tabFolder.getSelectionIndex()));
    }
  }

  public Optional<RequestTab> getSelectedTab() {
    if (tabFolder.getSelectionIndex() >= 0 && tabFolder.getSelectionIndex() < tabs.size()) {
      return Optional.of(tabs.get(tabFolder.getSelectionIndex()));
    }
    return Optional.empty();
  }

  /**
   * Select the {@link RequestTab} with a {@link HttpRequest} with this id.
   *
   * @param requestId the request id
   */
  public void selectTab(String requestId) {
    // Matches on the edited request's id, while openTab matches on the original's id; when nothing
    // matches the selection is unchanged.
    int index = 0;
    for (final RequestTab tab : tabs) {
      if (Objects.equals(tab.getEditedRequest().getId(), requestId)) {
        tabFolder.setSelection(index);
        break;
      }
      index++;

    }
  }

  private void addEmptyTab() {
    // Each blank tab starts with a Content-Type of text/plain; setEmptyTab then recomputes its
    // dirty state and close button.
    final HttpRequest emptyRequest = requestStore.createRequest();
    emptyRequest.getHeaders()
        .add(new NameValuePair("Content-Type", "text/plain", NameValuePair.PairType.HEADER));
    final RequestTab tab =  openTab(emptyRequest, true);
    tab.setEmptyTab(true);
  }

  /**
   * Returns the existing tab when one already shows a request with this id; otherwise it fills a
   * clean blank tab, unless ignoreEmptyTab is set, or inserts a new item in front of the add tab.
   */
  private RequestTab openTab(HttpRequest httpRequest, boolean ignoreEmptyTab) {
    int index = 0;
    // Check if exist a tab for this request
    for (final RequestTab tab : tabs) {
      if (Objects.equals(tab.originalRequest.getId(), httpRequest.getId())) {
        tabFolder.setSelection(index);
        tab.getHttpRequestViewer().getControl().setFocus();
        return tab;
      }
      index++;
    }
    // No tabs or we have to add a new tab
    index = 0;
    // Position just in front of the add tab; with items [A, +] this is 1.
    if (tabFolder.getItemCount() != 0) {
      index = tabFolder.getItemCount() - 1;
    }

    // Check if an empty tab exists so we can reuse it rather than create a one
    final RequestTab emptyTab = tabs.stream().filter((t) -> t.emptyTab && !t.dirty).findFirst()
        .orElse(null);
    if (emptyTab != null && !ignoreEmptyTab) {
      // The new RequestTab takes over the blank tab's item and viewer, and its constructor binds
      // the viewer to the new edited request.
      final RequestTab tab = new RequestTab(this, emptyTab.tabItem, emptyTab.httpRequestViewer,
          httpRequest);
      tab.tabItem.setShowClose(true);
      index = tabs.indexOf(emptyTab);
      // Replacing at the same index keeps tabs aligned with the folder items.
      tabs.set(index, tab);
      // Force selection as it started empty
      tabFolder.setSelection(index);
      tab.getHttpRequestViewer().getControl().setFocus();
      updateEmptyTabs();
      return tab;
    }

    // No existing empty tabs or we don't want an empty tab, so open a new one
    final CTabItem tabItem = new CTabItem(tabFolder, SWT.CLOSE, index);
    final HttpRequestViewer httpRequestViewer = new HttpRequestViewer(tabFolder, requestExecutor,
        variableManager, httpHeaderRegistry);
    tabItem.setControl(httpRequestViewer.getControl());
    final RequestTab tab = new RequestTab(this, tabItem, httpRequestViewer, httpRequest);
    tabs.add(tab);
    tabFolder.setSelection(index);
    tab.getHttpRequestViewer().getControl().setFocus();
    updateEmptyTabs();
    return tab;
  }

  /**
   * A clean blank tab can be closed only while another tab exists, so the folder never closes its
   * last blank tab this way.
   */
  private void updateEmptyTabs() {
    tabs.stream().filter(tab -> tab.emptyTab && !tab.dirty)
        .forEach(tab -> tab.tabItem.setShowClose(tabs.size() > 1));
  }

  private void closeTabsToTheRight(CTabItem item) {
    // Obtain tabs to close
    int itemIndex = -1;
    // Stops before the add tab; for [A, B, C, +] and item B, itemIndex becomes 2 and only C is
    // collected, while for item C the list stays empty.
    for (int i = 0, max = tabFolder.getItemCount() - 1; i < max; i++) {
      if (tabFolder.getItem(i) == item) {
        itemIndex = i + 1;
        break;
      }
    }
    if (itemIndex >= 0) {
      final List<CTabItem> closeList = new ArrayList<>();
      for (int i = itemIndex, max = tabFolder.getItemCount() - 1; i < max; i++) {
        closeList.add(tabFolder.getItem(i));
      }
      closeTabItems(closeList);
    }
  }

  private void closeTabsToTheLeft(CTabItem item) {
    // Obtain tabs to close
    int itemIndex = -1;
    // Scans every item, the add tab included; closeTabItems ignores any item that has no
    // RequestTab.
    for (int i = tabFolder.getItemCount() - 1; i >= 0; i--) {
      if (tabFolder.getItem(i) == item) {
        itemIndex = i;
        break;
      }
    }
    if (itemIndex >= 0) {
      final List<CTabItem> closeList = new ArrayList<>();
      for (int i = 0; i < itemIndex; i++) {
        closeList.add(tabFolder.getItem(i));
      }
      closeTabItems(closeList);
    }
  }

  public void closeSelectedTab() {
    getSelectedTab().ifPresent(this::closeTab);
  }

  public void closeOtherTabs() {
    getSelectedTab().ifPresent(tab -> closeOtherTabs(tab.tabItem));
  }

  public void closeAllTabs() {
    // A copy is passed because closeTabs removes entries from the field while it iterates.
    closeTabs(ImmutableList.copyOf(tabs));
  }

  private void closeOtherTabs(CTabItem item) {
    closeTabs(ImmutableList.copyOf(tabs).stream().filter(t -> t.tabItem != item)
        .collect(Collectors.toList()));
  }

  private void closeTab(CTabItem item) {
    tabs.stream().filter(tab -> tab.tabItem == item).findFirst().ifPresent(this::closeTab);
  }

  /**
   * Items without a RequestTab, such as the add tab, map to null and are dropped.
   */
  private void closeTabItems(List<CTabItem> items) {
    closeTabs(items.stream().map(item -> tabs.stream()
        .filter(tab -> tab.tabItem == item)
        .findFirst().orElse(null))
        .filter(Objects::nonNull)
        .collect(Collectors.toList()));
  }

  /**
   * Returns true when the tab was removed; a dirty tab is kept when the user cancels or chooses
   * Save and the save fails, and Don't Save discards its changes.
   */
  private boolean closeTab(RequestTab tab) {
    if (tab.dirty) {
      final SaveTabDialog dlg = new SaveTabDialog(tabFolder.getShell(), tab.getTabName(), false);
      final int result = dlg.open();
      if (result == IDialogConstants.CANCEL_ID) {
        return false;
      } else if (result == IDialogConstants.OK_ID && !saveTab(tab)) {
        return false;
      }
    }
    tabs.remove(tab);
    tab.dispose();
    updateEmptyTabs();
    return true;
  }

  /**
   * The parameter shadows the field, hence this.tabs for removals; a single tab gets the dialog
   * without "Don't Save All".
   */
  private boolean closeTabs(List<RequestTab> tabs) {
    if (tabs.size() == 1) {
      return closeTab(tabs.get(0));
    }
    boolean noSave = false;
    for (final RequestTab tab : tabs) {
      // After "Don't Save All", the remaining dirty tabs close without asking.
      if (!noSave && tab.dirty) {
        final SaveTabDialog dlg = new SaveTabDialog(tabFolder.getShell(), tab.getTabName(),
            tabs.size() > 1);
        final int result = dlg.open();
        if (result == IDialogConstants.OK_ID && saveTab(tab)) {
          this.tabs.remove(tab);
          tab.dispose();
          continue;
        } else if (result == SaveTabDialog.DONT_SAVE_ALL) {
          noSave = true;
        } else if (result == IDialogConstants.CANCEL_ID || result == IDialogConstants.OK_ID) {
          // Cancel, or a save that failed or was cancelled, keeps this tab and the ones after it.
          return false;
        }
      }
      // Reached for clean tabs, for Don't Save, for "Don't Save All" and for every tab after it.
      this.tabs.remove(tab);
      tab.dispose();
    }
    updateEmptyTabs();
    return true;
  }

  /**
   * Returns true only when the request itself was written; a clean tab is reported as not saved.
   */
  private boolean saveTab(RequestTab tab) {
    if (!tab.dirty) {
      return false;
    }
    // The request is saved into the group the tree lists it in. When no group lists it (it was never
    // stored in a group, or it or its group was deleted), the user is asked for a name, description
    // and target group before the request itself is saved.
    final Optional<RequestGroup> listedIn = groupRoot.getRequestGroups().stream().filter(g -> g.getRequests()
        .stream().anyMatch(r -> Objects.equals(r.getId(), tab.originalRequest.getId()))).findFirst();
    // The edited copy takes the id of the listing group, so its group id matches the tree.
    listedIn.ifPresent(g -> tab.editedRequest.setGroupId(g.getId()));
    if (!listedIn.isPresent()) {
      final SaveRequestDialog dlg = new SaveRequestDialog(tabFolder.getShell(), requestStore,
          groupRoot, tab.editedRequest.getName(), tab.editedRequest.getDescription());
      if (dlg.open() != Dialog.OK) {
        return false;
      }
      try {
        tab.editedRequest.setName(dlg.getName());
        tab.editedRequest.setDescription(dlg.getDescription());
        // When writing the group fails the error is shown and logged, and the request is still
        // saved below.
        dlg.getSelectedGroup().getRequests().add(tab.editedRequest);
        tab.editedRequest.setGroupId(dlg.getSelectedGroup().getId());
        requestStore.saveGroup(dlg.getSelectedGroup());
      } catch (IOException e) {
        StatusManager.getManager()
            .handle(ExceptionUtil.toStatus("Failed to add request to group", e),
                StatusManager.SHOW | StatusManager.LOG);
      }
    }

    try {
      // A blank name falls back to the last saved name.
      if (StringUtils.isBlank(tab.editedRequest.getName())) {
        tab.editedRequest.setName(tab.originalRequest.getName());
      }
      requestStore.saveRequest(tab.editedRequest);
      // The saved state becomes a separate clone, so later edits to editedRequest make the tab
      // dirty again.
      tab.originalRequest = tab.editedRequest.clone();
      tab.dirty = false;
      // Clears the blank-tab mark and, through handleModelChanged, recomputes dirty and the tab
      // text.
      tab.setEmptyTab(false);
      // Swaps the group's entry for this request with the saved clone, so the group does not hold
      // the instance the viewer keeps editing.
      groupRoot.getRequestGroups().stream()
          .filter(g -> Objects.equals(tab.editedRequest.getGroupId(), g.getId())).findFirst()
          .ifPresent(g -> {
            int replaceIndex = -1;
            int i = 0;
            for (final HttpRequest req : g.getRequests()) {
              if (Objects.equals(req.getId(), tab.originalRequest.getId())) {
                replaceIndex = i;
                break;
              }
              i++;
            }
            g.getRequests().set(replaceIndex, tab.originalRequest);
          });
      return true;
    } catch (IOException e) {
      StatusManager.getManager().handle(ExceptionUtil.toStatus("Failed to save request", e),
          StatusManager.SHOW | StatusManager.LOG);
    }
    return false;
  }

  private void duplicateTab(CTabItem item) {
    tabs.stream().filter(tab -> tab.tabItem == item).findFirst().ifPresent(tab -> {
      // The copy has no group and its original is a freshly created request, so saving it asks for
      // a name and target group.
      final HttpRequest duplicatedHttpRequest = requestStore.cloneRequest(tab.editedRequest);
      duplicatedHttpRequest.setGroupId("");
      // setDirty(true) marks the duplicate as unsaved, because restoreTab does not recompute the
      // flag.
      restoreTab(requestStore.createRequest(), duplicatedHttpRequest).setDirty(true);
    });
  }

  /**
   * Reacts only to changes of a RequestGroup's request list, and only for tabs whose edited
   * request names that group.
   */
  private void handleGroupChanged(ModelPropertyChangeEvent e) {
    if ("requests".equals(e.getSourcePropertyName())
        && e.getSource() instanceof RequestGroup) {
      final RequestGroup group = (RequestGroup) e.getSource();
      for (final RequestTab tab : tabs) {
        if (Objects.equals(group.getId(), tab.editedRequest.getGroupId())) {
          // Puts back the saved group id when the tab has one, then recomputes dirty.
          if (StringUtils.isNotBlank(tab.originalRequest.getGroupId())) {
            tab.editedRequest.setGroupId(tab.originalRequest.getGroupId());
          }
          tab.handleModelChanged(e);
        }
      }
    }
  }

  /**
   * It holds an HttpRequest edited.
   */
  public static class RequestTab {

    private final CTabItem tabItem;
    private final HttpRequestViewer httpRequestViewer;
    /**
     * Last saved state; dirty is computed by comparing it with editedRequest.
     */
    private HttpRequest originalRequest;
    /**
     * Clone bound to the viewer, so user edits change only this copy.
     */
    private HttpRequest editedRequest;
    private boolean dirty;
    /**
     * Marks a blank placeholder tab that openTab may fill with another request while it is clean.
     */
    private boolean emptyTab;
    private final RequestTabFolder tabFolder;
    private ModelPropertyChangeListener modelListener;

    /**
     * Constructor.
     *
     * @param tabItem the widget that represents this HttpRequest
     * @param httpRequestViewer the visual representation
     * @param httpRequest the model we will open
     */
    public RequestTab(RequestTabFolder tabFolder, CTabItem tabItem,
        HttpRequestViewer httpRequestViewer, HttpRequest httpRequest) {
      this.tabFolder = tabFolder;
      this.tabItem = tabItem;
      this.tabItem.setImage(CoderUIPlugin.getImage(Images.REST_RESPONSES));
      this.httpRequestViewer = httpRequestViewer;
      this.originalRequest = httpRequest;
      this.editedRequest = httpRequest.clone();
      // Computes dirty before the listener is added; emptyTab is still false, so the close button
      // is untouched.
      this.handleModelChanged(null);
      httpRequestViewer.setHttpRequest(editedRequest);
      modelListener = this::handleModelChanged;
      // Each "changed" event from the edited request recomputes dirty and the tab text.
      editedRequest.addModelPropertyChangeListener("changed",
          modelListener);
      updateTabText();
    }

    public HttpRequest getEditedRequest() {
      return editedRequest;
    }

    /**
     * Does not recompute dirty; callers set it or wait for the next change.
     */
    private void setOriginalRequest(HttpRequest originalRequest) {
      this.originalRequest = Objects.requireNonNull(originalRequest, "null originalRequest");
    }

    public HttpRequestViewer getHttpRequestViewer() {
      return httpRequestViewer;
    }

    public boolean isDirty() {
      return dirty;
    }

    public void setDirty(boolean dirty) {
      this.dirty = dirty;
      updateTabText();
    }

    public boolean isEmptyTab() {
      return emptyTab;
    }

    public void setEmptyTab(boolean emptyTab) {
      this.emptyTab = emptyTab;
      handleModelChanged(null);
      updateTabText();
    }

    /**
     * Detaches the listener from the edited request before disposing the item.
     */
    public void dispose() {
      if (editedRequest != null) {
        editedRequest.removePropertyChangeListener(modelListener);
      }
      if (this.tabItem != null) {
        tabItem.dispose();
      }
    }

    private void handleModelChanged(ModelPropertyChangeEvent e) {
      // A different group id also counts as an unsaved change.
      dirty = !originalRequest.equals(editedRequest)
          || !Objects.equals(originalRequest.getGroupId(), editedRequest.getGroupId());
      // A dirty blank tab can always be closed; a clean one only while other tabs exist.
      if (dirty && emptyTab) {
        tabItem.setShowClose(true);
      } else if (emptyTab) { // !dirty
        // We don't want the last empty tab with a close button enabled
        tabItem.setShowClose(tabFolder.tabs.size() > 1);
      }
      this.updateTabText();
    }

    private void updateTabText() {
      String text = getTabName();
      // A dirty tab is shown with a leading "*", e.g. "*Get users".
      if (dirty) {
        text = new StringBuilder("*").append(text).toString();
      }
      tabItem.setText(text);
    }

    private String getTabName() {
      // Falls back from the name to the URL, then to "New Request".
      String text = "New Request";
      if (StringUtils.isNotBlank(editedRequest.getName())) {
        text = editedRequest.getName();
        // Another tab with the same name gets the HTTP method in front, e.g. "GET Get users"; the
        // tab itself is excluded.
        if (tabFolder.tabs.stream().anyMatch(t -> t != this
            && Objects.equals(t.editedRequest.getName(), editedRequest.getName()))) {
          text = editedRequest.getHttpMethod() + " " + text;
        }
      } else if (StringUtils.isNotBlank(editedRequest.getUrl())) {
        text = editedRequest.getUrl();
      }
      // Cut to at most 36 characters; shorter texts are unchanged.
      text = text.substring(0, Math.min(text.length(), 36));
      return text;
    }
  }

  /**
   * A dialog to notify the user about unsaved changes.
   */
  private static class SaveTabDialog extends Dialog {

    /**
     * The return codes start after IDialogConstants.CLIENT_ID, so they do not collide with the
     * standard button ids.
     */
    public static int DONT_SAVE_ALL = IDialogConstants.CLIENT_ID + 1;
    /**
     * Both custom codes are above CLIENT_ID, so they never match OK_ID or CANCEL_ID in the
     * callers.
     */
    public static int DONT_SAVE = DONT_SAVE_ALL + 1;

    private final String tabName;
    private final boolean multi;

    /**
     * Constructor.
     *
     * @param parentShell the parent
     * @param tabName the name of the tab to save
     * @param multi whether there are more tabs to check
     */
    public SaveTabDialog(Shell parentShell, String tabName, boolean multi) {
      super(parentShell);
      // The name shown in the message is cut to at most 30 characters.
      this.tabName = tabName.substring(0, Math.min(30, tabName.length()));
      this.multi = multi;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
      final Composite area = (Composite) super.createDialogArea(parent);
      LabelBuilder.newLabel(area, SWT.WRAP, String.format("The request tab '%s'"
          + " has unsaved changes. If the changes are not saved"
          + " before to close it they will be lost.", tabName))
          .layoutData(GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false)
              .create());
      return area;
    }

    @Override
    protected void configureShell(Shell newShell) {
      super.configureShell(newShell);
      newShell.setText("Save Changes");
    }

    @Override
    protected Point getInitialSize() {
      // Fixed size of 460 by 130 pixels, independent of the message length.
      return new Point(460, 130);
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
      // Save is the default button and returns OK_ID; Cancel returns CANCEL_ID.
      createButton(parent, IDialogConstants.OK_ID, "Save", true);
      createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
      if (multi) {
        createButton(parent, DONT_SAVE_ALL, "Don't Save All", false);
      }
      createButton(parent, DONT_SAVE, "Don't Save", false);
    }

    @Override
    protected void buttonPressed(int buttonId) {
      // The custom buttons set their own return code and close; the standard buttons are left to
      // Dialog.
      if (buttonId == DONT_SAVE) {
        setReturnCode(DONT_SAVE);
        close();
      } else if (buttonId == DONT_SAVE_ALL) {
        setReturnCode(DONT_SAVE_ALL);
        close();
      } else {
        super.buttonPressed(buttonId);
      }
    }
  }
}
