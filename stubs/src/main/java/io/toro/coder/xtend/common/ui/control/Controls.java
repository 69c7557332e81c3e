// Replaces the IDE's framework class io.toro.coder.xtend.common.ui.control.Controls (the IDE is not available).
package io.toro.coder.xtend.common.ui.control;

import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.ViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.xtext.xbase.lib.Procedures.Procedure1;
import org.eclipse.xtext.xbase.lib.Procedures.Procedure2;

/**
 * SWT builders and listener helpers as extensions. Each {@code newX} creates the widget, applies {@code init} to it
 * and returns it; the layout helpers set the layout (data) on the control and return it for chaining.
 */
public final class Controls {

    private Controls() {
    }

    private static <W> W init(W widget, Procedure1<? super W> init) {
        init.apply(widget);
        return widget;
    }

    public static Composite newComposite(Composite parent, Procedure1<? super Composite> init) {
        return init(new Composite(parent, SWT.NONE), init);
    }

    public static Label newLabel(Composite parent, String text) {
        Label label = new Label(parent, SWT.NONE);
        label.setText(text);
        return label;
    }

    public static Text newText(Composite parent, int style, Procedure1<? super Text> init) {
        return init(new Text(parent, style), init);
    }

    public static Button newRadioButton(Composite parent, String text, Procedure1<? super Button> init) {
        Button button = new Button(parent, SWT.RADIO);
        button.setText(text);
        return init(button, init);
    }

    public static ToolBar newFlatToolBar(Composite parent, Procedure1<? super ToolBar> init) {
        return init(new ToolBar(parent, SWT.FLAT), init);
    }

    public static ToolBar newVFlatToolBar(Composite parent, Procedure1<? super ToolBar> init) {
        return init(new ToolBar(parent, SWT.FLAT | SWT.VERTICAL), init);
    }

    public static ToolItem newPushToolItem(ToolBar parent, Procedure1<? super ToolItem> init) {
        return init(new ToolItem(parent, SWT.PUSH), init);
    }

    public static SashForm newHSash(Composite parent, Procedure1<? super SashForm> init) {
        return init(new SashForm(parent, SWT.HORIZONTAL), init);
    }

    public static TableViewer newTable(Composite parent, int style, Procedure1<? super TableViewer> init) {
        return init(new TableViewer(parent, style), init);
    }

    public static TableViewerColumn newTableViewerColumn(TableViewer viewer, String header,
            Procedure1<? super TableViewerColumn> init) {
        TableViewerColumn column = new TableViewerColumn(viewer, SWT.NONE);
        column.getColumn().setText(header);
        return init(column, init);
    }

    /** Sets a styled label provider for the elements of {@code type} on the column. */
    public static <T> ConfigurableColumnLabelProvider<T> styledLabelProvider(ViewerColumn column, Class<T> type,
            Procedure1<? super ConfigurableColumnLabelProvider<T>> init) {
        ConfigurableColumnLabelProvider<T> provider = init(new ConfigurableColumnLabelProvider<>(type), init);
        column.setLabelProvider(new DelegatingStyledCellLabelProvider(provider));
        return provider;
    }

    /** Gives the column a weight in the {@link TableColumnLayout} of the table's parent. */
    public static TableViewerColumn weight(TableViewerColumn column, int weight, boolean resizable) {
        Layout layout = column.getColumn().getParent().getParent().getLayout();
        if (!(layout instanceof TableColumnLayout)) {
            throw new IllegalStateException("The table's parent has no TableColumnLayout");
        }
        ((TableColumnLayout) layout).setColumnData(column.getColumn(), new ColumnWeightData(weight, resizable));
        return column;
    }

    public static TableColumnLayout tableColumnLayout(Composite composite) {
        TableColumnLayout layout = new TableColumnLayout();
        composite.setLayout(layout);
        return layout;
    }

    public static GridLayout fillGridLayout(Composite composite) {
        return fillGridLayout(composite, 1);
    }

    /** A grid layout without margins. */
    public static GridLayout fillGridLayout(Composite composite, int numColumns) {
        GridLayout layout = new GridLayout(numColumns, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        composite.setLayout(layout);
        return layout;
    }

    public static GridLayout noSpacing(GridLayout layout) {
        layout.horizontalSpacing = 0;
        layout.verticalSpacing = 0;
        return layout;
    }

    private static GridData gridData(Control control, GridData data) {
        control.setLayoutData(data);
        return data;
    }

    public static GridData fillGridData(Control control) {
        return gridData(control, new GridData(SWT.FILL, SWT.FILL, false, false));
    }

    public static GridData fillHGridData(Control control) {
        return gridData(control, new GridData(SWT.FILL, SWT.CENTER, false, false));
    }

    public static GridData fillVGridData(Control control) {
        return gridData(control, new GridData(SWT.BEGINNING, SWT.FILL, false, false));
    }

    public static GridData defaultGridData(Control control) {
        return gridData(control, new GridData());
    }

    public static GridData grabBoth(GridData data) {
        return vGrab(hGrab(data));
    }

    public static GridData hGrab(GridData data) {
        data.grabExcessHorizontalSpace = true;
        return data;
    }

    public static GridData vGrab(GridData data) {
        data.grabExcessVerticalSpace = true;
        return data;
    }

    public static GridData hSpan(GridData data, int span) {
        data.horizontalSpan = span;
        return data;
    }

    public static GridData center(GridData data) {
        data.horizontalAlignment = SWT.CENTER;
        data.verticalAlignment = SWT.CENTER;
        return data;
    }

    public static GridData topLeft(GridData data) {
        data.horizontalAlignment = SWT.BEGINNING;
        data.verticalAlignment = SWT.TOP;
        return data;
    }

    /** Calls the handler on {@link SWT#Selection} (radio buttons also fire when deselected). */
    public static <W extends Widget> W onSelection(W widget, Procedure1<? super SelectionEvent> handler) {
        widget.addListener(SWT.Selection, e -> {
            SelectionEvent event = new SelectionEvent(e);
            handler.apply(event);
            e.doit = event.doit;
        });
        return widget;
    }

    public static <V extends ISelectionProvider> V onSelection(V provider,
            Procedure1<? super SelectionChangedEvent> handler) {
        provider.addSelectionChangedListener(handler::apply);
        return provider;
    }

    public static <C extends Control> C onModify(C control, Procedure2<? super ModifyEvent, ? super C> handler) {
        control.addListener(SWT.Modify, e -> handler.apply(new ModifyEvent(e), control));
        return control;
    }

    /** Calls the handler when the key is pressed with exactly the given modifiers. */
    public static <C extends Control> C onKeyPressed(C control, int stateMask, int keyCode,
            Procedure1<? super KeyEvent> handler) {
        control.addListener(SWT.KeyDown, e -> {
            if (e.keyCode == keyCode && (e.stateMask & SWT.MODIFIER_MASK) == stateMask) {
                KeyEvent event = new KeyEvent(e);
                handler.apply(event);
                e.doit = event.doit;
            }
        });
        return control;
    }
}
