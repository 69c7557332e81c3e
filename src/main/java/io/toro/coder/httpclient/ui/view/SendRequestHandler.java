/*
 * Command handler that sends the request in the HTTP client's selected tab, but only while that
 * client is the active part; otherwise it does nothing, and this command never opens or activates
 * the part.
 */
package io.toro.coder.httpclient.ui.view;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.ui.handlers.HandlerUtil;

public class SendRequestHandler extends AbstractHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        EPartService partService = HandlerUtil.getActiveWorkbenchWindow(event)
                .getService(EPartService.class);
        // do not call showPart to avoid opening the http client should it be closed
        MPart activePart = partService.getActivePart();
        // The instanceof check also rejects an active part whose object is null or belongs to
        // another view.
        if (activePart != null && activePart.getObject() instanceof HttpClientView) {
            HttpClientView httpClientView = (HttpClientView) activePart.getObject();
            httpClientView.sendRequest();
        }
        return null;
    }

}
