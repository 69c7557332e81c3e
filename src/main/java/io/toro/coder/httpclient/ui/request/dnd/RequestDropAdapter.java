package io.toro.coder.httpclient.ui.request.dnd;

import io.toro.coder.httpclient.request.HttpRequest;

import java.util.function.Supplier;

import org.eclipse.swt.dnd.TransferData;

/**
 * Extension point that turns dropped data into HTTP requests; the tree and tab folder drop targets
 * try each registered adapter in turn.
 */
public interface RequestDropAdapter {

    /**
     * Test if the drop adapter supports the given data and the data transfer type
     * 
     * @param data
     * @param transferType
     * @return {@code true} if the adapter supports the data and transfer type
     */
    boolean support(Object data, TransferData transferType);

    /**
     * Adapt the given data
     * 
     * @param data
     * @param requestSupplier
     * @return {@code true} if the given data is adapted successfully
     */
    boolean adapt(Object data, Supplier<HttpRequest> requestSupplier);

}
