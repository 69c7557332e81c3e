/*
 * Models one editable request as bindable state. Scalar setters fire property changes, and the
 * parameter and header lists and each body and auth object are observed, so their edits surface
 * through this model. getBody and getAuth return only the body and auth chosen by bodyType and
 * authType. The other bodies and auths keep their data, are still serialized and still count for
 * equality. The private copying constructor optionally deep-copies a source and then registers
 * observation, so each instance is wired to its own children.
 */
package io.toro.coder.httpclient.request;

import io.toro.coder.core.databind.model.Model;
import io.toro.coder.httpclient.request.auth.AbstractAuth;
import io.toro.coder.httpclient.request.auth.AbstractAuth.AuthType;
import io.toro.coder.httpclient.request.auth.BasicAuth;
import io.toro.coder.httpclient.request.auth.IntegrateSessionAuth;
import io.toro.coder.httpclient.request.auth.NoAuth;
import io.toro.coder.httpclient.request.auth.OAuth1;
import io.toro.coder.httpclient.request.auth.OAuth2;
import io.toro.coder.httpclient.request.body.AbstractHttpBody;
import io.toro.coder.httpclient.request.body.AbstractHttpBody.BodyType;
import io.toro.coder.httpclient.request.body.BinaryBody;
import io.toro.coder.httpclient.request.body.FormDataBody;
import io.toro.coder.httpclient.request.body.FormUrlEncodedBody;
import io.toro.coder.httpclient.request.body.RawTextBody;
import io.toro.coder.httpclient.request.pair.NameValuePair;

import java.util.Arrays;
import java.util.List;

import org.eclipse.core.databinding.observable.list.IObservableList;

import com.fasterxml.jackson.annotation.JsonMerge;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An HTTP request as edited in a tab. It keeps one body per body type and one authentication per
 * auth type, so switching back keeps what was entered. Equality is by value over everything but the
 * group id; the hash code is the id's.
 */
public class HttpRequest extends Model {

    public enum HttpMethod { GET, POST, PUT, PATCH, DELETE, HEAD, OPTIONS }

    /**
     * Never null: a null passed in is stored as an empty string.
     */
    @JsonProperty
    private String id;
    /**
     * Serialized and copied, but left out of equals.
     */
    @JsonProperty
    private String groupId = "";
    @JsonProperty
    private String name = "";
    @JsonProperty
    private String description = "";
    @JsonProperty
    private HttpMethod httpMethod = HttpMethod.GET;
    @JsonProperty
    private String url = "";
    /**
     * Final, so these lists are only filled and never swapped. The observation set up in the
     * constructor therefore stays attached to the list that holds the data.
     */
    private final IObservableList<NameValuePair> parameters = ModelLists.newList();
    private final IObservableList<NameValuePair> headers = ModelLists.newList();

    @JsonProperty
    private BodyType bodyType = BodyType.RAW_TEXT;
    /**
     * JsonMerge makes Jackson read into the existing object instead of replacing it. The instance
     * observed by the constructor thus stays the one that holds the loaded data.
     */
    @JsonProperty @JsonMerge
    private RawTextBody rawTextBody = new RawTextBody();
    @JsonProperty @JsonMerge
    private FormDataBody formDataBody = new FormDataBody();
    @JsonProperty @JsonMerge
    private FormUrlEncodedBody formUrlEncodedBody = new FormUrlEncodedBody();
    @JsonProperty @JsonMerge
    private BinaryBody binaryBody = new BinaryBody();

    @JsonProperty
    private AuthType authType = AuthType.NO_AUTH;
    /**
     * Not serialized, not cloned, not compared and not among the observed children.
     */
    private final NoAuth noAuth = new NoAuth();
    @JsonProperty @JsonMerge
    private BasicAuth basicAuth = new BasicAuth();
    @JsonProperty @JsonMerge
    private OAuth1 oAuth1 = new OAuth1();
    @JsonProperty @JsonMerge
    private OAuth2 oAuth2 = new OAuth2();
    @JsonProperty @JsonMerge
    private IntegrateSessionAuth integrateSessionAuth = new IntegrateSessionAuth();

    /**
     * Creates a request with an empty id and all default fields.
     */
    private HttpRequest() {
        this("");
    }

    public HttpRequest(String id) {
        this(id, null);
    }

    /**
     * When a source is given, every field is copied, with the pairs, bodies and auths cloned so
     * the copy shares no mutable child. Observation is set up last so it attaches to the copies
     * rather than to the source's children.
     */
    private HttpRequest(String id, HttpRequest source) {
        this.id = id == null ? "" : id;
        if (source != null) {
            groupId = source.groupId;
            name = source.name;
            description = source.description;
            httpMethod = source.httpMethod;
            url = source.url;
            parameters.addAll(ModelLists.copy(source.parameters));
            headers.addAll(ModelLists.copy(source.headers));
            bodyType = source.bodyType;
            rawTextBody = source.rawTextBody.clone();
            formDataBody = source.formDataBody.clone();
            formUrlEncodedBody = source.formUrlEncodedBody.clone();
            binaryBody = source.binaryBody.clone();
            authType = source.authType;
            basicAuth = source.basicAuth.clone();
            oAuth1 = source.oAuth1.clone();
            oAuth2 = source.oAuth2.clone();
            integrateSessionAuth = source.integrateSessionAuth.clone();
        }
        observe("parameters", parameters);
        observe("headers", headers);
        for (Model child : Arrays.<Model> asList(rawTextBody, formDataBody, formUrlEncodedBody, binaryBody, basicAuth,
                oAuth1, oAuth2, integrateSessionAuth)) {
            observe(child);
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        String old = this.id;
        this.id = id == null ? "" : id;
        firePropertyChange("id", old, this.id);
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        String old = this.groupId;
        this.groupId = groupId == null ? "" : groupId;
        firePropertyChange("groupId", old, this.groupId);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        String old = this.name;
        this.name = name == null ? "" : name;
        firePropertyChange("name", old, this.name);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        String old = this.description;
        this.description = description == null ? "" : description;
        firePropertyChange("description", old, this.description);
    }

    public HttpMethod getHttpMethod() {
        return httpMethod;
    }

    public void setHttpMethod(HttpMethod httpMethod) {
        HttpMethod old = this.httpMethod;
        // A null method falls back to GET.
        this.httpMethod = httpMethod == null ? HttpMethod.GET : httpMethod;
        firePropertyChange("httpMethod", old, this.httpMethod);
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        String old = this.url;
        this.url = url == null ? "" : url;
        firePropertyChange("url", old, this.url);
    }

    /** The PATH and QUERY parameters; the QUERY ones are also in the URL. */
    @JsonProperty
    public IObservableList<NameValuePair> getParameters() {
        return parameters;
    }

    @JsonProperty
    public IObservableList<NameValuePair> getHeaders() {
        return headers;
    }

    /** The body of the current body type. */
    public AbstractHttpBody getBody() {
        // Any body type without its own case, RAW_TEXT included, yields the raw text body.
        switch (bodyType) {
        case FORM_DATA:
            return formDataBody;
        case FORM_URLENCODED:
            return formUrlEncodedBody;
        case BINARY:
            return binaryBody;
        default:
            return rawTextBody;
        }
    }

    public RawTextBody getRawTextBody() {
        return rawTextBody;
    }

    public void setBodyType(BodyType bodyType) {
        // A null and the current type are both ignored, so no change event fires for them.
        if (bodyType == null || bodyType == this.bodyType) {
            return;
        }
        BodyType old = this.bodyType;
        this.bodyType = bodyType;
        firePropertyChange("bodyType", old, bodyType);
    }

    /** The authentication of the current auth type. */
    public AbstractAuth getAuth() {
        switch (authType) {
        case BASIC_AUTH:
            return basicAuth;
        case OAUTH1:
            return oAuth1;
        case OAUTH2:
            return oAuth2;
        case INTEGRATE_SESSION:
            return integrateSessionAuth;
        default:
            return noAuth;
        }
    }

    public void setAuthType(AuthType authType) {
        if (authType == null || authType == this.authType) {
            return;
        }
        // The event is named "authentication" and carries the old and new auth objects rather than
        // the types, so a listener gets the newly active auth directly.
        AbstractAuth old = getAuth();
        this.authType = authType;
        firePropertyChange("authentication", old, getAuth());
    }

    private List<Object> contentValues() {
        // The order is fixed and compared position by position. groupId is absent, so two requests
        // that differ only in group are equal.
        return Arrays.asList(id, name, description, httpMethod, url, ModelLists.values(parameters),
                ModelLists.values(headers), bodyType, rawTextBody.contentValues(), formDataBody.contentValues(),
                formUrlEncodedBody.contentValues(), binaryBody.contentValues(), authType, basicAuth.contentValues(),
                oAuth1.contentValues(), oAuth2.contentValues(), integrateSessionAuth.contentValues());
    }

    @Override
    public boolean equals(Object obj) {
        return obj == this || obj instanceof HttpRequest && contentValues().equals(((HttpRequest) obj).contentValues());
    }

    @Override
    public int hashCode() {
        // Equal requests always share an id, since the id is part of contentValues, so hashing by
        // id alone agrees with equals.
        return id.hashCode();
    }

    /** A deep copy with the same id and group id, without listeners. */
    @Override
    public HttpRequest clone() {
        return new HttpRequest(id, this);
    }
}
