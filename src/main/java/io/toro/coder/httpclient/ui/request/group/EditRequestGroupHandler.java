/*
 * Edits the first selected request group in ConfigureRequestGroupDialog. When the user saves, the
 * updated group is written through the workbench window's HttpRequestStore. Cancelling leaves both
 * the group and the store untouched, because the dialog copies values back only on Save.
 */
package io.toro.coder.httpclient.ui.request.group;

import io.toro.coder.core.util.ExceptionUtil;
import io.toro.coder.httpclient.request.group.RequestGroup;
import io.toro.coder.httpclient.store.HttpRequestStore;

import java.io.IOException;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.statushandlers.StatusManager;

/**
 * {@link EditRequestGroupHandler} is the handler that edits the selected request group.
 * <p>
 */
public class EditRequestGroupHandler extends AbstractHandler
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
        IStructuredSelection currentSelection = HandlerUtil.getCurrentStructuredSelection( event );
        // Only the first element is used, so other selected items are ignored. An empty selection
        // yields null and fails the instanceof check.
        Object firstElement = currentSelection.getFirstElement();
        if( firstElement instanceof RequestGroup )
        {
            ConfigureRequestGroupDialog.editRequestGroup( HandlerUtil.getActiveShell( event ), ( RequestGroup )firstElement )
                .ifPresent( ( requestGroup ) -> {
                    // The store is looked up only after Save, when the dialog has already changed
                    // the group in memory. A failed save is logged and shown, but that in-memory
                    // change is not undone.
                    HttpRequestStore requestStore = HandlerUtil.getActiveWorkbenchWindow( event )
                        .getService( HttpRequestStore.class );
                    try
                    {
                        requestStore.saveGroup( requestGroup );
                    }
                    catch( IOException e )
                    {
                        StatusManager.getManager().handle( ExceptionUtil.toStatus( "Failed to save request group", e ),
                            StatusManager.LOG | StatusManager.SHOW );
                    }
                } );
        }
        return null;
    }

}
