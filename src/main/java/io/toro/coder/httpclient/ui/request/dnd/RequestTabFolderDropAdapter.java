/*
 * Handles drops onto the request tab folder. The first registered adapter that supports the data
 * and adapts it successfully fills new requests from it. Each request then opens in a tab marked
 * dirty, and the tab folder takes focus.
 */
package io.toro.coder.httpclient.ui.request.dnd;

import io.toro.coder.httpclient.request.HttpRequest;
import io.toro.coder.httpclient.store.HttpRequestStore;
import io.toro.coder.httpclient.ui.request.RequestTabFolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;

public class RequestTabFolderDropAdapter extends DropTargetAdapter {

    private RequestTabFolder tabFolder;
    private HttpRequestStore requestStore;
    private RequestDropAdapterManager requestDropAdapterManager;

    public RequestTabFolderDropAdapter(RequestTabFolder tabFolder, HttpRequestStore requestStore,
            RequestDropAdapterManager requestDropAdapterManager) {
        this.tabFolder = Objects.requireNonNull(tabFolder, "null tabFolder");
        this.requestStore = Objects.requireNonNull(requestStore, "null requestStore");
        this.requestDropAdapterManager = Objects.requireNonNull(requestDropAdapterManager,
                "null requestDropAdapterManager");
    }

    @Override
    public void drop(DropTargetEvent event) {
        Object data = event.data;
        for (RequestDropAdapter dropAdapter : requestDropAdapterManager.getDropAdapters()) {
            if (dropAdapter.support(data, event.currentDataType)) {
                // Each entry pairs a clone taken right after creation, before the adapter fills it
                // in, with the request the adapter goes on to fill.
                List<Pair<HttpRequest, HttpRequest>> requests = new ArrayList<>();
                Supplier<HttpRequest> requestSupplier = () -> {
                    HttpRequest request = requestStore.createRequest();
                    HttpRequest originalRequest = request.clone();
                    // `restoreTab` receives the untouched clone and the adapted request. Each
                    // resulting tab is marked dirty, since the adapted content differs from the
                    // freshly created state.
                    requests.add(Pair.of(originalRequest, request));
                    return request;
                };
                if (dropAdapter.adapt(data, requestSupplier)) {
                    requests.forEach(pair -> tabFolder.restoreTab(pair.getLeft(), pair.getRight()).setDirty(true));
                    tabFolder.getControl().setFocus();
                    // Stops after the first successful adapter. If no adapter succeeds, nothing is
                    // opened.
                    return;
                }
            }
        }
    }

}
