/*
 * One row of a parameter, header or form table: a name, an optional value, a description, a pair
 * kind, a text-or-file value type and an enabled flag. Setters fire property changes with the old
 * and new values. The name, description and value-type setters replace null with a default, while
 * value may stay null. contentValues lists all six fields for content comparison, and clone copies
 * them into a new pair.
 */
package io.toro.coder.httpclient.request.pair;

import io.toro.coder.core.databind.model.Model;

import java.util.Arrays;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A parameter, header or form field. Equality is identity (the pairs are table rows); models
 * holding pairs compare them with {@link #contentValues()}.
 */
public class NameValuePair extends Model {

    public enum PairType { QUERY, PATH, HEADER, HEADER_AUTH, FORM }

    /** FILE: the value is a file path. */
    public enum ValueType { TEXT, FILE }

    @JsonProperty
    private String name = "";
    /**
     * May be null. OAuth1 treats a null value as empty when it signs form pairs.
     */
    @JsonProperty
    private String value;
    @JsonProperty
    private String description = "";
    /**
     * Set only by the constructor and clone; there is no setter, so a pair keeps its kind.
     */
    @JsonProperty
    private PairType pairType;
    @JsonProperty
    private ValueType valueType = ValueType.TEXT;
    /**
     * A disabled pair stays in its table, but OAuth1 leaves it out of the signature.
     */
    @JsonProperty
    private boolean enabled = true;

    /**
     * Leaves value and pairType null unless they are assigned later.
     */
    private NameValuePair() {
    }

    public NameValuePair(String name, String value, PairType pairType) {
        this.name = name == null ? "" : name;
        this.value = value;
        this.pairType = pairType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        String old = this.name;
        this.name = name == null ? "" : name;
        firePropertyChange("name", old, this.name);
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        String old = this.value;
        this.value = value;
        // Unlike the other setters, a null argument is stored and passed on as null.
        firePropertyChange("value", old, value);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        String old = this.description;
        this.description = description == null ? "" : description;
        firePropertyChange("description", old, this.description);
    }

    public PairType getPairType() {
        return pairType;
    }

    public ValueType getValueType() {
        return valueType;
    }

    public void setValueType(ValueType valueType) {
        ValueType old = this.valueType;
        this.valueType = valueType == null ? ValueType.TEXT : valueType;
        firePropertyChange("valueType", old, this.valueType);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        boolean old = this.enabled;
        this.enabled = enabled;
        firePropertyChange("enabled", old, enabled);
    }

    public List<Object> contentValues() {
        return Arrays.asList(name, value, description, pairType, valueType, enabled);
    }

    @Override
    public NameValuePair clone() {
        // The three-argument constructor carries name, value and pair type; the other three fields
        // are assigned directly, so the copy fires no events.
        NameValuePair copy = new NameValuePair(name, value, pairType);
        copy.description = description;
        copy.valueType = valueType;
        copy.enabled = enabled;
        return copy;
    }
}
