/*
 * Command handler that brings the HTTP client part to the front, opening and activating it if
 * needed, and asks its view to duplicate the request selected in the group tree. When the part
 * service returns no part, the command does nothing and returns null.
 */
package io.toro.coder.httpclient.ui.view;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.e4.ui.workbench.modeling.EPartService.PartState;
import org.eclipse.ui.handlers.HandlerUtil;

public class DuplicateRequestHandler extends AbstractHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        EPartService partService = HandlerUtil.getActiveWorkbenchWindow(event)
                .getService(EPartService.class);
        MPart part = partService.showPart(HttpClientView.class.getName(), PartState.ACTIVATE);
        if (part != null) {
            HttpClientView httpClientView = (HttpClientView) part.getObject();
            httpClientView.duplicateSelectedRequest();
        }
        return null;
    }

}
