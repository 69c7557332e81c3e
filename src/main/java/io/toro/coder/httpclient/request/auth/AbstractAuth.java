/*
 * Base type for the per-request authentication models. Each subtype reports its type, turns its
 * fields into headers, lists its fields for value equality and copies itself. The static helpers
 * give subtypes one way to resolve variables, wrap a single header and turn null strings into
 * empty ones.
 */
package io.toro.coder.httpclient.request.auth;

import io.toro.coder.core.databind.model.Model;
import io.toro.coder.httpclient.request.HttpRequest;
import io.toro.coder.httpclient.request.pair.NameValuePair;
import io.toro.coder.httpclient.variable.VariableContext;
import io.toro.coder.httpclient.variable.VariableManager;
import io.toro.coder.httpclient.variable.VariableNotFoundException;

import java.util.ArrayList;
import java.util.List;

/**
 * The authentication of a request; it turns its fields into request headers.
 */
public abstract class AbstractAuth extends Model {

    public enum AuthType { NO_AUTH, BASIC_AUTH, OAUTH1, OAUTH2, INTEGRATE_SESSION }

    public abstract AuthType getType();

    /**
     * The headers to send, each a new {@link NameValuePair.PairType#HEADER_AUTH} pair, built from
     * the fields with their variables replaced.
     */
    public abstract List<NameValuePair> toHeaders(HttpRequest request, VariableManager variableManager)
            throws VariableNotFoundException;

    public abstract List<Object> contentValues();

    @Override
    public abstract AbstractAuth clone();

    /**
     * The text is passed to the variable manager as is, so callers pass fields that their setters
     * already keep non-null.
     */
    protected static String resolve(HttpRequest request, VariableManager variableManager, String property,
            String text) throws VariableNotFoundException {
        return variableManager.replaceVariables(
                VariableContext.newContext(request).propertyName(property).build(), text);
    }

    /**
     * Returns a mutable list holding one HEADER_AUTH pair.
     */
    protected static List<NameValuePair> header(String name, String value) {
        List<NameValuePair> headers = new ArrayList<>();
        headers.add(new NameValuePair(name, value, NameValuePair.PairType.HEADER_AUTH));
        return headers;
    }

    protected static String nonNull(String value) {
        return value == null ? "" : value;
    }
}
