/*
 * Holds what a variable is evaluated against: the request and the name of the property whose text
 * is being expanded. Instances are made only through newContext and the Builder, and both fields
 * are final once built.
 */
package io.toro.coder.httpclient.variable;

import io.toro.coder.httpclient.request.HttpRequest;

/**
 * What a variable is evaluated for: the request and the name of its property holding the text.
 */
public class VariableContext {

    private final HttpRequest request;
    private final String propertyName;

    private VariableContext(HttpRequest request, String propertyName) {
        this.request = request;
        this.propertyName = propertyName;
    }

    public static Builder newContext(HttpRequest request) {
        return new Builder(request);
    }

    public HttpRequest getRequest() {
        return request;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public static class Builder {
        private final HttpRequest request;
        /**
         * Defaults to "" so build still succeeds without a propertyName call; getPropertyName then
         * returns "" and not null.
         */
        private String propertyName = "";

        private Builder(HttpRequest request) {
            this.request = request;
        }

        public Builder propertyName(String propertyName) {
            this.propertyName = propertyName;
            return this;
        }

        public VariableContext build() {
            return new VariableContext(request, propertyName);
        }
    }
}
