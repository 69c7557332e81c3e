package io.toro.coder.httpclient.request.body;

import io.toro.coder.httpclient.request.ModelLists;
import io.toro.coder.httpclient.request.pair.NameValuePair;

import java.util.List;

import org.eclipse.core.databinding.observable.list.IObservableList;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A body made of name/value pairs. The two form bodies share it and stay apart from each other.
 */
public abstract class AbstractFormBody extends AbstractHttpBody {

    /**
     * Final and filled in place: Jackson reads pairs into it through getData, and copyInto adds to
     * it.
     */
    protected final IObservableList<NameValuePair> data = ModelLists.newList();

    protected AbstractFormBody() {
        observe("data", data);
    }

    @JsonProperty
    public IObservableList<NameValuePair> getData() {
        return data;
    }

    /**
     * Pairs compare by identity, so the body is compared by the pairs' values instead.
     */
    public List<Object> contentValues() {
        return List.of(ModelLists.values(data));
    }

    /** Fills the copy with copies of this body's pairs. */
    protected <B extends AbstractFormBody> B copyInto(B copy) {
        copy.data.addAll(ModelLists.copy(data));
        return copy;
    }
}
