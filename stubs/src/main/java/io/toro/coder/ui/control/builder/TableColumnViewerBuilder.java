// Replaces the IDE's framework class io.toro.coder.ui.control.builder.TableColumnViewerBuilder (the IDE is not available).
package io.toro.coder.ui.control.builder;

import java.util.function.Function;

import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnPixelData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;

/**
 * Creates a {@link TableViewerColumn} at once; the setters apply immediately.
 */
public class TableColumnViewerBuilder {

    private final TableViewerColumn column;

    private TableColumnViewerBuilder(TableViewerColumn column) {
        this.column = column;
    }

    public static TableColumnViewerBuilder newTableColumnViewer(TableViewer viewer) {
        return new TableColumnViewerBuilder(new TableViewerColumn(viewer, SWT.NONE));
    }

    public TableColumnViewerBuilder columnName(String name) {
        column.getColumn().setText(name == null ? "" : name);
        return this;
    }

    /**
     * The cell text is the function applied to the row element; null shows as empty.
     */
    public <E> TableColumnViewerBuilder textProvider(Function<E, String> provider) {
        column.setLabelProvider(new ColumnLabelProvider() {
            @Override
            @SuppressWarnings("unchecked")
            public String getText(Object element) {
                String text = provider.apply((E) element);
                return text == null ? "" : text;
            }
        });
        return this;
    }

    public TableColumnViewerBuilder pixel(TableColumnLayout layout, int width, boolean resizable) {
        layout.setColumnData(column.getColumn(), new ColumnPixelData(width, resizable));
        return this;
    }

    public TableColumnViewerBuilder weight(TableColumnLayout layout, int weight, boolean resizable) {
        layout.setColumnData(column.getColumn(), new ColumnWeightData(weight, resizable));
        return this;
    }

    public TableColumnViewerBuilder editingSupport(EditingSupport editingSupport) {
        column.setEditingSupport(editingSupport);
        return this;
    }

    public TableViewerColumn build() {
        return column;
    }
}
