/*
 * Builds a panel with a search field and an add button above a tree of request groups and their
 * HTTP requests, and keeps that tree in step with an HttpRequestStore. Typing in the search box
 * sets the filter's pattern, refreshes the tree and selects the first match. The add button and
 * addRequestGroup both go through addGroup, and double-clicking a group opens its edit dialog.
 * setInput must be called before groups can be added, because addGroup does nothing while root is
 * null. Groups returned by the dialogs are saved through the store, and save failures are logged
 * and shown rather than thrown.
 */
package io.toro.coder.httpclient.ui.request.group;

import io.toro.coder.core.util.ExceptionUtil;
import io.toro.coder.httpclient.request.HttpRequest;
import io.toro.coder.httpclient.request.group.RequestGroup;
import io.toro.coder.httpclient.store.HttpRequestStore;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.coder.ui.control.builder.TextBuilder;
import io.toro.coder.ui.control.tooltip.CoderToolTipUpdater;
import io.toro.coder.ui.control.tooltip.TreeToolTip;
import io.toro.coder.ui.theme.CoderStyleUtil;
import io.toro.coder.ui.util.DepthFirstTreeFilter;

import java.io.IOException;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.DecoratingStyledCellLabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.dialogs.SearchPattern;
import org.eclipse.ui.statushandlers.StatusManager;

public class RequestGroupViewer {

    /**
     * Creates and persists groups; the toolbar button, addRequestGroup and the edit handler all
     * use it.
     */
    private final HttpRequestStore requestStore;

    private Composite control;
    private TreeViewer treeViewer;
    /**
     * Model shown in the tree. It is null until setInput is called, and while it is null addGroup
     * returns without opening a dialog.
     */
    private RequestGroupRoot root;
    /**
     * Held apart from its decorating wrapper so that setInput can hand it the root model.
     */
    private RequestGroupLabelProvider labelProvider;
    private RequestGroupFilter filter;

    /**
     * Lays out the search row and the tree in a single-column grid with no spacing; style is
     * passed unchanged to the TreeViewer.
     */
    public RequestGroupViewer(Composite parent, HttpRequestStore requestStore, int style) {
        this.requestStore = Objects.requireNonNull(requestStore, "null requestStore");

        this.control = new Composite(Objects.requireNonNull(parent, "null parent"), SWT.NONE);
        GridLayoutFactory.fillDefaults().spacing(0, 0).applyTo(control);

        Composite searchComposite = new Composite(control, SWT.NONE);
        GridDataFactory.fillDefaults().align(SWT.FILL, SWT.TOP).grab(true, false).applyTo(searchComposite);
        GridLayoutFactory.swtDefaults().numColumns(2).applyTo(searchComposite);

        Text searchText = TextBuilder.newText(searchComposite, SWT.BORDER | SWT.SEARCH | SWT.ICON_SEARCH | SWT.ICON_CANCEL).message("Search name, URL, method or pattern (*)").modifyDelayedListener(text -> {
            // Guards against a callback arriving after the text widget is disposed, so the widget
            // is never read once it is gone.
            if (text.isDisposed()) {
                return;
            }
            // The text is lowercased here because the filter compares it against lowercased names,
            // methods and URLs.
            filter.setSearchPattern(text.getText().toLowerCase());

            // The refresh must follow setSearchPattern so the filter reruns with the new pattern
            // before its first match is read.
            treeViewer.refresh();

            // Selects and reveals the first matching path, if there is one, so a match inside a
            // group is brought into view.
            filter.getFirstMatchPath().ifPresent(treePath -> treeViewer.setSelection(new TreeSelection(treePath), true));
        }).build();
        GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).applyTo(searchText);

        ToolBar toolBar = new ToolBar(searchComposite, SWT.FLAT);
        GridDataFactory.swtDefaults().applyTo(toolBar);
        CoderStyleUtil.styleFlatButton(toolBar);
        ToolItem addGroupItem = new ToolItem(toolBar, SWT.NONE);
        addGroupItem.setImage(CoderUIPlugin.getImage(Images.ADD));
        addGroupItem.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> addGroup(requestStore.createGroup())));

        this.treeViewer = new TreeViewer(control, style);
        GridDataFactory.fillDefaults().grab(true, true).applyTo(treeViewer.getControl());

        this.treeViewer.setContentProvider(new RequestGroupContentProvider());
        this.labelProvider = new RequestGroupLabelProvider();
        this.treeViewer.setLabelProvider(new DecoratingStyledCellLabelProvider(labelProvider, null, null));
        this.treeViewer.setComparator(new RequestGroupComparator());
        this.filter = new RequestGroupFilter();
        this.treeViewer.addFilter(filter);
        // Only acts when the first selected element is a group; double-clicking a request does
        // nothing.
        this.treeViewer.addDoubleClickListener(e -> editSelectedGroup());
        // Hover content comes from RequestToolTipViewer, and the updater is disposed with the
        // panel so it does not outlive the tree.
        TreeToolTip toolTip = new TreeToolTip(treeViewer.getTree(), new RequestToolTipViewer());
        CoderToolTipUpdater toolTipUpdater = new CoderToolTipUpdater(toolTip);
        this.control.addDisposeListener(e -> toolTipUpdater.dispose());

    }

    public Control getControl() {
        return control;
    }

    /**
     * Hands the same root to the label provider and the viewer. Call this before addRequestGroup,
     * which otherwise does nothing.
     */
    public void setInput(RequestGroupRoot root) {
        this.root = root;
        this.labelProvider.setRootModel(root);
        this.treeViewer.setInput(root);
    }

    public TreeViewer getViewer() {
        return treeViewer;
    }

    /**
     * Takes the same path as the toolbar add button: a fresh group from the store, named and then
     * configured in a dialog.
     */
    public void addRequestGroup() {
        addGroup(requestStore.createGroup());
    }

    private void addGroup(RequestGroup group) {
        if (root == null) {
            return;
        }
        // The default name counts the existing groups plus one, so with two groups the dialog
        // opens on "Group 3". The name is not checked against existing names.
        group.setName("Group " + (root.getRequestGroups().size() + 1));

        // Nothing is saved or added if the dialog returns empty. The group is saved before it is
        // added to the root, so a failed save skips the add and only reports the error.
        ConfigureRequestGroupDialog.addRequestGroup(treeViewer.getTree().getShell(), group).ifPresent(newGroup -> {

            try {
                requestStore.saveGroup(newGroup);
                root.getRequestGroups().add(newGroup);

                treeViewer.setSelection(new StructuredSelection(newGroup));
                treeViewer.reveal(newGroup);
            } catch (IOException e) {
                StatusManager.getManager().handle(ExceptionUtil.toStatus("Failed to save request group", e), StatusManager.LOG | StatusManager.SHOW);
            }

        });

    }

    /**
     * Saves whatever group the edit dialog returns. A failed save is reported, not thrown.
     */
    private void editSelectedGroup() {
        Object selection = treeViewer.getStructuredSelection().getFirstElement();
        if (selection instanceof RequestGroup) {

            ConfigureRequestGroupDialog.editRequestGroup(treeViewer.getTree().getShell(), (RequestGroup) selection).ifPresent(group -> {
                try {
                    requestStore.saveGroup(group);
                } catch (IOException e) {
                    StatusManager.getManager().handle(ExceptionUtil.toStatus("Failed to save request group", e), StatusManager.LOG | StatusManager.SHOW);
                }
            });

        }
    }

    /**
     * Sorts groups by name with String.compareTo, which is case-sensitive, so "beta" sorts after
     * "Zed". Any other pair, such as two requests, compares equal, and their relative order is
     * left as the content provider gives it.
     */
    private static class RequestGroupComparator extends ViewerComparator {

        @Override
        public int compare(Viewer viewer, Object e1, Object e2) {
            if (e1 instanceof RequestGroup && e2 instanceof RequestGroup) {
                return ((RequestGroup) e1).getName().compareTo(((RequestGroup) e2).getName());
            }
            return 0;
        }

    }

    /**
     * Matches groups by name, and requests by name, HTTP method or URL. Each value is lowercased
     * and tried first as a plain substring and then with SearchPattern. The walk over the tree is
     * left to DepthFirstTreeFilter.
     */
    private static class RequestGroupFilter extends DepthFirstTreeFilter {

        @Override
        protected boolean filter(TreeViewer viewer, SearchPattern searchPattern, Object parentElement, Object element) {

            // Lowercased again here so the substring tests are case-insensitive even if the
            // pattern arrives with capitals.
            String pattern = searchPattern.getPattern().toLowerCase();

            if (element instanceof RequestGroup) {
                String name = ((RequestGroup) element).getName().toLowerCase();
                // As for requests, the group matches when its name contains the pattern.
                if (name.contains(pattern)) {
                    return true;
                }
                if (searchPattern.matches(name)) {
                    return true;
                }
            } else if (element instanceof HttpRequest) {
                HttpRequest httpRequest = (HttpRequest) element;

                // A null name or URL becomes an empty string, which contains only an empty
                // pattern.
                String value = StringUtils.defaultString(httpRequest.getName()).toLowerCase();
                if (value.contains(pattern)) {
                    return true;
                }
                if (searchPattern.matches(value)) {
                    return true;
                }

                // For example, the pattern "po" matches a POST request through its method even
                // when its name and URL do not.
                value = httpRequest.getHttpMethod().toString().toLowerCase();
                if (value.contains(pattern)) {
                    return true;
                }
                if (searchPattern.matches(value)) {
                    return true;
                }

                value = StringUtils.defaultString(httpRequest.getUrl()).toLowerCase();
                if (value.contains(pattern)) {
                    return true;
                }
                if (searchPattern.matches(value)) {
                    return true;
                }

            }
            // Any other element type never matches on its own.
            return false;

        }

    }

}
