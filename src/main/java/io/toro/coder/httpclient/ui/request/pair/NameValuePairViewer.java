/*
 * Builds a table that lists NameValuePair rows in Name, Value and optional Description columns,
 * each edited in place through a NameValuePairEditingSupport. The style set decides the table
 * kind. ENABLED_CHECKBOX ties each row's checkbox to the enabled flag, and HEADER_AUTH rows stay
 * checked. VALUE_TYPE_CHECKBOX ties the checkbox to the TEXT/FILE value type and adds a leading
 * File column. With neither style the table is plain, and when both are given ENABLED_CHECKBOX
 * wins. Editors open only from key presses, programmatic requests or tab traversal: Enter edits
 * the name, Mod1+Enter edits the value, and unless READ_ONLY a context menu offers the same two
 * actions. Rows come from an observable list passed to setNameValuePairs, and the constructor
 * starts the table on an empty WritableList.
 */
package io.toro.coder.httpclient.ui.request.pair;

import io.toro.coder.core.operation.UndoManager;
import io.toro.coder.httpclient.request.pair.NameValuePair;
import io.toro.coder.ui.control.builder.TableColumnViewerBuilder;
import io.toro.coder.ui.databind.ObservableModelListContentProvider;
import io.toro.coder.ui.util.ActionUtil;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.eclipse.core.databinding.observable.list.IObservableList;
import org.eclipse.core.databinding.observable.list.WritableList;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ColumnViewerEditor;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationStrategy;
import org.eclipse.jface.viewers.ICheckStateProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TableViewerEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;

/**
 * Viewer for {@link NameValuePair} with CRUD editing.
 *
 * Usage:
 *
 * <pre>
 * {@code
 * NameValuePairViewer viewer = new NameValuePairViewer(parent, undoManager, EnumSet.of(Style.READ_ONLY));
 * viewer.setNameValuePairs(nameValuePairs);
 * }
 * </pre>
 */
public class NameValuePairViewer {

    /**
     * Styles of the viewer.
     */
    public enum Style {
        /**
         * READ_ONLY is passed to every editing support and removes the context menu.
         * NO_DESCRIPTION drops the Description column and widens Name and Value to weight 50 each.
         */
        READ_ONLY, ENABLED_CHECKBOX, VALUE_TYPE_CHECKBOX, NO_DESCRIPTION
    }

    private Composite control;
    private TableViewer tableViewer;

    private IObservableList<NameValuePair> nameValuePairs;

    private NameValuePairEditingSupport nameEditingSupport;
    private NameValuePairEditingSupport valueEditingSupport;

    /**
     * These indexes account for the File placeholder column: they are 1 and 2 under
     * VALUE_TYPE_CHECKBOX and 0 and 1 otherwise. editName, editValue, the Enter handler and the
     * menu actions all rely on them.
     */
    private final int nameColumnIndex;
    private final int valueColumnIndex;

    public NameValuePairViewer(Composite parent, UndoManager undoManager, Set<Style> viewerStyles) {
        // Sets the parent's own layout to a two-column grid with no spacing, and the table
        // composite below takes one cell of it.
        GridLayoutFactory.fillDefaults()
                .numColumns(2)
                .spacing(0, 0)
                .applyTo(parent);

        control = new Composite(parent, SWT.NONE);
        TableColumnLayout tableColumnLayout = new TableColumnLayout();
        // The column weights and pixel widths given to the builder below are applied through this
        // TableColumnLayout.
        control.setLayout(tableColumnLayout);

        if (viewerStyles.contains(Style.ENABLED_CHECKBOX)) {
            CheckboxTableViewer checkboxTableViewer = CheckboxTableViewer.newCheckList(control, SWT.FULL_SELECTION | SWT.MULTI
                    | SWT.V_SCROLL);
            checkboxTableViewer.setCheckStateProvider(new ICheckStateProvider() {
                @Override
                public boolean isGrayed(Object element) {
                    // A grayed checkbox marks the HEADER_AUTH row as one whose enabled state is
                    // fixed.
                    if (((NameValuePair) element).getPairType() == NameValuePair.PairType.HEADER_AUTH) {
                        return true;
                    }
                    return false;
                }

                @Override
                public boolean isChecked(Object element) {
                    return ((NameValuePair) element).isEnabled();
                }
            });
            tableViewer = checkboxTableViewer;
            checkboxTableViewer.addCheckStateListener(e -> {
                NameValuePair nameValuePair = (NameValuePair) e.getElement();
                if (nameValuePair.getPairType() == NameValuePair.PairType.HEADER_AUTH) {
                    // Unchecking a HEADER_AUTH row is undone at once, and its enabled flag is
                    // never changed.
                    checkboxTableViewer.setChecked(nameValuePair, true);
                } else {
                    nameValuePair.setEnabled(e.getChecked());
                }
            });
            nameColumnIndex = 0;
            valueColumnIndex = 1;
        } else if (viewerStyles.contains(Style.VALUE_TYPE_CHECKBOX)) {
            CheckboxTableViewer checkboxTableViewer = CheckboxTableViewer.newCheckList(control, SWT.FULL_SELECTION | SWT.MULTI
                    | SWT.V_SCROLL);
            checkboxTableViewer.setCheckStateProvider(new ICheckStateProvider() {
                @Override
                public boolean isGrayed(Object element) {
                    return false;
                }

                @Override
                public boolean isChecked(Object element) {
                    // The checkbox mirrors the value type: checked means FILE, unchecked means
                    // TEXT.
                    if (((NameValuePair) element).getValueType() == NameValuePair.ValueType.FILE) {
                        return true;
                    }
                    return false;
                }
            });
            tableViewer = checkboxTableViewer;
            checkboxTableViewer.addCheckStateListener(e -> {
                NameValuePair nameValuePair = (NameValuePair) e.getElement();
                // Switching to FILE makes the value column's editing support hand out the file
                // editor for this row.
                nameValuePair.setValueType(e.getChecked() ? NameValuePair.ValueType.FILE : NameValuePair.ValueType.TEXT);
            });
            nameColumnIndex = 1;
            valueColumnIndex = 2;
        } else {
            tableViewer = new TableViewer(control, SWT.FULL_SELECTION | SWT.MULTI | SWT.V_SCROLL);
            nameColumnIndex = 0;
            valueColumnIndex = 1;
        }

        ObservableModelListContentProvider<NameValuePair> contentProvider = new ObservableModelListContentProvider<>(new String[] {
                "enabled", "name", "value", "description" });

        tableViewer.setContentProvider(contentProvider);
        Table table = tableViewer.getTable();
        table.setHeaderVisible(true);
        table.setLinesVisible(false);

        // editor activation setup
        setupTableViewerEditor();

        // The same flag goes to every column's editing support and gates the context menu below.
        boolean readOnly = viewerStyles.contains(Style.READ_ONLY);
        boolean noDesc = viewerStyles.contains(Style.NO_DESCRIPTION);

        // "File" column for VALUE_TYPE_CHECKBOX viewer style. This column is used
        // only as a placeholder for the viewer's checkbox. Checking the checkbox
        // would change the NameValuePair's valueType property: TEXT <-> FILE.
        // ENABLED_CHECKBOX takes precedence, and its viewer has no such column.
        if (viewerStyles.contains(Style.VALUE_TYPE_CHECKBOX) && !viewerStyles.contains(Style.ENABLED_CHECKBOX)) {
            TableColumnViewerBuilder.newTableColumnViewer(tableViewer)
                    .columnName("File")
                    .pixel(tableColumnLayout, 16, false)
                    .textProvider(pair -> "")
                    .build();
        }

        // name column
        TableViewerColumn nameViewerColumn = TableColumnViewerBuilder.newTableColumnViewer(tableViewer)
                .columnName("Name")
                .weight(tableColumnLayout, noDesc ? 50 : 20, true)
                .textProvider(NameValuePair::getName)
                .build();

        // name editing support
        nameEditingSupport = new NameValuePairEditingSupport(tableViewer, undoManager, "name", readOnly);
        // Kept in a field so callers can add proposal providers or auto-activation characters
        // through getNameEditingSupport.
        nameViewerColumn.setEditingSupport(nameEditingSupport);

        // value column
        TableViewerColumn valueViewerColumn = TableColumnViewerBuilder.newTableColumnViewer(tableViewer)
                .columnName("Value")
                .weight(tableColumnLayout, noDesc ? 50 : 40, true)
                .textProvider(NameValuePair::getValue)
                .build();

        // value editing support
        valueEditingSupport = new NameValuePairEditingSupport(tableViewer, undoManager, "value", readOnly);
        // Kept in a field for the same reason, exposed through getValueEditingSupport.
        valueViewerColumn.setEditingSupport(valueEditingSupport);

        // description column
        if (!noDesc) {
            TableViewerColumn descViewerColumn = TableColumnViewerBuilder.newTableColumnViewer(tableViewer)
                    .columnName("Description")
                    .weight(tableColumnLayout, 40, true)
                    .textProvider(NameValuePair::getDescription)
                    .build();

            // The description editing support is not stored, so callers cannot reach it to add
            // proposals.
            descViewerColumn.setEditingSupport(new NameValuePairEditingSupport(tableViewer, undoManager, "description", readOnly));
        }

        // key pressed listener on the table
        tableViewer.getTable().addKeyListener(KeyListener.keyPressedAdapter(this::handleKeyPressed));
        // The context menu is created only for editable viewers. The Enter key handler above is
        // registered regardless of READ_ONLY.
        if (!readOnly) {
            setupTableActionMenu();
        }
        // Starts with an empty list so getNameValuePairs does not return null after construction.
        setNameValuePairs(new WritableList<>());
    }

    public Control getControl() {
        return control;
    }

    public List<NameValuePair> getNameValuePairs() {
        return nameValuePairs;
    }

    public void setNameValuePairs(IObservableList<NameValuePair> nameValuePairs) {
        Objects.requireNonNull(nameValuePairs, "null nameValuePairs");
        // The list is kept by reference, not copied, so later changes to it reach the table
        // through the content provider.
        this.nameValuePairs = nameValuePairs;
        tableViewer.setInput(nameValuePairs);
    }

    public void editName(NameValuePair nameValuePair) {
        // Selecting and revealing the row first brings it into view before the editor opens.
        tableViewer.setSelection(new StructuredSelection(nameValuePair), true);
        // If canEdit refuses, for example the name of a PATH row, no editor opens.
        tableViewer.editElement(nameValuePair, nameColumnIndex);
    }

    public void editValue(NameValuePair nameValuePair) {
        tableViewer.setSelection(new StructuredSelection(nameValuePair), true);
        tableViewer.editElement(nameValuePair, valueColumnIndex);
    }

    public TableViewer getTableViewer() {
        return tableViewer;
    }

    public NameValuePairEditingSupport getNameEditingSupport() {
        return nameEditingSupport;
    }

    public NameValuePairEditingSupport getValueEditingSupport() {
        return valueEditingSupport;
    }

    /**
     * Editing starts only from a key press, a programmatic request or TRAVERSAL (a Tab from an
     * open editor); plain mouse clicks do not open an editor.
     */
    private void setupTableViewerEditor() {
        // Plain mouse clicks never open an editor here. The flags passed below let Tab move
        // between columns and on to neighbouring rows, and keep an open editor in place on
        // double-click.
        TableViewerEditor.create(tableViewer, new ColumnViewerEditorActivationStrategy(tableViewer) {
            @Override
            protected boolean isEditorActivationEvent(ColumnViewerEditorActivationEvent event) {
                if (event.eventType == ColumnViewerEditorActivationEvent.KEY_PRESSED ||
                        event.eventType == ColumnViewerEditorActivationEvent.PROGRAMMATIC ||
                        event.eventType == ColumnViewerEditorActivationEvent.TRAVERSAL) {

                    return true;
                }
                return false;
            }
        }, ColumnViewerEditor.TABBING_HORIZONTAL | ColumnViewerEditor.TABBING_MOVE_TO_ROW_NEIGHBOR
                | ColumnViewerEditor.TABBING_VERTICAL | ColumnViewerEditor.KEEP_EDITOR_ON_DOUBLE_CLICK);
    }

    private void handleKeyPressed(KeyEvent e) {
        // Only Enter is handled here; all other keys pass through untouched.
        if (e.keyCode == SWT.CR) {
            Object selection = tableViewer.getStructuredSelection()
                    .getFirstElement();

            if (selection instanceof NameValuePair) {
                // MOD1 selects the value column. For example, Ctrl+Enter under VALUE_TYPE_CHECKBOX
                // edits column 2, while plain Enter edits column 1.
                int colIndex = (e.stateMask & SWT.MOD1) == SWT.MOD1 ? valueColumnIndex : nameColumnIndex;
                tableViewer.editElement(selection, colIndex);
                // Stops any further handling of the Enter key once an edit has started.
                e.doit = false;
            }
        }
    }

    private void setupTableActionMenu() {
        // The label shows the shortcut after a tab, matching the keys that handleKeyPressed
        // accepts.
        Action editNameAction = ActionUtil.newAction(String.format("Edit Name\t%s", KeyStroke.getInstance(SWT.CR)
                .format()))
                .onRun(() -> {
                    Object selection = tableViewer.getStructuredSelection()
                            .getFirstElement();
                    // The element's type is not checked here; the action is only run while the
                    // selection listener below keeps it enabled.
                    tableViewer.editElement(selection, nameColumnIndex);
                })
                .build();
        // Both actions start disabled and are only enabled by the selection listener.
        editNameAction.setEnabled(false);

        Action editValueAction = ActionUtil.newAction(String.format("Edit Value\t%s", KeyStroke.getInstance(SWT.MOD1,
                SWT.CR).format()))
                .onRun(() -> {
                    Object selection = tableViewer.getStructuredSelection()
                            .getFirstElement();
                    tableViewer.editElement(selection, valueColumnIndex);
                }).build();
        editValueAction.setEnabled(false);

        // table right click menu
        MenuManager menuMngr = new MenuManager();
        menuMngr.add(editNameAction);
        menuMngr.add(editValueAction);
        tableViewer.getTable().setMenu(menuMngr.createContextMenu(tableViewer.getTable()));

        // table viewer selection
        tableViewer.addSelectionChangedListener(evt -> {
            // For example, a HEADER_AUTH row disables both actions, a PATH row enables only Edit
            // Value, and any other pair enables both. Only the first selected element is examined.
            boolean editMenuEnabled = !evt.getStructuredSelection().isEmpty();
            Object selection = evt.getStructuredSelection()
                    .getFirstElement();
            if (selection instanceof NameValuePair) {
                NameValuePair pair = (NameValuePair) selection;
                editMenuEnabled = editMenuEnabled && pair.getPairType() != NameValuePair.PairType.HEADER_AUTH;
                editNameAction.setEnabled(editMenuEnabled && pair.getPairType() != NameValuePair.PairType.PATH);
                editValueAction.setEnabled(editMenuEnabled);
            } else {
                editNameAction.setEnabled(false);
                editValueAction.setEnabled(false);
            }
        });
    }
}
