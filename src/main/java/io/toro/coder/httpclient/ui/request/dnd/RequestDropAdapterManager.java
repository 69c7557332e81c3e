/*
 * Keeps the `RequestDropAdapter` services in an OSGi declarative-services component, which binds
 * and unbinds them at runtime. The drop targets in this package read the list to find an adapter
 * for dropped data.
 */
package io.toro.coder.httpclient.ui.request.dnd;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;

@Component(service = RequestDropAdapterManager.class)
public class RequestDropAdapterManager {

    /**
     * Copy-on-write, so a drop handler iterating the list is not disturbed when a service is bound
     * or unbound during the iteration.
     */
    private List<RequestDropAdapter> dropAdapters = new CopyOnWriteArrayList<>();

    @Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MULTIPLE)
    public void addEventHandler(RequestDropAdapter dropAdapter) {
        dropAdapters.add(dropAdapter);
    }

    public void removeEventHandler(RequestDropAdapter dropAdapter) {
        dropAdapters.remove(dropAdapter);
    }

    public List<RequestDropAdapter> getDropAdapters() {
        // Returns the live list, not a snapshot.
        return dropAdapters;
    }

}
