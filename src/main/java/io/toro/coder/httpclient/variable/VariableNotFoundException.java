package io.toro.coder.httpclient.variable;

/**
 * A {@code [[name]]} placeholder names no known variable.
 */
public class VariableNotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    public VariableNotFoundException(String name) {
        // The name appears as it was given, untrimmed, and may read "null".
        super("Variable '" + name + "' not found");
    }
}
