package io.toro.coder.httpclient.ui.cookie;

import io.toro.coder.core.operation.SetPropertyOperation;
import io.toro.coder.core.operation.UndoManager;
import io.toro.coder.httpclient.cookie.Cookie;
import io.toro.coder.ui.control.celleditor.TextAreaDialogCellEditor;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TableViewer;

/**
 * Model for editing the cookies in a {@link CookieViewer}.
 */
public class CookieEditingSupport extends EditingSupport {

	private CellEditor cellEditor;
	private String property;
	private UndoManager undoManager;

	/**
	 * Creates a new instance for the viewer and property.
	 *
	 * @param viewer   The {@link TableViewer} instance.
	 * @param property The property.
	 */
	public CookieEditingSupport(TableViewer viewer, String property) {
		super(viewer);
		this.property = property;
	}

	/**
	 * Edits are written back through this undo manager; without one they are not applied.
	 *
	 * @param undoManager The {@link UndoManager}.
	 */
	public void setUndoManager(UndoManager undoManager) {
		this.undoManager = undoManager;
	}

	@Override
	protected CellEditor getCellEditor(Object element) {
		if (cellEditor == null) {
			// The editor is created once and shared by every row of this column; its title is built
			// from the property, so "expiresAt" gives "Cookie ExpiresAt". It takes typing only when
			// an undo manager applies the edits.
			cellEditor = new TextAreaDialogCellEditor(((TableViewer) getViewer()).getTable(),
					"Cookie " + StringUtils.capitalize(property), undoManager != null);
		}
		if ("name".equals(property)) {
			// A name must be valid and unique among the other cookies of the table.
			CookieNameValidator validator = new CookieNameValidator();
			validator.setOtherCookies(((List<?>) getViewer().getInput()).stream()
					.map(cookie -> ((Cookie) cookie).getName()).collect(Collectors.toList()));
			validator.setCurrentName(((Cookie) element).getName());
			cellEditor.setValidator(validator);
		} else if ("expiresAt".equals(property)) {
			cellEditor.setValidator(value -> StringUtils.isNumeric(String.valueOf(value)) ? null : "Must be a number");
		}
		return cellEditor;
	}

	@Override
	protected boolean canEdit(Object element) {
		// Every cell opens an editor, but without an undo manager nothing is written back, so the
		// table stays read-only in effect.
		return true;
	}

	@Override
	protected Object getValue(Object element) {

		Cookie cookie = (Cookie) element;
		// The property must match one of these keys exactly; any other value falls through and
		// yields an empty string.
		switch (property) {
			case "name":
				// Null text fields are shown as empty strings so the text editor never receives
				// null.
				return StringUtils.defaultString(cookie.getName());
			case "value":
				return StringUtils.defaultString(cookie.getValue());
			case "domain":
				return StringUtils.defaultString(cookie.getDomain());
			case "path":
				return StringUtils.defaultString(cookie.getPath());
			case "secure":
				return Boolean.valueOf(cookie.isSecure());
			case "httpOnly":
				return Boolean.valueOf(cookie.isHttpOnly());
			case "expiresAt":
				return Long.valueOf(cookie.getExpiresAt());
		}

		return "";
	}

	@Override
	protected void setValue(Object element, Object value) {
		if (undoManager == null) {
			return;
		}
		// The text editor gives strings; the flags and the expiry are converted to their types.
		Object newValue = "expiresAt".equals(property) ? Long.valueOf((String) value)
				: "secure".equals(property) || "httpOnly".equals(property) ? Boolean.valueOf((String) value) : value;
		undoManager.execute(new SetPropertyOperation((Cookie) element, property, newValue));
	}
}
