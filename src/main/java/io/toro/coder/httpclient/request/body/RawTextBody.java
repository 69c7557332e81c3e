/*
 * A text body whose Type picks the Content-Type header: getHeaders passes the type's media type to
 * contentType. ANY has no media type, so it yields no header at all.
 */
package io.toro.coder.httpclient.request.body;

import io.toro.coder.httpclient.request.pair.NameValuePair;

import java.util.Arrays;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A text body; its {@link Type} gives the content type.
 */
public class RawTextBody extends AbstractHttpBody {

    /** ANY: text of any type, shown by every text editor. */
    public enum Type {
        /**
         * The media type for each kind of text, which getHeaders sends as Content-Type.
         */
        RAW("text/plain"), JSON("application/json"), XML("application/xml"), YAML("application/x-yaml"),
        /**
         * ANY carries null, so contentType adds no Content-Type header for it.
         */
        HTML("text/html"), ANY(null);

        private final String mediaType;

        Type(String mediaType) {
            this.mediaType = mediaType;
        }
    }

    @JsonProperty
    private Type type = Type.RAW;
    @JsonProperty
    private String rawText = "";

    public RawTextBody() {
    }

    public RawTextBody(Type type) {
        // A null type falls back to RAW, the same as in setType, so type is not null after
        // construction.
        this.type = type == null ? Type.RAW : type;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        Type old = this.type;
        this.type = type == null ? Type.RAW : type;
        firePropertyChange("type", old, this.type);
    }

    public String getRawText() {
        return rawText;
    }

    public void setRawText(String rawText) {
        String old = this.rawText;
        this.rawText = rawText == null ? "" : rawText;
        firePropertyChange("rawText", old, this.rawText);
    }

    @Override
    public List<NameValuePair> getHeaders() {
        return contentType(type.mediaType);
    }

    @Override
    public BodyType getBodyType() {
        return BodyType.RAW_TEXT;
    }

    public List<Object> contentValues() {
        return Arrays.asList(type, rawText);
    }

    @Override
    public RawTextBody clone() {
        // The constructor carries the type; rawText is assigned directly, so the copy fires no
        // change event.
        RawTextBody copy = new RawTextBody(type);
        copy.rawText = rawText;
        return copy;
    }
}
