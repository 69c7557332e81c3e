package io.toro.coder.httpclient.request;

import io.toro.coder.httpclient.request.pair.NameValuePair;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.databinding.observable.Realm;
import org.eclipse.core.databinding.observable.list.WritableList;

/**
 * Helpers for the observable lists of the request models.
 */
public final class ModelLists {

    /** Used where no default realm is set, e.g. when the store or Jackson runs off the UI thread. */
    private static final Realm ANY_THREAD = new Realm() {
        @Override
        public boolean isCurrent() {
            // Always current, so the lists accept access from any thread; no locking is added.
            return true;
        }
    };

    private ModelLists() {
    }

    /** A new list in the current thread's default realm, or in a realm current on every thread. */
    public static <T> WritableList<T> newList() {
        // The realm is fixed when the list is created.
        Realm realm = Realm.getDefault();
        return new WritableList<>(realm != null ? realm : ANY_THREAD, new ArrayList<>(), null);
    }

    public static List<NameValuePair> copy(List<NameValuePair> pairs) {
        // Each pair is cloned into a plain, non-observable list.
        return pairs.stream().map(NameValuePair::clone).collect(Collectors.toList());
    }

    /** The pairs' contents, for value equality of the models holding them. */
    public static List<List<Object>> values(List<NameValuePair> pairs) {
        return pairs.stream().map(NameValuePair::contentValues).collect(Collectors.toList());
    }
}
