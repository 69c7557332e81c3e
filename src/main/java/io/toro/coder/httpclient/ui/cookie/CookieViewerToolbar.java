/*
 * Builds a vertical flat toolbar with Add and Delete items that act on whichever CookieViewer is
 * attached through setViewer. The Delete item starts disabled. A selection listener, created in
 * the constructor and moved between table viewers by setViewer, enables it only while the attached
 * table has a non-empty selection. Clicks do nothing until a viewer is attached.
 */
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
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.xtend.lib.annotations.AccessorType;
import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtext.xbase.lib.Extension;
import org.eclipse.xtext.xbase.lib.ObjectExtensions;
import org.eclipse.xtext.xbase.lib.Pure;

@SuppressWarnings("all")
public class CookieViewerToolbar {
  @Accessors(AccessorType.PUBLIC_GETTER)
  private final Control control;
  
  /**
   * Created during construction, so it is never null when setViewer adds or removes it.
   */
  private ISelectionChangedListener selectionListener;
  
  @Extension
  private CookieViewer cookieViewer;
  
  public CookieViewerToolbar(final Composite parent) {
    this.control = Controls.newComposite(parent, (Composite composite) -> {
      Controls.noSpacing(Controls.fillGridLayout(composite));
      Controls.newVFlatToolBar(composite, (ToolBar toolBar) -> {
        Controls.vGrab(Controls.fillVGridData(toolBar));
        CoderStyleUtil.styleFlatButton(toolBar);
        Controls.newPushToolItem(toolBar, (ToolItem item) -> {
          item.setImage(CoderUIPlugin.getImage("add"));
          // Only the tooltip text shows the MOD3+A stroke, formatted for the current platform; no
          // key binding is registered here.
          item.setToolTipText("Add " + KeyStroke.getInstance(SWT.MOD3, "A".charAt(0)).format());
          Controls.onSelection(item, (SelectionEvent event) -> {
            if (this.cookieViewer != null) {
              this.cookieViewer.addCookie();
            }
          });
        });
        Controls.newPushToolItem(toolBar, (ToolItem item) -> {
          item.setImage(CoderUIPlugin.getImage("delete"));
          // The Delete key, used here only for the tooltip text.
          item.setToolTipText("Delete " + KeyStroke.getInstance(SWT.DEL).format());
          // Stays disabled until a selection event reports a non-empty selection.
          item.setEnabled(false);
          this.selectionListener = (SelectionChangedEvent event) -> {
            item.setEnabled(!event.getStructuredSelection().isEmpty());
          };
          Controls.onSelection(item, (SelectionEvent event) -> {
            if (this.cookieViewer != null) {
              this.cookieViewer.deleteCookie();
            }
          });
        });
      });
    });
  }
  
  /**
   * Detaches the listener from any previous viewer's table and clears that table's menu, then
   * attaches the listener to the new viewer's table. Returns the new table viewer, or null when
   * called with null, which leaves the toolbar detached.
   */
  public TableViewer setViewer(final CookieViewer cookieViewer) {
    TableViewer tableViewer = null;
    if (this.cookieViewer != null) {
      ObjectExtensions.<TableViewer>operator_doubleArrow(this.cookieViewer.getTableViewer(), (TableViewer oldTableViewer) -> {
        oldTableViewer.removeSelectionChangedListener(this.selectionListener);
      });
      this.cookieViewer.getTableViewer().getTable().setMenu(null);
    }
    this.cookieViewer = cookieViewer;
    if (this.cookieViewer != null) {
      tableViewer = ObjectExtensions.<TableViewer>operator_doubleArrow(cookieViewer.getTableViewer(), (TableViewer newTableViewer) -> {
        newTableViewer.addSelectionChangedListener(this.selectionListener);
      });
    }
    return tableViewer;
  }
  
  @Pure
  public Control getControl() {
    return this.control;
  }
}
