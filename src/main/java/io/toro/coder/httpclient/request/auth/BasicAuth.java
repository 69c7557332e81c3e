/*
 * Keeps a username and password, which are serialized, compared and copied, and turns them into
 * one Basic Authorization header.
 */
package io.toro.coder.httpclient.request.auth;

import io.toro.coder.httpclient.request.HttpRequest;
import io.toro.coder.httpclient.request.pair.NameValuePair;
import io.toro.coder.httpclient.variable.VariableManager;
import io.toro.coder.httpclient.variable.VariableNotFoundException;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonProperty;

import okhttp3.Credentials;

/**
 * HTTP Basic authentication: {@code Authorization: Basic base64(username:password)}, UTF-8.
 */
public class BasicAuth extends AbstractAuth {

    @JsonProperty
    private String username = "";
    @JsonProperty
    private String password = "";

    @Override
    public AuthType getType() {
        return AuthType.BASIC_AUTH;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        String old = this.username;
        this.username = nonNull(username);
        firePropertyChange("username", old, this.username);
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        String old = this.password;
        this.password = nonNull(password);
        firePropertyChange("password", old, this.password);
    }

    @Override
    public List<NameValuePair> toHeaders(HttpRequest request, VariableManager variableManager)
            throws VariableNotFoundException {
        // Each field is resolved under its own property name before encoding. For username "a" and
        // password "b" the value is "Basic YTpi", the Base64 of "a:b". Empty fields still produce
        // a header.
        return header("Authorization", Credentials.basic(resolve(request, variableManager, "username", username),
                resolve(request, variableManager, "password", password), StandardCharsets.UTF_8));
    }

    @Override
    public List<Object> contentValues() {
        // Equality compares username, then password, position by position.
        return Arrays.asList(username, password);
    }

    @Override
    public BasicAuth clone() {
        // Fields are assigned directly rather than through the setters, so no change events fire
        // while copying.
        BasicAuth copy = new BasicAuth();
        copy.username = username;
        copy.password = password;
        return copy;
    }
}
