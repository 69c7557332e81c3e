/*
 * Command handler that adds a request group to the HTTP client view, but only when that view is
 * the active part. If another part is active, or no part is active, the command does nothing.
 */
package io.toro.coder.httpclient.ui.view;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;

@SuppressWarnings("all")
public class AddRequestGroupHandler extends AbstractHandler {
  @Override
  public Object execute(final ExecutionEvent event) throws ExecutionException {
    final IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindow(event);
    final EPartService partService = window.<EPartService>getService(EPartService.class);
    // The active part is checked rather than looked up by id, so the command targets the view only
    // while it has focus.
    final MPart selectedPart = partService.getActivePart();
    if (((selectedPart != null) && (selectedPart.getObject() instanceof HttpClientView))) {
      ((HttpClientView) selectedPart.getObject()).addRequestGroup();
    }
    // AbstractHandler commands return null when they produce no result.
    return null;
  }
}
