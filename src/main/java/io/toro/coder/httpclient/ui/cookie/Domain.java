package io.toro.coder.httpclient.ui.cookie;

import io.toro.coder.core.databind.model.Model;
import io.toro.coder.httpclient.cookie.Cookie;

import org.eclipse.core.databinding.observable.list.IObservableList;
import org.eclipse.core.databinding.observable.list.WritableList;

/**
 * The cookies of one domain, as the cookie manager groups them.
 */
public class Domain extends Model {

    private String name;

    private final IObservableList<Cookie> cookies = observe("cookies", new WritableList<>());

    public Domain(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        String oldName = this.name;
        this.name = name;
        // Fired after the field changes, so listeners that read getName see the new name.
        firePropertyChange("name", oldName, name);
    }

    public IObservableList<Cookie> getCookies() {
        return cookies;
    }

    /**
     * A copy holding copies of the cookies, so changing it leaves this domain as it is.
     */
    @Override
    public Domain clone() {
        Domain copy = new Domain(name);
        // The copy's list gets cloned cookies, not the same objects, so editing a cookie in the
        // copy leaves this domain's cookies unchanged.
        cookies.forEach(cookie -> copy.cookies.add((Cookie) cookie.clone()));
        return copy;
    }

}
