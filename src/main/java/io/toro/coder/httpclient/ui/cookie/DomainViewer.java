/*
 * Builds a searchable, name-sorted, editable table of Domain objects with a toolbar, keyboard
 * shortcuts and a context menu. Adds, renames and deletes all go through the shared UndoManager as
 * operations, and MOD1+Z and MOD1+MOD2+Z call undo and redo. One search string drives two things:
 * the table filter, which keeps a domain when its name or any cookie name matches, and a listener
 * that selects the first visible domain and refills matchingCookies from it. The constructor only
 * builds widgets; setDomains must follow to give the table its input and the editing support its
 * list for duplicate checks.
 */
package io.toro.coder.httpclient.ui.cookie;

import com.google.common.collect.Iterables;

import io.toro.coder.core.databind.model.Model;
import io.toro.coder.core.operation.ModifyListOperation;
import io.toro.coder.core.operation.Operation;
import io.toro.coder.core.operation.UndoManager;
import io.toro.coder.core.util.StringUtil;
import io.toro.coder.httpclient.cookie.Cookie;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.databind.ObservableModelListContentProvider;
import io.toro.coder.ui.theme.CoderStyleUtil;
import io.toro.coder.ui.util.ActionUtil;
import io.toro.coder.ui.util.CoderStyler;
import io.toro.coder.ui.util.SearchPatternFilter;
import io.toro.coder.xtend.common.ui.control.ConfigurableColumnLabelProvider;
import io.toro.coder.xtend.common.ui.control.Controls;

import java.util.List;
import java.util.Objects;

import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.databinding.observable.ChangeEvent;
import org.eclipse.core.databinding.observable.IChangeListener;
import org.eclipse.core.databinding.observable.list.IObservableList;
import org.eclipse.core.databinding.observable.list.WritableList;
import org.eclipse.core.databinding.observable.sideeffect.ISideEffect;
import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.core.databinding.observable.value.WritableValue;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationStrategy;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TableViewerEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.dialogs.SearchPattern;
import org.eclipse.xtend.lib.annotations.AccessorType;
import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtend2.lib.StringConcatenation;
import org.eclipse.xtext.xbase.lib.Conversions;
import org.eclipse.xtext.xbase.lib.IterableExtensions;
import org.eclipse.xtext.xbase.lib.ListExtensions;
import org.eclipse.xtext.xbase.lib.ObjectExtensions;
import org.eclipse.xtext.xbase.lib.Procedures;
import org.eclipse.xtext.xbase.lib.Pure;

public class DomainViewer {

    /**
     * Set from the table's selection listener and from setDomains. The menu's side effect reads it
     * to enable Edit and Delete.
     */
    @Accessors(AccessorType.PUBLIC_GETTER)
    private final IObservableValue<Domain> selectedDomain = new WritableValue<>();

    @Accessors(AccessorType.PUBLIC_GETTER)
    private final IObservableList<Cookie> matchingCookies = new WritableList<>();

    @Accessors(AccessorType.PUBLIC_GETTER)
    private IObservableList<Domain> domains;

    @Accessors(AccessorType.PUBLIC_GETTER)
    private final UndoManager undoManager;

    @Accessors(AccessorType.PUBLIC_GETTER)
    private TableViewer tableViewer;

    @Accessors(AccessorType.PUBLIC_GETTER)
    private Control control;

    /**
     * Assigned while the column is built in the constructor; setDomains hands it the domain list.
     */
    private DomainEditingSupport domainEditingSupport;

    /**
     * The builder runs on the fully constructed viewer, and the same instance is returned.
     */
    public static DomainViewer newDomainViewer(Composite parent, UndoManager undoManager,
            Procedures.Procedure1<? super DomainViewer> builder) {

        DomainViewer result = null;

        DomainViewer domainViewer = new DomainViewer(parent, undoManager);
        builder.apply(domainViewer);
        result = domainViewer;

        return result;
    }

    public DomainViewer(Composite parent, UndoManager undoManager) {
        this.undoManager = Objects.requireNonNull(undoManager, "null undoManager");

        // The outer composite holds two children in order: the search bar with its add button,
        // then the table.
        control = Controls.newComposite(parent, (Composite composite) -> {
            Controls.fillGridLayout(composite);

            Controls.grabBoth(Controls.fillGridData(composite));

            // Both change listeners read this value: the filter's pattern updater and the
            // selection/cookie refresher.
            WritableValue<String> searchString = new WritableValue<>("", String.class);
            // A domain is kept on the first of three checks that passes: a lower-cased substring,
            // SearchPattern's own rules on the lower-cased name, then any cookie via
            // cookieMatches. For example, "sess" keeps "example.com" if it holds a cookie
            // "SESSIONID", since "sessionid" contains "sess".
            SearchPatternFilter searchFilter = SearchPatternFilter.filter(Domain.class, (SearchPattern searchPattern, Domain domain) -> {
                // Names and pattern are lower-cased, so substring hits ignore case.
                String domainName = domain.getName().toLowerCase();
                if (domainName.contains(searchPattern.getPattern().toLowerCase())) {
                    return true;
                }

                if (searchPattern.matches(domainName)) {
                    return true;
                }

                // a domain also matches when one of its cookies matches
                if (IterableExtensions.<Cookie>exists(domain.getCookies(),
                        (Cookie cookie) -> cookieMatches(cookie, searchPattern.getPattern().toLowerCase(), searchPattern))) {
                    return true;
                }

                return false;
            });

            // Keeps the filter's pattern in step with every change of the search string.
            IChangeListener searchListener = (ChangeEvent event) -> {
                searchFilter.setSearchPattern(searchString.getValue());
            };

            searchString.addChangeListener(searchListener);

            Controls.newComposite(composite, (Composite searchBar) -> {
                Controls.fillGridLayout(searchBar, 2);
                Controls.fillHGridData(searchBar);

                Controls.newText(searchBar, SWT.SEARCH | SWT.ICON_SEARCH | SWT.ICON_CANCEL | SWT.BORDER, (Text text) -> {
                    Controls.hGrab(Controls.fillHGridData(text));

                    text.setMessage("Search domain or cookie name...");

                    // Each edit of the field updates searchString, which fires both listeners.
                    Controls.onModify(text, (ModifyEvent event, Text source) -> {
                        searchString.setValue(text.getText());
                    });
                });

                Controls.newFlatToolBar(searchBar, (ToolBar toolBar) -> {
                    CoderStyleUtil.styleFlatButton(toolBar);

                    Controls.newPushToolItem(toolBar, (ToolItem item) -> {
                        item.setImage(CoderUIPlugin.getImage("add"));

                        // The tooltip shows the same MOD3+A shortcut bound on the table and in the
                        // menu, formatted for the platform.
                        item.setToolTipText("Add Domain " + KeyStroke.getInstance(SWT.MOD3, "A".charAt(0)).format());

                        Controls.onSelection(item, (SelectionEvent event) -> {
                            // Adds through the undo manager, then opens the editor on the new
                            // row's first column so it can be renamed at once.
                            this.tableViewer.editElement(this.addDomain(), 0);
                        });
                    });
                });
            });

            Controls.newComposite(composite, (Composite tableComposite) -> {
                Controls.tableColumnLayout(tableComposite);

                Controls.grabBoth(Controls.fillGridData(tableComposite));

                Controls.newTable(tableComposite, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER, (TableViewer tableViewer) -> {
                    // Kept in a field because later lambdas, the menu actions and setDomains all
                    // use the viewer.
                    this.tableViewer = tableViewer;

                    ObjectExtensions.<Table>operator_doubleArrow(tableViewer.getTable(), (Table table) -> {
                        table.setHeaderVisible(true);
                        table.setLinesVisible(false);

                        Controls.onKeyPressed(table, SWT.MOD3, "a".charAt(0), (KeyEvent event) -> {
                            this.tableViewer.editElement(this.addDomain(), 0);
                        });

                        Controls.onKeyPressed(table, SWT.NONE, SWT.DEL, (KeyEvent event) -> {
                            this.deleteDomain();
                        });

                        // Enter opens the editor only when no cell editor is already open.
                        Controls.onKeyPressed(table, SWT.NONE, SWT.CR, (KeyEvent event) -> {
                            if (!this.tableViewer.isCellEditorActive()) {
                                this.editDomain();
                            }
                        });
                    });

                    // The two property names given are the ones the row label reads: the name and
                    // the cookie count.
                    ObservableModelListContentProvider<Model> contentProvider = new ObservableModelListContentProvider<>(
                            new String[] { "name", "cookies" });
                    tableViewer.setContentProvider(contentProvider);

                    Controls.onSelection(tableViewer, (SelectionChangedEvent event) -> {
                        // Only the first element of a multi-selection is published. An empty
                        // selection gives null, which disables Edit and Delete.
                        this.selectedDomain.setValue((Domain) event.getStructuredSelection().getFirstElement());
                    });

                    tableViewer.setComparator(new ViewerComparator() {

                        // String.compareTo is case-sensitive, so "B.com" sorts before "a.com".
                        // Pairs that are not both Domain compare equal.
                        public int compare(Viewer viewer, Object domain1, Object domain2) {

                            if (domain1 instanceof Domain && domain2 instanceof Domain) {
                                return ((Domain) domain1).getName().compareTo(
                                        ((Domain) domain2).getName());
                            }

                            return 0;
                        }

                    });

                    Controls.onKeyPressed(tableViewer.getTable(), SWT.MOD1, "z".charAt(0), (KeyEvent event) -> {
                        this.undoManager.undo();
                    });

                    Controls.onKeyPressed(tableViewer.getTable(), SWT.MOD1 | SWT.MOD2, "z".charAt(0), (KeyEvent event) -> {
                        this.undoManager.redo();
                    });

                    // Single clicks and other events do not open the editor. Add, Edit and Enter
                    // reach it through editElement as PROGRAMMATIC events.
                    ColumnViewerEditorActivationStrategy activationSupport = new ColumnViewerEditorActivationStrategy(tableViewer) {

                        // the cell editor opens only on double click, key press or from code
                        // (Add, Edit and Enter call editElement)
                        public boolean isEditorActivationEvent(ColumnViewerEditorActivationEvent event) {
                            if (((event.eventType == ColumnViewerEditorActivationEvent.MOUSE_DOUBLE_CLICK_SELECTION) || (event.eventType == ColumnViewerEditorActivationEvent.KEY_PRESSED) || (event.eventType == ColumnViewerEditorActivationEvent.PROGRAMMATIC))) {
                                return true;
                            }
                            return false;
                        }

                    };

                    // The flags let Tab move across cells and on to neighbouring rows, and let key
                    // presses activate the editor.
                    TableViewerEditor.create(tableViewer, activationSupport, TableViewerEditor.TABBING_HORIZONTAL
                            | TableViewerEditor.TABBING_MOVE_TO_ROW_NEIGHBOR | TableViewerEditor.TABBING_VERTICAL
                            | TableViewerEditor.KEYBOARD_ACTIVATION);

                    Controls.newTableViewerColumn(tableViewer, "Domain", (TableViewerColumn column) -> {
                        Controls.<Domain>styledLabelProvider(column, Domain.class, (ConfigurableColumnLabelProvider<Domain> labelProvider) -> {
                            labelProvider.setStyledText((Domain domain) -> {
                                // A domain with three cookies shows as "example.com (3 cookies)",
                                // with the suffix styled gray. A domain with no cookies shows only
                                // its name.
                                StyledString text = new StyledString(domain.getName());
                                if (!domain.getCookies().isEmpty()) {
                                    StringConcatenation suffix = new StringConcatenation();
                                    suffix.append(" ");
                                    suffix.append("(");
                                    int cookieCount = domain.getCookies().size();
                                    suffix.append(Integer.valueOf(cookieCount), " ");
                                    suffix.append(" cookies)");
                                    text.append(suffix.toString(), CoderStyler.getGrayStyler());
                                }
                                return text;
                            });
                        });

                        Controls.weight(column, 100, false);

                        // Created here, where the column exists, and kept in a field so setDomains
                        // can later pass it the list.
                        DomainEditingSupport editingSupport = new DomainEditingSupport(this.tableViewer, undoManager);
                        this.domainEditingSupport = editingSupport;
                        column.setEditingSupport(editingSupport);
                    });

                    tableViewer.addFilter(searchFilter);

                    // Refreshing first applies the new filter and sort, so item 0 is the first
                    // visible domain after filtering. When no rows remain, the selection and
                    // matchingCookies are left as they were.
                    IChangeListener valueChanged = (ChangeEvent event) -> {
                        this.tableViewer.refresh();

                        if (this.tableViewer.getTable().getItemCount() > 0) {
                            // The selection this sets also fires the selection listener, which
                            // updates selectedDomain.
                            Domain domain = (Domain) this.tableViewer.getTable().getItem(0).getData();

                            StructuredSelection selection = new StructuredSelection(domain);
                            this.tableViewer.setSelection(selection);

                            this.matchingCookies.clear();

                            // The same checks as the table filter: a substring, then the
                            // SearchPattern's own rules.
                            String searchText = searchString.getValue().toLowerCase();
                            // A separate SearchPattern is built from the raw search text. It
                            // applies the same rules as the filter's pattern without sharing that
                            // pattern's state.
                            SearchPattern pattern = new SearchPattern();
                            pattern.setPattern(searchString.getValue());
                            Iterable<Cookie> filtered = IterableExtensions.<Cookie>filter(domain.getCookies(),
                                    (Cookie cookie) -> cookieMatches(cookie, searchText, pattern));
                            Iterables.<Cookie>addAll(this.matchingCookies, filtered);
                        }

                    };
                    searchString.addChangeListener(valueChanged);

                    // Builds the context menu after tableViewer is assigned, since the menu's
                    // actions call it.
                    this.createMenu(tableViewer.getTable());

                    tableViewer.getTable().setFocus();
                });
            });
        });
    }

    /**
     * Must be called after the constructor, which creates tableViewer and domainEditingSupport.
     * The first domain selected is the list's head, not the first sorted row. For example, the
     * list [b.com, a.com] selects b.com even though a.com is shown first.
     */
    public void setDomains(IObservableList<Domain> domains) {
        this.domains = domains;
        this.tableViewer.setInput(this.domains);

        // Hands over the same list reference, so the editor's duplicate check sees later adds and
        // deletes.
        domainEditingSupport.setDomains(this.domains);

        if (!domains.isEmpty()) {
            // Sets the observable directly as well as through the viewer's selection, whose
            // listener writes the same value.
            selectedDomain.setValue(IterableExtensions.<Domain>head(domains));

            Domain selected = selectedDomain.getValue();
            StructuredSelection selection = new StructuredSelection(selected);
            tableViewer.setSelection(selection);
        }
    }

    private void createMenu(Control control) {
        MenuManager menuManager = new MenuManager();

        Action addAction = ActionUtil.ActionBuilder.build((ActionUtil.ActionBuilder builder) -> {
            builder.setText("Add");

            char key = "A".charAt(0);
            // MOD3 combined with the key character forms the accelerator shown in the menu. The
            // table's own key listener handles the actual press.
            int accelerator = (SWT.MOD3 | key);
            builder.setAccelerator(accelerator);

            builder.setImage(CoderUIPlugin.getImageDescriptor("add"));

            builder.onRun(() -> {
                this.tableViewer.editElement(this.addDomain(), 0);
            });
        });

        Action editAction = ActionUtil.ActionBuilder.build((ActionUtil.ActionBuilder builder) -> {
            builder.setText("Edit");
            builder.setAccelerator(SWT.CR);

            builder.setImage(CoderUIPlugin.getImageDescriptor("edit"));

            builder.onRun(() -> {
                this.editDomain();
            });
        });

        Action deleteAction = ActionUtil.ActionBuilder.build((ActionUtil.ActionBuilder builder) -> {
            builder.setText("Delete");
            builder.setAccelerator(SWT.BS);

            builder.setImage(CoderUIPlugin.getImageDescriptor("delete"));

            builder.onRun(() -> {
                this.deleteDomain();
            });
        });

        menuManager.add(addAction);
        menuManager.add(editAction);
        menuManager.add(deleteAction);

        // The side effect tracks selectedDomain because it reads it, and reruns on each change.
        // Edit and Delete stay disabled while nothing is selected.
        ISideEffect.create(() -> {
            boolean enabled = selectedDomain.getValue() != null;

            editAction.setEnabled(enabled);
            deleteAction.setEnabled(enabled);
        });

        // The menu is attached to the table passed in by the constructor.
        control.setMenu(menuManager.createContextMenu(control));

    }

    /**
     * Collects the current names so StringUtil.generateUnique can build a name from the base
     * "name" that none of them uses. The new domain is added through an undoable list operation
     * and returned so the caller can open its editor.
     */
    private Domain addDomain() {
        Domain result = null;

        List<String> names = ListExtensions.<Domain, String>map(this.domains, (Domain domain) -> {
            return domain.getName();
        });
        String uniqueName = StringUtil.generateUnique(names, "name");

        Domain newDomain = new Domain(uniqueName);

        StringConcatenation label = new StringConcatenation();
        label.append("Add Domain '");
        label.append(uniqueName);
        label.append("' ");
        // The flag true here and false in deleteDomain pair with the "Add" and "Delete" labels of
        // the two operations.
        ModifyListOperation<Domain> op = new ModifyListOperation<Domain>(label.toString(), this.domains, newDomain, true);
        undoManager.execute(op);

        result = newDomain;

        return result;
    }

    private void deleteDomain() {
        // Uses the full multi-selection, not just selectedDomain, so every selected row is
        // removed.
        List<Object> selection = this.tableViewer.getStructuredSelection().toList();

        List<Domain> domainsToDelete = ListExtensions.map(selection, (Object element) -> {
            return (Domain) element;
        });

        // Each selected domain gets its own remove operation labelled with its name.
        List<ModifyListOperation<Domain>> ops = ListExtensions.map(domainsToDelete, (Domain domain) -> {
            StringConcatenation label = new StringConcatenation();
            label.append("Delete Domain '");
            label.append(domain.getName());
            label.append("' ");
            return new ModifyListOperation<Domain>(label.toString(), this.domains, domain, false);
        });

        // The per-domain operations are wrapped in one operation named "Delete Domain" before
        // going to the undo manager.
        undoManager.execute(Operation.create("Delete Domain",
                (IUndoableOperation[]) Conversions.unwrapArray(ops, IUndoableOperation.class)));
    }

    private void editDomain() {
        // Does nothing when no domain is selected, so Enter or Edit on an empty table is harmless.
        if (selectedDomain.getValue() != null) {
            this.tableViewer.editElement(this.selectedDomain.getValue(), 0);
        }
    }

    /**
     * A cookie matches when its lower-cased name holds the lower-cased search text, or else when the
     * pattern's own rules (such as wildcards) match that name.
     */
    private static boolean cookieMatches(Cookie cookie, String lowerCaseText, SearchPattern pattern) {
        boolean matches = false;

        String cookieName = cookie.getName().toLowerCase();
        // For example, the text "id" matches cookie "SessionID" because "sessionid" contains "id".
        // The pattern is tried only when this substring test fails.
        if (cookieName.contains(lowerCaseText)) {
            matches = true;
        } else {
            matches = pattern.matches(cookieName);
        }

        return matches;
    }

    @Pure
    public IObservableValue<Domain> getSelectedDomain() {
        return this.selectedDomain;
    }

    @Pure
    public IObservableList<Cookie> getMatchingCookies() {
        return this.matchingCookies;
    }

    @Pure
    public IObservableList<Domain> getDomains() {
        // Returns null until setDomains has been called.
        return this.domains;
    }

    @Pure
    public UndoManager getUndoManager() {
        return this.undoManager;
    }

    @Pure
    public TableViewer getTableViewer() {
        // Null only until the constructor's table builder has run.
        return this.tableViewer;
    }

    @Pure
    public Control getControl() {
        return this.control;
    }

}
