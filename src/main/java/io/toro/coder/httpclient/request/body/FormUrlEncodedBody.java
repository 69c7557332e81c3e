/*
 * A name/value form body sent as application/x-www-form-urlencoded. OAuth1 includes its enabled
 * pairs in the signature, and clone copies the pairs into a fresh instance through copyInto.
 */
package io.toro.coder.httpclient.request.body;

import io.toro.coder.httpclient.request.pair.NameValuePair;

import java.util.List;

/**
 * A form sent as application/x-www-form-urlencoded.
 */
public class FormUrlEncodedBody extends AbstractFormBody {

    @Override
    public List<NameValuePair> getHeaders() {
        return contentType("application/x-www-form-urlencoded");
    }

    @Override
    public BodyType getBodyType() {
        return BodyType.FORM_URLENCODED;
    }

    @Override
    public FormUrlEncodedBody clone() {
        return copyInto(new FormUrlEncodedBody());
    }
}
