package io.toro.coder.httpclient.request.body;

import io.toro.coder.httpclient.request.ModelLists;
import io.toro.coder.httpclient.request.pair.NameValuePair;

import java.util.List;

import org.eclipse.core.databinding.observable.list.IObservableList;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A form sent as application/x-www-form-urlencoded.
 */
public class FormUrlEncodedBody extends AbstractHttpBody {

    private final IObservableList<NameValuePair> data = ModelLists.newList();

    public FormUrlEncodedBody() {
        observe("data", data);
    }

    @JsonProperty
    public IObservableList<NameValuePair> getData() {
        return data;
    }

    @Override
    public List<NameValuePair> getHeaders() {
        return contentType("application/x-www-form-urlencoded");
    }

    @Override
    public BodyType getBodyType() {
        return BodyType.FORM_URLENCODED;
    }

    public List<Object> contentValues() {
        return List.of(ModelLists.values(data));
    }

    @Override
    public FormUrlEncodedBody clone() {
        FormUrlEncodedBody copy = new FormUrlEncodedBody();
        copy.data.addAll(ModelLists.copy(data));
        return copy;
    }
}
