package io.toro.coder.httpclient.ui.view;

import io.toro.coder.httpclient.request.HttpRequest;
import io.toro.coder.httpclient.store.HttpRequestStore;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.e4.ui.workbench.modeling.EPartService.PartState;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Base for commands that build requests in a subclass and then show them in the http client view;
 * execute is final so every subclass shares the same open-and-restore flow.
 */
public abstract class AbstractInvokeInHttpClientHandler extends AbstractHandler {

    @Override
    public final Object execute(ExecutionEvent event) throws ExecutionException {
        IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindow(event);
        final HttpRequestStore requestStore = window.getService(HttpRequestStore.class);
        // use a list to keep track of the requests that were generated if the supplier
        // is called more than once
        List<Pair<HttpRequest, HttpRequest>> requests = new ArrayList<>();
        // Each call creates a fresh request from the store and keeps an unmodified clone, so the
        // view can later tell the original from the edited copy.
        Supplier<HttpRequest> requestSupplier = () -> {
            HttpRequest request = requestStore.createRequest();
            HttpRequest originalRequest = request.clone();
            requests.add(Pair.of(originalRequest, request));
            return request;
        };
        // The view is shown only if the subclass reports success; if it returns false, requests it
        // already supplied are never opened.
        if (generateRequest(event, requestSupplier)) {
            EPartService partService = window.getService(EPartService.class);
            MPart part = partService.showPart(HttpClientView.class.getName(), PartState.ACTIVATE);
            if (part != null) {
                HttpClientView httpClientView = (HttpClientView) part.getObject();
                // Every supplied request is restored in supply order, and each tab is marked
                // dirty, because the edited request differs from its clone.
                requests.forEach(pair -> httpClientView.restoreTab(pair.getLeft(), pair.getRight()));
            }
        }
        return null;
    }

    /**
     * This method must be implemented by sub-classes. The
     * {@code requestBuilderSupplier} supplies new requests which the
     * implementation fills in; each supplied request is opened in the http client.
     *
     * @param event                  current execution event to be handled
     * @param requestBuilderSupplier supplier to generate a request to execute
     * @return {@code true} if the request to do was generated properly. {@code false} otherwise.
     */
    protected abstract boolean generateRequest(ExecutionEvent event,
            Supplier<HttpRequest> requestBuilderSupplier);

}
