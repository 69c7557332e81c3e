/*
 * Deletes the HTTP requests selected in a tree, both from the groups they appear under and from
 * the request store. The selection is first reduced to a multimap from group to requests. After
 * one confirmation, each affected group loses its requests, those requests are deleted from the
 * store, and the group is saved. Nothing is asked or changed when the selection is not a tree
 * selection or holds no request under a group.
 */
package io.toro.coder.httpclient.ui.request.group;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import io.toro.coder.core.util.ExceptionUtil;
import io.toro.coder.httpclient.request.HttpRequest;
import io.toro.coder.httpclient.request.group.RequestGroup;
import io.toro.coder.httpclient.store.HttpRequestStore;

import java.io.IOException;
import java.util.Collection;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.statushandlers.StatusManager;

/**
 * {@link DeleteRequestHandler} is the handler that deletes the selected requests from their groups.
 * <p>
 */
public class DeleteRequestHandler extends AbstractHandler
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
        // HashMultimap drops repeated group and request pairs, so a request reached twice under
        // the same group is handled once.
        Multimap<RequestGroup, HttpRequest> groupRequests = HashMultimap.create();
        if( currentSelection instanceof ITreeSelection )
        {
            ITreeSelection treeSelection = ( ITreeSelection )currentSelection;
            for( Object selected : treeSelection.toArray() )
            {
                if( selected instanceof HttpRequest )
                {
                    // A request can be reached by several paths. Each path whose top segment is a
                    // group adds that pair; for example, request R at path [G, R] gives G to R.
                    // Paths that do not start with a group are ignored.
                    for( TreePath path : treeSelection.getPathsFor( selected ) )
                    {
                        if( path.getFirstSegment() instanceof RequestGroup )
                        {
                            groupRequests.put( ( RequestGroup )path.getFirstSegment(), ( HttpRequest )selected );
                        }
                    }
                }
            }
        }

        HttpRequestStore requestStore = HandlerUtil.getActiveWorkbenchWindow( event )
            .getService( HttpRequestStore.class );
        if( !groupRequests.isEmpty() )
        {
            if( MessageDialog.openConfirm(
                HandlerUtil.getActiveShell( event ),
                "Delete Request(s)",
                "Are you sure you want to delete the selected request(s)?" ) )
            {
                for( RequestGroup requestGroup : groupRequests.keySet() )
                {
                    Collection<HttpRequest> requests = groupRequests.get( requestGroup );
                    // Clears the request's link to its group, the id that
                    // RequestGroupContentProvider.getParent matches to find a request's parent.
                    requests.forEach( ( request ) -> {
                        request.setGroupId( "" );
                    } );
                    // requests is the multimap's collection for this group and is only read here,
                    // so removing from the group's own list leaves it intact for the store
                    // deletions below.
                    requestGroup.getRequests().removeAll( requests );
                    for( HttpRequest request : requests )
                    {
                        requestStore.deleteRequest( request.getId() );
                    }
                    // A save failure is logged and shown, then the loop moves on to the next
                    // group. Requests already deleted from the store stay deleted.
                    try
                    {
                        requestStore.saveGroup( requestGroup );
                    }
                    catch( IOException e )
                    {
                        StatusManager.getManager()
                            .handle( ExceptionUtil.toStatus( "Failed to save request group", e ),
                                StatusManager.LOG | StatusManager.SHOW );
                    }
                }
            }
        }
        return null;
    }
}
