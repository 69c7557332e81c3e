/*
 * Command handler that opens an editor tab in the HTTP client for each selected request. It reads
 * the current structured selection from the event, brings the client part forward, and passes
 * every HttpRequest element to the view's openTab in selection order; other selected objects, such
 * as groups, are skipped.
 */
package io.toro.coder.httpclient.ui.view;

import io.toro.coder.httpclient.request.HttpRequest;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.e4.ui.workbench.modeling.EPartService.PartState;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.handlers.HandlerUtil;

public class EditRequestHandler extends AbstractHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        // get currently selected requests
        IStructuredSelection selection = HandlerUtil.getCurrentStructuredSelection(event);
        // An empty selection returns before showPart, so the client part is not opened or
        // activated when there is nothing to edit.
        if (selection.isEmpty()) {
            return null;
        }
        EPartService partService = HandlerUtil.getActiveWorkbenchWindow(event)
                .getService(EPartService.class);
        MPart part = partService.showPart(HttpClientView.class.getName(), PartState.ACTIVATE);
        if (part != null) {
            HttpClientView httpClientView = (HttpClientView) part.getObject();
            // Each request gets its own openTab call, so selecting three requests opens three
            // tabs.
            for (Object obj : selection.toArray()) {
                if (obj instanceof HttpRequest) {
                    httpClientView.openTab((HttpRequest) obj);
                }
            }
        }
        return null;
    }

}
