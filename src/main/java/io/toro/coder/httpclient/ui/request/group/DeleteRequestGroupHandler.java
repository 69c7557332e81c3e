/*
 * Command handler that forwards group deletion to the HTTP client view when that view is the
 * active part; the view's deleteSelectedGroups decides what is removed.
 */
package io.toro.coder.httpclient.ui.request.group;

import io.toro.coder.httpclient.ui.view.HttpClientView;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * {@link DeleteRequestGroupHandler} is the handler for the delete request group command.
 * <p>
 */
public class DeleteRequestGroupHandler extends AbstractHandler
{
    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.core.commands.IHandler#execute(org.eclipse.core.commands.
     * ExecutionEvent)
     */
    @Override
    public Object execute( ExecutionEvent event ) throws ExecutionException
    {
        // The part service comes from the active workbench window, so only the part active in that
        // window is considered.
        EPartService service = HandlerUtil.getActiveWorkbenchWindow( event ).getService( EPartService.class );
        MPart activePart = service.getActivePart();
        // With no active part, or with another part active, the command does nothing and returns
        // null like every other path here.
        if( activePart != null && activePart.getObject() instanceof HttpClientView )
        {
            HttpClientView httpClientView = ( ( HttpClientView )activePart.getObject() );
            httpClientView.deleteSelectedGroups();
        }
        return null;
    }
}
