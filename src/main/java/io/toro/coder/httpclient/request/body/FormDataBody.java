package io.toro.coder.httpclient.request.body;

import io.toro.coder.httpclient.request.ModelLists;
import io.toro.coder.httpclient.request.pair.NameValuePair;

import java.util.List;

import org.eclipse.core.databinding.observable.list.IObservableList;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A multipart form; a pair of value type FILE is sent as a file part.
 */
public class FormDataBody extends AbstractHttpBody {

    private final IObservableList<NameValuePair> data = ModelLists.newList();

    public FormDataBody() {
        observe("data", data);
    }

    @JsonProperty
    public IObservableList<NameValuePair> getData() {
        return data;
    }

    @Override
    public List<NameValuePair> getHeaders() {
        return contentType("multipart/form-data");
    }

    @Override
    public BodyType getBodyType() {
        return BodyType.FORM_DATA;
    }

    public List<Object> contentValues() {
        return List.of(ModelLists.values(data));
    }

    @Override
    public FormDataBody clone() {
        FormDataBody copy = new FormDataBody();
        copy.data.addAll(ModelLists.copy(data));
        return copy;
    }
}
