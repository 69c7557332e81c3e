/*
 * Command handler that closes every request tab in the HTTP client view. It first shows and
 * activates the view by its part id, then calls the view's close-all method on the part's object.
 */
package io.toro.coder.httpclient.ui.view;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.ui.handlers.HandlerUtil;

@SuppressWarnings("all")
public class CloseAllRequestTabHandler extends AbstractHandler {
  @Override
  public Object execute(final ExecutionEvent event) throws ExecutionException {
    final EPartService partService = HandlerUtil.getActiveWorkbenchWindow(event).<EPartService>getService(EPartService.class);
    // With ACTIVATE, showPart brings the view forward and gives it focus; it returns null when the
    // part cannot be shown.
    final MPart part = partService.showPart("io.toro.coder.httpclient.ui.view.HttpClientView", EPartService.PartState.ACTIVATE);
    if ((part != null)) {
      ((HttpClientView) part.getObject()).closeAllRequests();
    }
    return null;
  }
}
