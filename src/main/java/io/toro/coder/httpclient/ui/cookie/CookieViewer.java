package io.toro.coder.httpclient.ui.cookie;

import io.toro.coder.httpclient.cookie.Cookie;
import io.toro.coder.ui.control.builder.TableColumnViewerBuilder;
import io.toro.coder.ui.databind.ObservableModelListContentProvider;

import org.eclipse.core.databinding.observable.list.IObservableList;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationStrategy;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.TableColumn;

/**
 * UI model class for viewing cookies.
 */
public class CookieViewer {

	private final Control control;
	private TableViewer tableViewer;

	/**
	 * Creates a new instance.
	 *
	 * @param parent The parent composite.
	 */
	public CookieViewer(Composite parent) {

		// Create the container and layout.
		parent = new Composite(parent, SWT.NONE);
		// The wrapping composite, not the caller's parent, is what getControl hands out for layout
		// by the caller.
		control = parent;
		GridLayoutFactory.fillDefaults().applyTo(parent);

		// Create the composite for the table and layout its viewer.
		Composite tableComposite = new Composite(parent, SWT.NONE);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(tableComposite);
		TableColumnLayout columnLayout = new TableColumnLayout();
		tableComposite.setLayout(columnLayout);

		tableViewer = new TableViewer(tableComposite, SWT.MULTI);
		tableViewer.getTable().setHeaderVisible(true);
		tableViewer.getTable().setLinesVisible(false);
		// These property names are the ones the content provider observes; they match the
		// CookieEditingSupport keys, so a rename must change both places.
		tableViewer.setContentProvider(new ObservableModelListContentProvider(new String[] {
				"name", "value", "domain", "path", "expiresAt", "secure", "httpOnly"}));

		// Add columns to the viewer.
		TableColumnViewerBuilder.newTableColumnViewer(tableViewer)
				.columnName("Name")
				.textProvider(Cookie::getName)
				.editingSupport(new CookieEditingSupport(tableViewer, "name"));
		TableColumnViewerBuilder.newTableColumnViewer(tableViewer)
				.columnName("Value")
				.textProvider(Cookie::getValue)
				.editingSupport(new CookieEditingSupport(tableViewer, "value"));
		TableColumnViewerBuilder.newTableColumnViewer(tableViewer)
				.columnName("Domain")
				.textProvider(Cookie::getDomain)
				.editingSupport(new CookieEditingSupport(tableViewer, "domain"));
		TableColumnViewerBuilder.newTableColumnViewer(tableViewer)
				.columnName("Path")
				.textProvider(Cookie::getPath)
				.editingSupport(new CookieEditingSupport(tableViewer, "path"));
		// Expiry is shown as the raw long, not as a formatted date.
		TableColumnViewerBuilder.newTableColumnViewer(tableViewer)
				.columnName("Expires At")
				.textProvider((cookie) -> Long.toString(cookie.getExpiresAt()))
				.editingSupport(new CookieEditingSupport(tableViewer, "expiresAt"));
		TableColumnViewerBuilder.newTableColumnViewer(tableViewer)
				.columnName("Secure")
				.textProvider((cookie) -> Boolean.toString(cookie.isSecure()))
				.editingSupport(new CookieEditingSupport(tableViewer, "secure"));
		TableColumnViewerBuilder.newTableColumnViewer(tableViewer)
				.columnName("HTTP Only")
				.textProvider((cookie) -> Boolean.toString(cookie.isHttpOnly()))
				.editingSupport(new CookieEditingSupport(tableViewer, "httpOnly"));

		// Restrict which activation events open the in-place editors.
		TableViewerEditor.create(tableViewer, new ColumnViewerEditorActivationStrategy(tableViewer) {

			@Override
			protected boolean isEditorActivationEvent(ColumnViewerEditorActivationEvent event) {
				// Only these three activation event types open an editor; other types such as
				// mouse clicks are ignored.
				return event.eventType == 3 ||
						event.eventType == 4 ||
						event.eventType == 5;
			}
		}, TableViewerEditor.TABBING_HORIZONTAL | TableViewerEditor.TABBING_VERTICAL
				| TableViewerEditor.KEYBOARD_ACTIVATION | TableViewerEditor.KEEP_EDITOR_ON_DOUBLE_CLICK);

		// Calculate the default column widths for a table width of 100.
		TableColumn[] columns = tableViewer.getTable().getColumns();
		// Integer division spreads the weight evenly: seven columns give a weight of 14 each, a
		// total of 98, with the remainder dropped. At least one column must exist or this divides
		// by zero.
		int weight = 100 / columns.length;

		for (TableColumn tableColumn : columns) {
			// The true flag lets each column be resized by the user.
			columnLayout.setColumnData(tableColumn, new ColumnWeightData(weight, true));
		}
	}

	/**
	 * Gets this UI control.
	 *
	 * @return A {@link Control} instance.
	 */
	public Control getControl() {
		return control;
	}

	/**
	 * Sets the cookies for display.
	 *
	 * @param cookies The {@link IObservableList} of {@link Cookie} instances.
	 */
	public void setCookies(IObservableList<Cookie> cookies) {
		tableViewer.setInput(cookies);
	}
}
