/*
 * Wraps a received response as a body of binary type. Its content stream and content type pass
 * straight through so a viewer can choose a preview.
 */
package io.toro.coder.httpclient.ui.response;

import io.toro.coder.httpclient.execution.HttpResponse;
import io.toro.coder.httpclient.request.body.AbstractHttpBody;
import io.toro.coder.httpclient.request.pair.NameValuePair;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class BinaryResponseBody extends AbstractHttpBody {

    private final HttpResponse response;

    public BinaryResponseBody(HttpResponse response) {
        this.response = Objects.requireNonNull(response, "null response");
    }

    public InputStream getContent() {
        return response.getContent();
    }

    public String getContentType() {
        return response.getContentType();
    }

    @Override
    public List<NameValuePair> getHeaders() {
        // The body reports no headers of its own, whatever the response carries.
        return Collections.emptyList();
    }

    @Override
    public BodyType getBodyType() {
        return BodyType.BINARY;
    }
}
