package io.toro.coder.httpclient.request.body;

import io.toro.coder.core.databind.model.Model;
import io.toro.coder.httpclient.request.pair.NameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * The body of a request or a response.
 */
public abstract class AbstractHttpBody extends Model {

    public enum BodyType { RAW_TEXT, FORM_DATA, FORM_URLENCODED, BINARY }

    /** New {@code Content-Type} header pairs for this body; empty when it has no content type. */
    public abstract List<NameValuePair> getHeaders();

    public abstract BodyType getBodyType();

    /**
     * A null media type gives an empty list, which is how RawTextBody.Type.ANY sends no
     * Content-Type. A new list is built on every call.
     */
    protected static List<NameValuePair> contentType(String mediaType) {
        List<NameValuePair> headers = new ArrayList<>();
        if (mediaType != null) {
            headers.add(new NameValuePair("Content-Type", mediaType, NameValuePair.PairType.HEADER));
        }
        return headers;
    }
}
