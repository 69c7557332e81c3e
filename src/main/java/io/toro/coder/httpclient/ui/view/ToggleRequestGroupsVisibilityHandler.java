/*
 * Command handler that shows or hides the request group tree of the HTTP client view and keeps the
 * command's menu or toolbar element in step. execute finds the view without opening it, flips its
 * visibility, then asks the command service to refresh every element bound to this command. That
 * refresh makes the workbench call updateElement, which copies the view's current state into each
 * element's checked flag and icon. If the view is not open, neither method changes anything.
 */
package io.toro.coder.httpclient.ui.view;

import io.toro.coder.ui.CoderUIPlugin;

import java.util.Map;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.commands.IElementUpdater;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.menus.UIElement;
import org.eclipse.xtext.xbase.lib.CollectionLiterals;

@SuppressWarnings("all")
public class ToggleRequestGroupsVisibilityHandler extends AbstractHandler implements IElementUpdater {
  @Override
  public Object execute(final ExecutionEvent event) throws ExecutionException {
    final IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindow(event);
    final EPartService partService = window.<EPartService>getService(EPartService.class);
    // findPart only looks up an existing part; unlike showPart it neither opens nor activates the
    // view.
    final MPart part = partService.findPart("io.toro.coder.httpclient.ui.view.HttpClientView");
    if (((part != null) && (part.getObject() instanceof HttpClientView))) {
      final HttpClientView httpClientView = ((HttpClientView) part.getObject());
      // Flips the state: visible becomes hidden and hidden becomes visible.
      httpClientView.setRequestGroupsVisible((!httpClientView.isRequestGroupsVisible()));
      final ICommandService commandService = window.<ICommandService>getService(ICommandService.class);
      // Without this refresh the toggle's checked state and icon would stay as they were until
      // something else refreshed them.
      commandService.refreshElements(event.getCommand().getId(), CollectionLiterals.<String, Object>emptyMap());
    }
    return null;
  }
  
  @Override
  public void updateElement(final UIElement element, final Map parameters) {
    // Reads the state from the view rather than from the element, so menu and toolbar copies of
    // the command all show the same thing.
    final EPartService partService = element.getServiceLocator().<EPartService>getService(EPartService.class);
    final MPart part = partService.findPart("io.toro.coder.httpclient.ui.view.HttpClientView");
    if (((part != null) && (part.getObject() instanceof HttpClientView))) {
      final HttpClientView httpClientView = ((HttpClientView) part.getObject());
      final boolean checked = httpClientView.isRequestGroupsVisible();
      element.setChecked(checked);
      String iconName = null;
      // Visible groups show the first layout icon; hidden groups show the second.
      if (checked) {
        iconName = "http_client_layout1";
      } else {
        iconName = "http_client_layout2";
      }
      element.setIcon(CoderUIPlugin.getImageDescriptor(iconName));
    }
  }
}
