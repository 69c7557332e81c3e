/*
 * Maps each selectable body editor to a pair: the model-level BodyType and the RawTextBody.Type
 * its text editor edits. RAW_TEXT and the four structured text kinds all share BodyType.RAW_TEXT,
 * while FORM_DATA, FORM_URLENCODED and BINARY carry Type.RAW. from derives a constant back from a
 * body instance.
 */
package io.toro.coder.httpclient.ui.request.body;

import io.toro.coder.httpclient.request.body.AbstractHttpBody;
import io.toro.coder.httpclient.request.body.AbstractHttpBody.BodyType;
import io.toro.coder.httpclient.request.body.RawTextBody;
import io.toro.coder.httpclient.request.body.RawTextBody.Type;

/**
 * Semantic for request body types.
 */
public enum BodyTypeView {
    RAW_TEXT(BodyType.RAW_TEXT, Type.RAW),
    JSON(BodyType.RAW_TEXT, Type.JSON),
    XML(BodyType.RAW_TEXT, Type.XML),
    YAML(BodyType.RAW_TEXT, Type.YAML),
    HTML(BodyType.RAW_TEXT, Type.HTML),
    FORM_DATA(BodyType.FORM_DATA, Type.RAW),
    FORM_URLENCODED(BodyType.FORM_URLENCODED, Type.RAW),
    BINARY(BodyType.BINARY, Type.RAW);

    private final BodyType bodyType;
    private final Type textType;

    BodyTypeView(final BodyType bodyType, final Type textType) {
        this.bodyType = bodyType;
        this.textType = textType;
    }

    public BodyType getBodyType() {
        return bodyType;
    }

    public Type getTextType() {
        return textType;
    }

    /**
     * Picks the view in two passes: the body's BodyType chooses the base constant, then a
     * RawTextBody refines it by its text type, so a RawTextBody of type YAML goes RAW_TEXT, then
     * YAML. Text types with no case here, such as RAW, keep the first-pass result, and RAW_TEXT is
     * returned when neither switch matches.
     */
    public static BodyTypeView from(final AbstractHttpBody httpBody) {
        BodyTypeView bodyTypeView = RAW_TEXT;
        switch (httpBody.getBodyType()) {
            case RAW_TEXT:
                bodyTypeView = RAW_TEXT;
                break;
            case FORM_DATA:
                bodyTypeView = FORM_DATA;
                break;
            case FORM_URLENCODED:
                bodyTypeView = FORM_URLENCODED;
                break;
            case BINARY:
                bodyTypeView = BINARY;
                break;
        }
        if (httpBody instanceof RawTextBody) {
            final RawTextBody rawText = (RawTextBody) httpBody;
            switch (rawText.getType()) {
                case JSON:
                    bodyTypeView = JSON;
                    break;
                case XML:
                    bodyTypeView = XML;
                    break;
                case YAML:
                    bodyTypeView = YAML;
                    break;
                case HTML:
                    bodyTypeView = HTML;
                    break;
            }
        }
        return bodyTypeView;
    }

}
