/*
 * Authentication that adds nothing. It reports the no-auth type and gives an empty header list. It
 * has no content values, and it clones to a fresh instance because it holds no fields.
 */
package io.toro.coder.httpclient.request.auth;

import io.toro.coder.httpclient.request.HttpRequest;
import io.toro.coder.httpclient.request.pair.NameValuePair;
import io.toro.coder.httpclient.variable.VariableManager;

import java.util.ArrayList;
import java.util.List;

public class NoAuth extends AbstractAuth {

    @Override
    public AuthType getType() {
        return AuthType.NO_AUTH;
    }

    @Override
    public List<NameValuePair> toHeaders(HttpRequest request, VariableManager variableManager) {
        // A new mutable list on every call, so a caller can add to the result without touching any
        // shared list.
        return new ArrayList<>();
    }

    @Override
    public List<Object> contentValues() {
        return List.of();
    }

    @Override
    public NoAuth clone() {
        return new NoAuth();
    }
}
