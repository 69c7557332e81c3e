/*
 * A request body whose content is named by a file path. It always offers application/octet-stream
 * as its Content-Type header, and the path is the only value it compares and copies.
 */
package io.toro.coder.httpclient.request.body;

import io.toro.coder.httpclient.request.pair.NameValuePair;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A body read from a file.
 */
public class BinaryBody extends AbstractHttpBody {

    @JsonProperty
    private String filePath = "";

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        String old = this.filePath;
        // A null path is stored as empty, so calls to this setter never leave filePath null.
        this.filePath = filePath == null ? "" : filePath;
        firePropertyChange("filePath", old, this.filePath);
    }

    @Override
    public List<NameValuePair> getHeaders() {
        return contentType("application/octet-stream");
    }

    @Override
    public BodyType getBodyType() {
        return BodyType.BINARY;
    }

    public List<Object> contentValues() {
        return List.of(filePath);
    }

    @Override
    public BinaryBody clone() {
        BinaryBody copy = new BinaryBody();
        copy.filePath = filePath;
        return copy;
    }
}
