/*
 * Supplies a three-level tree. A RequestGroupRoot lists its observable groups, each group lists
 * its requests, and requests are leaves. A request's parent is found by matching its group id
 * against the groups of the current root model rather than by a stored back-reference.
 */
package io.toro.coder.httpclient.ui.request.group;

import com.google.common.collect.ImmutableSet;

import io.toro.coder.httpclient.request.HttpRequest;
import io.toro.coder.httpclient.request.group.RequestGroup;
import io.toro.coder.ui.databind.ModelContentProvider;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * {@link RequestGroupContentProvider} is the content provider for
 * {@link RequestGroup} elements.
 * <p>
 */
public class RequestGroupContentProvider extends ModelContentProvider
{
    public RequestGroupContentProvider()
    {
        // Hands the base class the single property name "changed".
        super( ImmutableSet.of( "changed" ) );
    }

    /*
     * (non-Javadoc)
     *
     * @see io.toro.coder.ui.databind.ModelContentProvider#getParent(java.lang.Object)
     */
    @Override
    public Object getParent( Object element )
    {
        // Only requests can have a parent here. Groups and every other element return null.
        if( element instanceof HttpRequest )
        {
            // The lookup needs a RequestGroupRoot as the model; with any other model a request has
            // no parent. The first group whose id equals the request's group id wins, and a
            // request whose id matches no group gets null. Objects.equals also counts two null ids
            // as equal.
            if( model instanceof RequestGroupRoot )
            {
                HttpRequest request = ( HttpRequest )element;
                RequestGroupRoot root = ( RequestGroupRoot )model;
                return root.getRequestGroups().stream()
                    .filter( ( group ) -> Objects.equals( group.getId(), request.getGroupId() ) )
                    .findFirst()
                    .orElse( null );
            }
        }
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see io.toro.coder.ui.databind.ModelContentProvider#hasChildren(java.lang.
     * Object)
     */
    @Override
    public boolean hasChildren( Object element )
    {
        if( element instanceof RequestGroup )
        {
            // Checks the group's list directly instead of deferring to the base class, so a group
            // with an empty list shows no expand arrow.
            return !( ( RequestGroup )element ).getRequests().isEmpty();
        }
        return super.hasChildren( element );
    }

    /*
     * (non-Javadoc)
     * 
     * @see io.toro.coder.ui.databind.ModelContentProvider#listChildren(java.lang.
     * Object)
     */
    @Override
    protected List<? extends Object> listChildren( Object parentElement )
    {
        if( parentElement instanceof RequestGroupRoot )
        {
            return ( ( RequestGroupRoot )parentElement ).getRequestGroups();
        }
        if( parentElement instanceof RequestGroup )
        {
            return ( ( RequestGroup )parentElement ).getRequests();
        }
        // Requests and unknown elements have no children.
        return Collections.emptyList();
    }

}
