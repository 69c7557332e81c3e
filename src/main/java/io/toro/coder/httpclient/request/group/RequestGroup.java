/*
 * A named, ordered list of requests under an id. The name and description setters store null as
 * empty and fire property changes. The request list is registered with observe under "requests"
 * when the group is constructed.
 */
package io.toro.coder.httpclient.request.group;

import io.toro.coder.core.databind.model.Model;
import io.toro.coder.httpclient.request.HttpRequest;
import io.toro.coder.httpclient.request.ModelLists;

import org.eclipse.core.databinding.observable.list.IObservableList;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A named group of requests, in order. Equality is identity.
 */
public class RequestGroup extends Model {

    @JsonProperty
    private String id;
    @JsonProperty
    private String name = "";
    @JsonProperty
    private String description = "";
    /**
     * Final and exposed only through the annotated getter, so a group keeps a single list object
     * for its whole life.
     */
    private final IObservableList<HttpRequest> requests = ModelLists.newList();

    /**
     * Delegates with an empty id, so this path also registers the request list with observe.
     */
    private RequestGroup() {
        this("");
    }

    public RequestGroup(String id) {
        // The id has no setter; it is fixed at construction.
        this.id = id;
        observe("requests", requests);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        String old = this.name;
        this.name = name == null ? "" : name;
        firePropertyChange("name", old, this.name);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        String old = this.description;
        this.description = description == null ? "" : description;
        firePropertyChange("description", old, this.description);
    }

    @JsonProperty
    public IObservableList<HttpRequest> getRequests() {
        return requests;
    }
}
