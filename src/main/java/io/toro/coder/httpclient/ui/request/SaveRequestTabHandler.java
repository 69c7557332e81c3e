/*
 * Command handler that saves the selected tab of the HTTP client view when that view is the active
 * part of the active workbench window; with any other part active it does nothing.
 */
package io.toro.coder.httpclient.ui.request;

import io.toro.coder.httpclient.ui.view.HttpClientView;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.ui.handlers.HandlerUtil;

public class SaveRequestTabHandler extends AbstractHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        EPartService partService = HandlerUtil.getActiveWorkbenchWindow(event).getService(EPartService.class);
        MPart activePart = partService.getActivePart();
        if (activePart != null && activePart.getObject() instanceof HttpClientView) {
            ((HttpClientView) activePart.getObject()).saveSelectedTab();
        }
        // There is no result value to hand back.
        return null;
    }

}
