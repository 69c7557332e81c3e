/*
 * Holds a session id and sends it as a single Cookie header.
 */
package io.toro.coder.httpclient.request.auth;

import io.toro.coder.httpclient.request.HttpRequest;
import io.toro.coder.httpclient.request.pair.NameValuePair;
import io.toro.coder.httpclient.variable.VariableManager;
import io.toro.coder.httpclient.variable.VariableNotFoundException;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Sends the id of a session already open on the server as the servlet session cookie:
 * {@code Cookie: JSESSIONID=<sessionId>}.
 */
public class IntegrateSessionAuth extends AbstractAuth {

    @JsonProperty
    private String sessionId = "";

    @Override
    public AuthType getType() {
        return AuthType.INTEGRATE_SESSION;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        String old = this.sessionId;
        this.sessionId = nonNull(sessionId);
        firePropertyChange("sessionId", old, this.sessionId);
    }

    @Override
    public List<NameValuePair> toHeaders(HttpRequest request, VariableManager variableManager)
            throws VariableNotFoundException {
        // The resolved id is appended without encoding, and an empty id still sends "JSESSIONID=".
        // The executor adds auth headers with header(), so this Cookie replaces any Cookie header
        // the user entered.
        return header("Cookie", "JSESSIONID=" + resolve(request, variableManager, "sessionId", sessionId));
    }

    @Override
    public List<Object> contentValues() {
        // List.of builds an immutable one-element list and rejects null, which the setter's
        // nonNull keeps away.
        return List.of(sessionId);
    }

    @Override
    public IntegrateSessionAuth clone() {
        // Copies by direct assignment, skipping setSessionId and its change event.
        IntegrateSessionAuth copy = new IntegrateSessionAuth();
        copy.sessionId = sessionId;
        return copy;
    }
}
