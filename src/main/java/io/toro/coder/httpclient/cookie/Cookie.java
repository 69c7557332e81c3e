/*
 * Holds one cookie as a bindable model. Each setter stores the new value and then fires a property
 * change carrying the old and new values, so observers see every edit. Null strings are turned
 * into non-null defaults on the way in, so the text getters never return null.
 */
package io.toro.coder.httpclient.cookie;

import io.toro.coder.core.databind.model.Model;

/**
 * A cookie, with the fields of an HTTP cookie; {@code expiresAt} is in epoch milliseconds.
 */
public class Cookie extends Model {

    private String name;
    private String value;
    private String domain;
    private String path;
    private long expiresAt;
    private boolean secure;
    private boolean httpOnly;
    /**
     * Starts true and is not a constructor argument, so a new cookie stays enabled until
     * setEnabled(false) is called.
     */
    private boolean enabled = true;

    /**
     * A null name, value or domain becomes an empty string, and a null path becomes "/". The
     * expiry and both flags are stored exactly as given.
     */
    public Cookie(String name, String value, String domain, String path, long expiresAt, boolean secure,
            boolean httpOnly) {
        this.name = name == null ? "" : name;
        this.value = value == null ? "" : value;
        this.domain = domain == null ? "" : domain;
        this.path = path == null ? "/" : path;
        this.expiresAt = expiresAt;
        this.secure = secure;
        this.httpOnly = httpOnly;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        // The old value is read before the assignment so the event can carry both values. The
        // event fires after the field is set, so a listener that calls the getter sees the new
        // value.
        String old = this.name;
        this.name = name == null ? "" : name;
        firePropertyChange("name", old, this.name);
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        String old = this.value;
        this.value = value == null ? "" : value;
        firePropertyChange("value", old, this.value);
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        String old = this.domain;
        this.domain = domain == null ? "" : domain;
        firePropertyChange("domain", old, this.domain);
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        String old = this.path;
        // Unlike the constructor, which uses "/", a null passed here becomes an empty path.
        this.path = path == null ? "" : path;
        firePropertyChange("path", old, this.path);
    }

    public long getExpiresAt() {
        return expiresAt;
    }

    public void setExpiresAt(long expiresAt) {
        long old = this.expiresAt;
        this.expiresAt = expiresAt;
        firePropertyChange("expiresAt", old, expiresAt);
    }

    public boolean isSecure() {
        return secure;
    }

    public void setSecure(boolean secure) {
        boolean old = this.secure;
        this.secure = secure;
        firePropertyChange("secure", old, secure);
    }

    public boolean isHttpOnly() {
        return httpOnly;
    }

    public void setHttpOnly(boolean httpOnly) {
        boolean old = this.httpOnly;
        this.httpOnly = httpOnly;
        firePropertyChange("httpOnly", old, httpOnly);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        boolean old = this.enabled;
        this.enabled = enabled;
        firePropertyChange("enabled", old, enabled);
    }
}
