/*
 * Keeps the request tree and the request tabs showing the same request, in both directions, while
 * the shared enabled flag is set. The constructor wires all of it: a check tool item toggles the
 * flag, a tree selection listener selects the tab whose id matches the chosen request, and a tab
 * selection listener selects the tab's original request in the tree. When linking is switched on,
 * a one-off sync runs using whichever side has focus. No listener is ever removed, so the linker
 * lives as long as the two widgets.
 */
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
  /**
   * Shared by the tool item and both selection listeners, and read at event time, so a toggle
   * takes effect on the next selection.
   */
  @Accessors(AccessorType.PUBLIC_GETTER)
  private boolean enabled = true;
  
  public RequestTreeTabLinker(final RequestGroupViewer requestGroupViewer, final RequestTabFolder requestTabFolder, final boolean linked) {
    Objects.<RequestGroupViewer>requireNonNull(requestGroupViewer, "null requestGroupViewer");
    Objects.<RequestTabFolder>requireNonNull(requestTabFolder, "null requestTabFolder");
    // Set before the tool item is built, so its initial image and checked state match the
    // requested link state.
    this.enabled = linked;
    // The focused side wins: with the tree focused, its first selected element picks the tab by
    // request id; otherwise the selected tab's request is selected and revealed in the tree. A
    // group or any other non-request element leaves the tabs unchanged.
    final Procedure0 doLink = () -> {
      if (requestGroupViewer.getViewer().getTree().isFocusControl()) {
        if (requestGroupViewer.getViewer().getStructuredSelection().getFirstElement() instanceof HttpRequest) {
          requestTabFolder.selectTab(((HttpRequest) requestGroupViewer.getViewer().getStructuredSelection().getFirstElement()).getId());
        }
      } else {
        requestTabFolder.getSelectedTab().ifPresent((RequestTab tab) -> {
          requestGroupViewer.getViewer().setSelection(new StructuredSelection(tab.getOriginalRequest()), true);
        });
      }
    };
    Controls.newCheckToolItem(requestGroupViewer.getToolBar(), (ToolItem toolItem) -> {
      Image image = null;
      // The normal icon shows linked and the disabled icon shows unlinked; the toggle handler
      // below keeps this rule.
      if (this.enabled) {
        image = CoderUIPlugin.getImage("link");
      } else {
        image = CoderUIPlugin.getDisabledImage("link");
      }
      toolItem.setImage(image);
      toolItem.setToolTipText("Link with HTTP request tab");
      Controls.onSelection(toolItem, (SelectionEvent event) -> {
        Image toggledImage = null;
        if (toolItem.getSelection()) {
          toggledImage = CoderUIPlugin.getImage("link");
        } else {
          toggledImage = CoderUIPlugin.getDisabledImage("link");
        }
        toolItem.setImage(toggledImage);
        // The flag follows the check state only after the icon has been swapped, so image and flag
        // stay in step.
        this.enabled = toolItem.getSelection();
        // Only switching on causes a catch-up sync; switching off leaves both selections where
        // they are.
        if (this.enabled) {
          doLink.apply();
        }
      });
      toolItem.setSelection(this.enabled);
    });
    Controls.onSelection(requestGroupViewer.getViewer(), (SelectionChangedEvent ev) -> {
      if (this.enabled) {
        // Only a request as the first selected element moves the tabs; selecting a group does
        // nothing.
        if ((ev.getStructuredSelection().getFirstElement() instanceof HttpRequest)) {
          requestTabFolder.selectTab(((HttpRequest) ev.getStructuredSelection().getFirstElement()).getId());
        }
      }
    });
    final Consumer<RequestTab> tabSelected = (RequestTab tab) -> {
      if (this.enabled) {
        // Passing true reveals the request, expanding and scrolling the tree so the newly selected
        // item is visible.
        requestGroupViewer.getViewer().setSelection(new StructuredSelection(tab.getOriginalRequest()), true);
      }
    };
    requestTabFolder.addRequestTabSelectionListener(tabSelected);
  }
  
  @Pure
  public boolean isEnabled() {
    return this.enabled;
  }
}
