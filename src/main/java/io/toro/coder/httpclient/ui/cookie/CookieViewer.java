package io.toro.coder.httpclient.ui.cookie;

import io.toro.coder.core.operation.ModifyListOperation;
import io.toro.coder.core.operation.Operation;
import io.toro.coder.core.operation.SetPropertyOperation;
import io.toro.coder.core.operation.UndoManager;
import io.toro.coder.core.util.StringUtil;
import io.toro.coder.httpclient.cookie.Cookie;
import io.toro.coder.ui.control.builder.TableColumnViewerBuilder;
import io.toro.coder.ui.databind.ObservableModelListContentProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.databinding.observable.list.IObservableList;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationStrategy;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ICheckStateProvider;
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

	/**
	 * Options of the viewer. Without a style it shows every column, read-only in effect.
	 */
	public enum Style {
		/** A check box per cookie, showing and setting whether it is enabled. */
		ENABLED_CHECKBOX,
		/** No Domain column. */
		HIDE_DOMAIN,
		/** A border around the table. */
		BORDER
	}

	private final Control control;
	private TableViewer tableViewer;
	private final List<CookieEditingSupport> editingSupports = new ArrayList<>();
	private UndoManager undoManager;

	/**
	 * Creates a new instance.
	 *
	 * @param parent The parent composite.
	 */
	public CookieViewer(Composite parent) {
		this(parent, Collections.emptySet());
	}

	/**
	 * Creates a new instance with the given styles.
	 *
	 * @param parent The parent composite.
	 * @param styles The {@link Style}s of the viewer.
	 */
	public CookieViewer(Composite parent, Set<Style> styles) {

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

		int style = SWT.MULTI | (styles.contains(Style.BORDER) ? SWT.BORDER : SWT.NONE);
		if (styles.contains(Style.ENABLED_CHECKBOX)) {
			CheckboxTableViewer checkboxViewer = CheckboxTableViewer.newCheckList(tableComposite, style);
			checkboxViewer.setCheckStateProvider(new ICheckStateProvider() {

				@Override
				public boolean isChecked(Object element) {
					return ((Cookie) element).isEnabled();
				}

				@Override
				public boolean isGrayed(Object element) {
					return false;
				}
			});
			checkboxViewer.addCheckStateListener(e -> undoManager.execute(
					new SetPropertyOperation((Cookie) e.getElement(), "enabled", e.getChecked())));
			tableViewer = checkboxViewer;
		} else {
			tableViewer = new TableViewer(tableComposite, style);
		}
		tableViewer.getTable().setHeaderVisible(true);
		tableViewer.getTable().setLinesVisible(false);
		// These property names are the ones the content provider observes; they match the
		// CookieEditingSupport keys, so a rename must change both places.
		tableViewer.setContentProvider(new ObservableModelListContentProvider(new String[] {
				"name", "value", "domain", "path", "expiresAt", "secure", "httpOnly", "enabled"}));

		// Add columns to the viewer.
		TableColumnViewerBuilder.newTableColumnViewer(tableViewer)
				.columnName("Name")
				.textProvider(Cookie::getName)
				.editingSupport(editingSupport("name"));
		TableColumnViewerBuilder.newTableColumnViewer(tableViewer)
				.columnName("Value")
				.textProvider(Cookie::getValue)
				.editingSupport(editingSupport("value"));
		if (!styles.contains(Style.HIDE_DOMAIN)) {
			TableColumnViewerBuilder.newTableColumnViewer(tableViewer)
					.columnName("Domain")
					.textProvider(Cookie::getDomain)
					.editingSupport(editingSupport("domain"));
		}
		TableColumnViewerBuilder.newTableColumnViewer(tableViewer)
				.columnName("Path")
				.textProvider(Cookie::getPath)
				.editingSupport(editingSupport("path"));
		// Expiry is shown as the raw long, not as a formatted date.
		TableColumnViewerBuilder.newTableColumnViewer(tableViewer)
				.columnName("Expires At")
				.textProvider((Cookie cookie) -> Long.toString(cookie.getExpiresAt()))
				.editingSupport(editingSupport("expiresAt"));
		TableColumnViewerBuilder.newTableColumnViewer(tableViewer)
				.columnName("Secure")
				.textProvider((Cookie cookie) -> Boolean.toString(cookie.isSecure()))
				.editingSupport(editingSupport("secure"));
		TableColumnViewerBuilder.newTableColumnViewer(tableViewer)
				.columnName("HTTP Only")
				.textProvider((Cookie cookie) -> Boolean.toString(cookie.isHttpOnly()))
				.editingSupport(editingSupport("httpOnly"));

		// Restrict which activation events open the in-place editors.
		TableViewerEditor.create(tableViewer, new ColumnViewerEditorActivationStrategy(tableViewer) {

			@Override
			protected boolean isEditorActivationEvent(ColumnViewerEditorActivationEvent event) {
				// Only these three activation event types open an editor; other types such as
				// mouse clicks are ignored.
				return event.eventType == ColumnViewerEditorActivationEvent.MOUSE_DOUBLE_CLICK_SELECTION ||
						event.eventType == ColumnViewerEditorActivationEvent.PROGRAMMATIC ||
						event.eventType == ColumnViewerEditorActivationEvent.TRAVERSAL;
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

	public TableViewer getTableViewer() {
		return tableViewer;
	}

	/**
	 * Makes the cells editable: every edit, addition and deletion goes through the undo manager.
	 *
	 * @param undoManager The {@link UndoManager} of the edits.
	 */
	public void setUndoManager(UndoManager undoManager) {
		this.undoManager = undoManager;
		editingSupports.forEach(editingSupport -> editingSupport.setUndoManager(undoManager));
	}

	/**
	 * Adds a cookie with a unique name and starts editing its name.
	 */
	public void addCookie() {
		@SuppressWarnings("unchecked")
		List<Cookie> cookies = (List<Cookie>) tableViewer.getInput();
		String name = StringUtil.generateUnique(
				cookies.stream().map(Cookie::getName).collect(Collectors.toList()), "name");
		Cookie cookie = new Cookie(name, "", "", "/", 0, false, false);
		undoManager.execute(new ModifyListOperation<>("Add Cookie '" + name + "'", cookies, cookie, true));
		tableViewer.editElement(cookie, 0);
	}

	/**
	 * Deletes the selected cookies in one operation, so one undo restores them all.
	 */
	public void deleteCookie() {
		@SuppressWarnings("unchecked")
		List<Cookie> cookies = (List<Cookie>) tableViewer.getInput();
		List<?> selection = tableViewer.getStructuredSelection().toList();
		undoManager.execute(Operation.create("Delete Cookie", selection.stream()
				.map(cookie -> new ModifyListOperation<>("Delete Cookie", cookies, (Cookie) cookie, false))
				.toArray(IUndoableOperation[]::new)));
	}

	private CookieEditingSupport editingSupport(String property) {
		CookieEditingSupport editingSupport = new CookieEditingSupport(tableViewer, property);
		editingSupports.add(editingSupport);
		return editingSupport;
	}
}
