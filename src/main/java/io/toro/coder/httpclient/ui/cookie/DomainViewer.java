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
import java.util.function.BiFunction;
import java.util.function.Consumer;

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
import org.eclipse.xtext.xbase.lib.Functions;
import org.eclipse.xtext.xbase.lib.IterableExtensions;
import org.eclipse.xtext.xbase.lib.ListExtensions;
import org.eclipse.xtext.xbase.lib.ObjectExtensions;
import org.eclipse.xtext.xbase.lib.Procedures;
import org.eclipse.xtext.xbase.lib.Pure;

/**
 * Table of cookie domains with a search box, add/edit/delete actions and undo/redo keys. It
 * publishes the selected domain and the cookies of the top row that match the search.
 */
public class DomainViewer {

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

    private DomainEditingSupport domainEditingSupport;

    /**
     * Builds the viewer, then hands it to the builder so the caller can configure it, for example
     * by calling setDomains, before it is returned.
     */
    public static DomainViewer newDomainViewer(Composite parent, UndoManager undoManager,
            Procedures.Procedure1<? super DomainViewer> builder) {

        DomainViewer result = null;

        DomainViewer domainViewer = new DomainViewer(parent, undoManager);
        builder.apply(domainViewer);
        result = domainViewer;

        return result;
    }

    /**
     * tableViewer and domainEditingSupport are assigned inside the nested builder lambdas.
     * setDomains depends on both, so it must not run before construction finishes.
     */
    public DomainViewer(Composite parent, UndoManager undoManager) {
        this.undoManager = Objects.requireNonNull(undoManager, "null undoManager");

        Procedures.Procedure1<Composite> _function = (Composite it) -> {
            Controls.fillGridLayout(it);

            Controls.grabBoth(Controls.fillGridData(it));

            WritableValue<String> searchString = new WritableValue<>("", String.class);
            BiFunction<SearchPattern, Domain, Boolean> _function_1 = (SearchPattern searchPattern, Domain domain) -> {
                // Names and pattern are lower-cased, so substring hits ignore case.
                String domainName = domain.getName().toLowerCase();
                boolean _contains = domainName.contains(searchPattern.getPattern().toLowerCase());
                if (_contains) {
                    return true;
                }

                // When the plain substring check fails, the pattern's own matching rules (such as
                // wildcards) get a second chance.
                boolean _matches = searchPattern.matches(domainName);
                if (_matches) {
                    return true;
                }

                // a domain also matches when one of its cookies matches
                Functions.Function1<Cookie, Boolean> cookieMatches = (Cookie it_1) -> {
                    boolean result_1 = false;

                    String cookieName = it_1.getName().toLowerCase();
                    boolean _contains_1 = cookieName.contains(searchPattern.getPattern().toLowerCase());
                    if (_contains_1) {
                        result_1 = true;
                    } else {
                        result_1 = searchPattern.matches(cookieName);
                    }

                    return result_1;
                };

                boolean _exists = IterableExtensions.<Cookie>exists(domain.getCookies(), cookieMatches);
                if (_exists) {
                    return true;
                }

                return false;
            };

            SearchPatternFilter searchFilter = SearchPatternFilter.filter(Domain.class, _function_1);

            // Every edit of the search text updates the filter pattern.
            IChangeListener searchListener = (ChangeEvent it_1) -> {
                searchFilter.setSearchPattern(searchString.getValue());
            };

            searchString.addChangeListener(searchListener);

            Procedures.Procedure1<Composite> _function_2 = (Composite it_1) -> {
                Controls.fillGridLayout(it_1, 2);
                Controls.fillHGridData(it_1);

                Procedures.Procedure1<Text> _function_3 = (Text it_2) -> {
                    Controls.hGrab(Controls.fillHGridData(it_2));

                    it_2.setMessage("Search domain or cookie name...");

                    Procedures.Procedure2<ModifyEvent, Text> _function_4 = (ModifyEvent event, Text it_3) -> {
                        String _text = it_2.getText();
                        searchString.setValue(_text);
                    };
                    Controls.onModify(it_2, _function_4);
                };

                Controls.newText(it_1, 0x0b80, _function_3);

                Procedures.Procedure1<ToolBar> _function_4 = (ToolBar it_2) -> {
                    CoderStyleUtil.styleFlatButton(it_2);

                    Procedures.Procedure1<ToolItem> _function_5 = (ToolItem it_3) -> {
                        it_3.setImage(CoderUIPlugin.getImage("add"));

                        String _format = KeyStroke.getInstance(SWT.MOD3, "A".charAt(0)).format();
                        String _plus = ("Add Domain " + _format);
                        it_3.setToolTipText(_plus);

                        // A new domain goes straight into name editing, so it can be renamed as
                        // soon as it is added.
                        Procedures.Procedure1<SelectionEvent> _function_6 = (SelectionEvent it_4) -> {
                            Domain _addDomain = this.addDomain();
                            this.tableViewer.editElement(_addDomain, 0);
                        };

                        Controls.onSelection(it_3, _function_6);
                    };

                    Controls.newPushToolItem(it_2, _function_5);
                };

                Controls.newFlatToolBar(it_1, _function_4);
            };

            Controls.newComposite(it, _function_2);

            Procedures.Procedure1<Composite> _function_3 = (Composite it_1) -> {
                Controls.tableColumnLayout(it_1);

                Controls.grabBoth(Controls.fillGridData(it_1));

                Procedures.Procedure1<TableViewer> _function_4 = (TableViewer it_2) -> {
                    this.tableViewer = it_2;

                    Table _table = it_2.getTable();
                    Procedures.Procedure1<Table> _function_5 = (Table it_3) -> {
                        it_3.setHeaderVisible(true);
                        it_3.setLinesVisible(false);

                        Procedures.Procedure1<KeyEvent> _function_6 = (KeyEvent it_4) -> {
                            Domain _addDomain = this.addDomain();
                            this.tableViewer.editElement(_addDomain, 0);
                        };
                        // Alt+A adds a domain when the table has focus, the same as the toolbar
                        // button and the context menu.
                        Controls.onKeyPressed(it_3, SWT.MOD3, "a".charAt(0), _function_6);

                        Procedures.Procedure1<KeyEvent> _function_7 = (KeyEvent it_4) -> {
                            this.deleteDomain();
                        };
                        Controls.onKeyPressed(it_3, 0, SWT.DEL, _function_7);

                        Procedures.Procedure1<KeyEvent> _function_8 = (KeyEvent it_4) -> {
                            // Enter is ignored while a cell editor is open, so confirming an edit
                            // does not reopen the editor.
                            boolean _isCellEditorActive = this.tableViewer.isCellEditorActive();
                            boolean _not = !_isCellEditorActive;
                            if (_not) {
                                this.editDomain();
                            }
                        };
                        Controls.onKeyPressed(it_3, 0, SWT.CR, _function_8);
                    };
                    ObjectExtensions.<Table>operator_doubleArrow(_table, _function_5);

                    ObservableModelListContentProvider<Model> contentProvider = new ObservableModelListContentProvider<>(
                            new String[] { "name", "cookies" });
                    it_2.setContentProvider(contentProvider);

                    Procedures.Procedure1<SelectionChangedEvent> _function_6 = (SelectionChangedEvent event) -> {
                        Object _firstElement = event.getStructuredSelection().getFirstElement();
                        // The first element is null when the selection is empty, so the published
                        // selected domain becomes null and the edit and delete actions are
                        // disabled.
                        this.selectedDomain.setValue(((Domain) _firstElement));
                    };

                    Controls.onSelection(it_2, _function_6);

                    it_2.setComparator(new ViewerComparator() {

                        // Domains are sorted by name, case-sensitively. Any other pair of objects
                        // compares as equal.
                        public int compare(Viewer viewer, Object domain1, Object domain2) {

                            if (domain1 instanceof Domain && domain2 instanceof Domain) {
                                return ((Domain) domain1).getName().compareTo(
                                        ((Domain) domain2).getName());
                            }

                            return 0;
                        }

                    });

                    Procedures.Procedure1<KeyEvent> _function_7 = (KeyEvent it_3) -> {
                        this.undoManager.undo();
                    };

                    Controls.onKeyPressed(it_2.getTable(), SWT.MOD1, "z".charAt(0), _function_7);

                    Procedures.Procedure1<KeyEvent> _function_8 = (KeyEvent it_3) -> {
                        this.undoManager.redo();
                    };

                    // Ctrl/Cmd+Shift+Z redoes. If the Ctrl/Cmd+Z listener does not check the
                    // modifiers exactly, it may also undo on this key.
                    Controls.onKeyPressed(it_2.getTable(), (SWT.MOD1 | SWT.MOD2), "z".charAt(0), _function_8);

                    ColumnViewerEditorActivationStrategy activationSupport = new ColumnViewerEditorActivationStrategy(it_2) {

                        // the cell editor opens only on double click, key press or from code
                        // (Add, Edit and Enter call editElement)
                        public boolean isEditorActivationEvent(ColumnViewerEditorActivationEvent event) {
                            // Single clicks only select. Combined with the Enter handler, this
                            // keeps a plain click from opening the editor.
                            if (((event.eventType == ColumnViewerEditorActivationEvent.MOUSE_DOUBLE_CLICK_SELECTION) || (event.eventType == ColumnViewerEditorActivationEvent.KEY_PRESSED) || (event.eventType == ColumnViewerEditorActivationEvent.PROGRAMMATIC))) {
                                return true;
                            }
                            return false;
                        }

                    };

                    TableViewerEditor.create(it_2, activationSupport, 58);

                    Procedures.Procedure1<TableViewerColumn> _function_9 = (TableViewerColumn it_3) -> {
                        Procedures.Procedure1<ConfigurableColumnLabelProvider<Domain>> _function_10 = (ConfigurableColumnLabelProvider<Domain> it_4) -> {
                            Functions.Function1<Domain, StyledString> _function_11 = (Domain domain) -> {
                                StyledString text = new StyledString(domain.getName());
                                boolean _isEmpty = domain.getCookies().isEmpty();
                                boolean _not = !_isEmpty;
                                if (_not) {
                                    StringConcatenation _builder = new StringConcatenation();
                                    _builder.append(" ");
                                    _builder.append("(");
                                    // Example: a domain with 3 cookies shows as "name (3
                                    // cookies)", with the suffix in gray.
                                    int _size = domain.getCookies().size();
                                    _builder.append(Integer.valueOf(_size), " ");
                                    _builder.append(" cookies)");
                                    text.append(_builder.toString(), CoderStyler.getGrayStyler());
                                }
                                return text;
                            };
                            it_4.setStyledText(_function_11);
                        };

                        Controls.<Domain>styledLabelProvider(it_3, Domain.class, _function_10);
                        Controls.weight(it_3, 100, false);

                        // Keeps a reference so setDomains can pass the list on for the uniqueness
                        // check.
                        DomainEditingSupport editingSupport = new DomainEditingSupport(this.tableViewer, undoManager);
                        this.domainEditingSupport = editingSupport;
                        it_3.setEditingSupport(editingSupport);
                    };

                    Controls.newTableViewerColumn(it_2, "Domain", _function_9);

                    it_2.addFilter(searchFilter);

                    // After each search change, the first visible row is selected and
                    // matchingCookies is rebuilt from its cookies. If no rows remain, both keep
                    // their earlier values.
                    IChangeListener valueChanged = (ChangeEvent it_3) -> {
                        this.tableViewer.refresh();

                        int _itemCount = this.tableViewer.getTable().getItemCount();
                        boolean _greaterThan = _itemCount > 0;
                        if (_greaterThan) {
                            Object _data = this.tableViewer.getTable().getItem(0).getData();
                            Domain domain = ((Domain) _data);

                            StructuredSelection selection = new StructuredSelection(domain);
                            this.tableViewer.setSelection(selection);

                            this.matchingCookies.clear();

                            // The same checks as the table filter: a substring, then the
                            // SearchPattern's own rules.
                            String searchPattern = searchString.getValue().toLowerCase();
                            SearchPattern pattern = new SearchPattern();
                            pattern.setPattern(searchString.getValue());
                            Functions.Function1<Cookie, Boolean> _function_12 = (Cookie it_4) -> {
                                boolean matches = false;

                                String cookieName = it_4.getName().toLowerCase();
                                matches = cookieName.contains(searchPattern);

                                if (!matches) {
                                    matches = pattern.matches(cookieName);
                                }

                                return matches;
                            };

                            Iterable<Cookie> filtered = IterableExtensions.<Cookie>filter(domain.getCookies(), _function_12);
                            Iterables.<Cookie>addAll(this.matchingCookies, filtered);
                        }

                    };
                    searchString.addChangeListener(valueChanged);

                    this.createMenu(it_2.getTable());

                    it_2.getTable().setFocus();
                };

                Controls.newTable(it_1, 0x0b02, _function_4);
            };

            Controls.newComposite(it, _function_3);
        };

        control = Controls.newComposite(parent, _function);
    }

    /**
     * Must be called after construction. It sets the table input and the list used for the
     * uniqueness check, and selects the first domain if the list is not empty.
     */
    public void setDomains(IObservableList<Domain> domains) {
        TableViewer _tableViewer = this.tableViewer;

        this.domains = domains;
        _tableViewer.setInput(this.domains);

        domainEditingSupport.setDomains(this.domains);

        boolean _isEmpty = domains.isEmpty();
        boolean _not = !_isEmpty;
        if (_not) {
            Domain _head = IterableExtensions.<Domain>head(domains);
            selectedDomain.setValue(_head);

            Domain selected = selectedDomain.getValue();
            StructuredSelection selection = new StructuredSelection(selected);
            tableViewer.setSelection(selection);
        }
    }

    private void createMenu(Control control) {
        MenuManager menuManager = new MenuManager();

        Consumer<ActionUtil.ActionBuilder> _function = (ActionUtil.ActionBuilder it) -> {
            it.setText("Add");

            char key = "A".charAt(0);
            // The modifier and key are combined into one accelerator; this matches Alt+A on the
            // table.
            int accelerator = (SWT.MOD3 | key);
            it.setAccelerator(accelerator);

            it.setImage(CoderUIPlugin.getImageDescriptor("add"));

            Runnable _function_1 = () -> {
                Domain _addDomain = this.addDomain();
                this.tableViewer.editElement(_addDomain, 0);
            };

            it.onRun(_function_1);
        };

        Action addAction = ActionUtil.ActionBuilder.build(_function);

        Consumer<ActionUtil.ActionBuilder> _function_1 = (ActionUtil.ActionBuilder it) -> {
            it.setText("Edit");
            it.setAccelerator(SWT.CR);

            it.setImage(CoderUIPlugin.getImageDescriptor("edit"));

            Runnable _function_2 = () -> {
                this.editDomain();
            };

            it.onRun(_function_2);
        };

        Action editAction = ActionUtil.ActionBuilder.build(_function_1);

        Consumer<ActionUtil.ActionBuilder> _function_2 = (ActionUtil.ActionBuilder it) -> {
            it.setText("Delete");
            it.setAccelerator(SWT.BS);

            it.setImage(CoderUIPlugin.getImageDescriptor("delete"));

            Runnable _function_3 = () -> {
                this.deleteDomain();
            };

            it.onRun(_function_3);
        };

        Action deleteAction = ActionUtil.ActionBuilder.build(_function_2);

        menuManager.add(addAction);
        menuManager.add(editAction);
        menuManager.add(deleteAction);

        // The side effect tracks selectedDomain and reruns on every change, so edit and delete are
        // enabled only while a domain is selected.
        Runnable _function_3 = () -> {
            Domain _value = selectedDomain.getValue();
            boolean enabled = (_value != null);

            editAction.setEnabled(enabled);
            deleteAction.setEnabled(enabled);
        };
        ISideEffect.create(_function_3);

        control.setMenu(menuManager.createContextMenu(control));

    }

    /**
     * Adds a domain whose name is unique among the current names, as an undoable operation, and
     * returns it so the caller can start editing it.
     */
    private Domain addDomain() {
        Domain result = null;

        Functions.Function1<Domain, String> _function = (Domain it) -> {
            return it.getName();
        };

        // Requires setDomains to have been called first, or this.domains is null.
        List<String> _map = ListExtensions.<Domain, String>map(this.domains, _function);
        String uniqueName = StringUtil.generateUnique(_map, "name");

        Domain newDomain = new Domain(uniqueName);

        StringConcatenation _builder = new StringConcatenation();
        _builder.append("Add Domain '");
        _builder.append(uniqueName);
        _builder.append("' ");
        ModifyListOperation<Domain> op = new ModifyListOperation<Domain>(_builder.toString(), this.domains, newDomain, true);
        undoManager.execute(op);

        result = newDomain;

        return result;
    }

    /**
     * All selected domains are removed in one composite operation, so a single undo restores them
     * all.
     */
    private void deleteDomain() {
        List<Object> _toList = this.tableViewer.getStructuredSelection().toList();

        Functions.Function1<Object, Domain> _function = (Object it) -> {
            return ((Domain) it);
        };

        // With nothing selected, the composite contains no operations.
        List<Domain> _map = ListExtensions.map(_toList, _function);

        Functions.Function1<Domain, ModifyListOperation<Domain>> _function_1 = (Domain it) -> {
            StringConcatenation _builder = new StringConcatenation();
            _builder.append("Delete Domain '");
            String _name = it.getName();
            _builder.append(_name);
            _builder.append("' ");
            return new ModifyListOperation<Domain>(_builder.toString(), this.domains, it, false);
        };

        List<ModifyListOperation<Domain>> ops = ListExtensions.map(_map, _function_1);

        undoManager.execute(Operation.create("Delete Domain",
                (IUndoableOperation[]) Conversions.unwrapArray(ops, IUndoableOperation.class)));
    }

    private void editDomain() {
        Domain _value = selectedDomain.getValue();
        boolean _tripleNotEquals = (_value != null);
        if (_tripleNotEquals) {
            Domain _value_1 = this.selectedDomain.getValue();
            this.tableViewer.editElement(_value_1, 0);
        }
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
        return this.domains;
    }

    @Pure
    public UndoManager getUndoManager() {
        return this.undoManager;
    }

    @Pure
    public TableViewer getTableViewer() {
        return this.tableViewer;
    }

    @Pure
    public Control getControl() {
        return this.control;
    }

}
