package io.toro.coder.httpclient.ui.cookie;

import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.theme.CoderStyleUtil;
import io.toro.coder.xtend.common.ui.control.Controls;

import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.xtend.lib.annotations.AccessorType;
import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtext.xbase.lib.Extension;
import org.eclipse.xtext.xbase.lib.ObjectExtensions;
import org.eclipse.xtext.xbase.lib.Procedures.Procedure1;
import org.eclipse.xtext.xbase.lib.Pure;

/**
 * Vertical add/delete toolbar acting on whichever CookieViewer setViewer attached. With no viewer
 * attached, both buttons do nothing.
 */
@SuppressWarnings("all")
public class CookieViewerToolbar {
  @Accessors(AccessorType.PUBLIC_GETTER)
  private final Control control;
  
  private ISelectionChangedListener selectionListener;
  
  @Extension
  private CookieViewer _cookieViewer;
  
  public CookieViewerToolbar(final Composite parent) {
    final Procedure1<Composite> _function = (Composite it) -> {
      Controls.noSpacing(Controls.fillGridLayout(it));
      final Procedure1<ToolBar> _function_1 = (ToolBar it_1) -> {
        Controls.vGrab(Controls.fillVGridData(it_1));
        CoderStyleUtil.styleFlatButton(it_1);
        final Procedure1<ToolItem> _function_2 = (ToolItem it_2) -> {
          it_2.setImage(CoderUIPlugin.getImage("add"));
          // Only formats the tooltip text. No key binding is registered here.
          KeyStroke _instance = KeyStroke.getInstance(SWT.MOD3, "A".charAt(0));
          final String formatted = _instance.format();
          String _plus = ("Add " + formatted);
          it_2.setToolTipText(_plus);
          final Procedure1<SelectionEvent> _function_3 = (SelectionEvent it_3) -> {
            if ((this._cookieViewer != null)) {
              this._cookieViewer.addCookie();
            }
          };
          Controls.onSelection(it_2, _function_3);
        };
        Controls.newPushToolItem(it_1, _function_2);
        final Procedure1<ToolItem> _function_3 = (ToolItem it_2) -> {
          it_2.setImage(CoderUIPlugin.getImage("delete"));
          // 127 is the DEL character code, used here only for the tooltip text.
          KeyStroke _instance = KeyStroke.getInstance(127);
          final String formatted = _instance.format();
          String _plus = ("Delete " + formatted);
          it_2.setToolTipText(_plus);
          // Starts disabled and is enabled only while the attached viewer reports a non-empty
          // selection.
          it_2.setEnabled(false);
          final ISelectionChangedListener _function_4 = (SelectionChangedEvent e) -> {
            boolean _isEmpty = e.getStructuredSelection().isEmpty();
            boolean _not = (!_isEmpty);
            it_2.setEnabled(_not);
          };
          // Stored so setViewer can move the same listener between table viewers. It is assigned
          // during construction, so it is never null when setViewer runs.
          this.selectionListener = _function_4;
          final Procedure1<SelectionEvent> _function_5 = (SelectionEvent it_3) -> {
            if ((this._cookieViewer != null)) {
              this._cookieViewer.deleteCookie();
            }
          };
          Controls.onSelection(it_2, _function_5);
        };
        Controls.newPushToolItem(it_1, _function_3);
      };
      Controls.newVFlatToolBar(it, _function_1);
    };
    this.control = Controls.newComposite(parent, _function);
  }
  
  public TableViewer setViewer(final CookieViewer cookieViewer) {
    TableViewer _xifexpression = null;
    // Detaches from the previous viewer by removing the listener and clearing its table menu.
    // Passing null only detaches. Returns the new viewer's TableViewer, or null.
    if ((this._cookieViewer != null)) {
      TableViewer _tableViewer = this._cookieViewer.getTableViewer();
      final Procedure1<TableViewer> _function = (TableViewer it) -> {
        it.removeSelectionChangedListener(this.selectionListener);
      };
      ObjectExtensions.<TableViewer>operator_doubleArrow(_tableViewer, _function);
      Table _table = this._cookieViewer.getTableViewer().getTable();
      _table.setMenu(null);
    }
    this._cookieViewer = cookieViewer;
    TableViewer _xifexpression_1 = null;
    if ((this._cookieViewer != null)) {
      TableViewer _xblockexpression_1 = null;
      {
        TableViewer _tableViewer = cookieViewer.getTableViewer();
        final Procedure1<TableViewer> _function = (TableViewer it) -> {
          it.addSelectionChangedListener(this.selectionListener);
        };
        _xblockexpression_1 = ObjectExtensions.<TableViewer>operator_doubleArrow(_tableViewer, _function);
      }
      _xifexpression_1 = _xblockexpression_1;
    }
    _xifexpression = _xifexpression_1;
    return _xifexpression;
  }
  
  @Pure
  public Control getControl() {
    return this.control;
  }
}
