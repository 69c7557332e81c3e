/*
 * Root model for the request group tree, holding one observable list of groups that the content
 * provider shows as the top level.
 */
package io.toro.coder.httpclient.ui.request.group;

import io.toro.coder.core.databind.model.Model;
import io.toro.coder.httpclient.request.group.RequestGroup;

import org.eclipse.core.databinding.observable.list.IObservableList;
import org.eclipse.core.databinding.observable.list.WritableList;

/**
 * {@link RequestGroupRoot} is the root model holding the observed list of request groups.
 * <p>
 */
public class RequestGroupRoot extends Model
{
    /**
     * Final and returned as is, so callers add and remove groups on this same observed list.
     */
    private final IObservableList<RequestGroup> requestGroups;

    public RequestGroupRoot()
    {
        WritableList<RequestGroup> list = new WritableList<>();
        requestGroups = list;
        // Passes the list to Model's observe right after creating it, before any caller can reach
        // it.
        observe( list );
    }

    public IObservableList<RequestGroup> getRequestGroups()
    {
        return requestGroups;
    }
}
