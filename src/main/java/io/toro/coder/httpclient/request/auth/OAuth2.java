/*
 * Bearer-token authentication. toHeaders resolves the stored access token through resolve, using
 * the request and the variable manager, and returns it as a single Authorization header. The
 * setter fires a property change, and contentValues and clone carry the one token field.
 */
package io.toro.coder.httpclient.request.auth;

import io.toro.coder.httpclient.request.HttpRequest;
import io.toro.coder.httpclient.request.pair.NameValuePair;
import io.toro.coder.httpclient.variable.VariableManager;
import io.toro.coder.httpclient.variable.VariableNotFoundException;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * OAuth 2.0 with a bearer token: {@code Authorization: Bearer <accessToken>}.
 */
public class OAuth2 extends AbstractAuth {

    @JsonProperty
    private String accessToken = "";

    @Override
    public AuthType getType() {
        return AuthType.OAUTH2;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        String old = this.accessToken;
        this.accessToken = nonNull(accessToken);
        firePropertyChange("accessToken", old, this.accessToken);
    }

    @Override
    public List<NameValuePair> toHeaders(HttpRequest request, VariableManager variableManager)
            throws VariableNotFoundException {
        // There is no check for an empty token: an empty resolved value still gives the header
        // value "Bearer " with nothing after it.
        return header("Authorization", "Bearer " + resolve(request, variableManager, "accessToken", accessToken));
    }

    @Override
    public List<Object> contentValues() {
        return List.of(accessToken);
    }

    @Override
    public OAuth2 clone() {
        // The field is assigned directly, so the copy fires no change event.
        OAuth2 copy = new OAuth2();
        copy.accessToken = accessToken;
        return copy;
    }
}
