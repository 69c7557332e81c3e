package io.toro.coder.httpclient.ui.view;

import io.toro.coder.httpclient.request.HttpRequest;
import io.toro.coder.httpclient.ui.request.RequestTabFolder;
import io.toro.coder.httpclient.ui.request.RequestTabFolder.RequestTab;
import io.toro.coder.httpclient.ui.request.group.RequestGroupViewer;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.xtend.common.ui.control.Controls;

import java.util.Objects;
import java.util.function.Consumer;

import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.xtend.lib.annotations.AccessorType;
import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtext.xbase.lib.Procedures.Procedure0;
import org.eclipse.xtext.xbase.lib.Procedures.Procedure1;
import org.eclipse.xtext.xbase.lib.Pure;

/**
 * Handle the linking between the request tabs and the request tree viewer.
 */
@SuppressWarnings("all")
public class RequestTreeTabLinker {
  @Accessors(AccessorType.PUBLIC_GETTER)
  private boolean enabled = true;
  
  /**
   * Keeps the tree selection and the selected request tab in step while enabled, and adds a toggle
   * button to the viewer toolbar. linked sets the starting state.
   */
  public RequestTreeTabLinker(final RequestGroupViewer requestGroupViewer, final RequestTabFolder requestTabFolder, final boolean linked) {
    Objects.<RequestGroupViewer>requireNonNull(requestGroupViewer, "null requestGroupViewer");
    Objects.<RequestTabFolder>requireNonNull(requestTabFolder, "null requestTabFolder");
    this.enabled = linked;
    // Runs when linking is switched back on. Whichever side has focus wins: a focused tree pushes
    // its selection to the tabs, otherwise the selected tab pushes its request to the tree.
    final Procedure0 doLink = () -> {
      boolean _isFocusControl = requestGroupViewer.getViewer().getTree().isFocusControl();
      if (_isFocusControl) {
        Object _firstElement = requestGroupViewer.getViewer().getStructuredSelection().getFirstElement();
        // Only requests map to tabs; selecting a group or any other element leaves the tabs as
        // they are.
        if ((_firstElement instanceof HttpRequest)) {
          Object _firstElement_1 = requestGroupViewer.getViewer().getStructuredSelection().getFirstElement();
          requestTabFolder.selectTab(((HttpRequest) _firstElement_1).getId());
        }
      } else {
        final Consumer<RequestTab> _function = (RequestTab tab) -> {
          TreeViewer _viewer = requestGroupViewer.getViewer();
          HttpRequest _originalRequest = tab.getOriginalRequest();
          StructuredSelection _structuredSelection = new StructuredSelection(_originalRequest);
          // reveal=true expands and scrolls the tree so the linked request is visible.
          _viewer.setSelection(_structuredSelection, true);
        };
        requestTabFolder.getSelectedTab().ifPresent(_function);
      }
    };
    final Procedure1<ToolItem> _function = (ToolItem it) -> {
      Image _xifexpression = null;
      if (this.enabled) {
        _xifexpression = CoderUIPlugin.getImage("link");
      } else {
        _xifexpression = CoderUIPlugin.getDisabledImage("link");
      }
      it.setImage(_xifexpression);
      it.setToolTipText("Link with HTTP request tab");
      final Procedure1<SelectionEvent> _function_1 = (SelectionEvent event) -> {
        Image _xifexpression_1 = null;
        boolean _selection = it.getSelection();
        if (_selection) {
          _xifexpression_1 = CoderUIPlugin.getImage("link");
        } else {
          _xifexpression_1 = CoderUIPlugin.getDisabledImage("link");
        }
        it.setImage(_xifexpression_1);
        // The enabled flag follows the check state, and every listener below checks it, so turning
        // the toggle off stops syncing in both directions.
        this.enabled = it.getSelection();
        if (this.enabled) {
          doLink.apply();
        }
      };
      Controls.onSelection(it, _function_1);
      // Sets the initial check state to match enabled, because the image above is chosen from
      // enabled and not from the button.
      it.setSelection(this.enabled);
    };
    Controls.newCheckToolItem(requestGroupViewer.getToolBar(), _function);
    final Procedure1<SelectionChangedEvent> _function_1 = (SelectionChangedEvent ev) -> {
      if (this.enabled) {
        if ((ev.getStructuredSelection().getFirstElement() instanceof HttpRequest)) {
          Object _firstElement = ev.getStructuredSelection().getFirstElement();
          requestTabFolder.selectTab(((HttpRequest) _firstElement).getId());
        }
      }
    };
    Controls.onSelection(requestGroupViewer.getViewer(), _function_1);
    final Consumer<RequestTab> tabSelected = (RequestTab tab) -> {
      if (this.enabled) {
        TreeViewer _viewer = requestGroupViewer.getViewer();
        HttpRequest _originalRequest = tab.getOriginalRequest();
        StructuredSelection _structuredSelection = new StructuredSelection(_originalRequest);
        _viewer.setSelection(_structuredSelection, true);
      }
    };
    // Selecting a tab sets the tree selection, which may fire the tree listener. That listener
    // then selects the same tab again, so the loop ends after one pass.
    requestTabFolder.addRequestTabSelectionListener(tabSelected);
  }
  
  @Pure
  public boolean isEnabled() {
    return this.enabled;
  }
}
