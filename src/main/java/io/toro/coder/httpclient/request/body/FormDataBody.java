package io.toro.coder.httpclient.request.body;

import io.toro.coder.httpclient.request.pair.NameValuePair;

import java.util.List;

/**
 * A multipart form; a pair of value type FILE is sent as a file part.
 */
public class FormDataBody extends AbstractFormBody {

    @Override
    public List<NameValuePair> getHeaders() {
        return contentType("multipart/form-data");
    }

    @Override
    public BodyType getBodyType() {
        return BodyType.FORM_DATA;
    }

    @Override
    public FormDataBody clone() {
        // A fresh body filled by copyInto, so the clone gets its own list of pairs.
        return copyInto(new FormDataBody());
    }
}
