/*
 * Resolves built-in variables by name and expands [[name]] placeholders in text. The constructor
 * registers each variable twice, a description and a value function under the same name, and
 * LinkedHashMap keeps registration order for getVariables. replaceVariables finds each placeholder
 * and asks getVariableValue for it, which runs the function anew each time. An unknown name
 * therefore throws and abandons the whole replacement.
 */
package io.toro.coder.httpclient.variable;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replaces {@code [[name]]} placeholders with the values of the built-in dynamic variables, which
 * are evaluated afresh on every use.
 */
public class VariableManager {

    /**
     * The reluctant group stops at the first closing brackets. "[[a]]x[[b]]" yields the names a
     * and b, not "a]]x[[b".
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\[\\[(.*?)\\]\\]");

    private final Map<String, String> descriptions = new LinkedHashMap<>();
    private final Map<String, Function<VariableContext, String>> values = new LinkedHashMap<>();

    public VariableManager() {
        add("currentDate", "Today's date, as yyyy-MM-dd.", ctx -> LocalDate.now().toString());
        add("currentTime", "The time now, as HH:mm:ss.",
                ctx -> LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")));
        add("currentDateTime", "The date and time now with the UTC offset (ISO 8601).",
                ctx -> OffsetDateTime.now().truncatedTo(ChronoUnit.SECONDS).toString());
        add("timestamp", "Milliseconds since 1970-01-01T00:00:00Z.", ctx -> Long.toString(System.currentTimeMillis()));
        add("randomUUID", "A random UUID.", ctx -> UUID.randomUUID().toString());
        add("randomInt", "A random whole number from 0 to 999999.",
                ctx -> Integer.toString(ThreadLocalRandom.current().nextInt(1_000_000)));
        add("requestName", "The name of the request being sent.",
                ctx -> ctx == null || ctx.getRequest() == null ? "" : ctx.getRequest().getName());
    }

    private void add(String name, String description, Function<VariableContext, String> value) {
        descriptions.put(name, description);
        values.put(name, value);
    }

    /** Variable names, without brackets, mapped to their descriptions. */
    public Map<String, String> getVariables() {
        // A copy, so callers cannot add or remove registered descriptions through it.
        return new LinkedHashMap<>(descriptions);
    }

    public String getVariableValue(VariableContext context, String name) throws VariableNotFoundException {
        // Trimming lets "[[ currentDate ]]" resolve like "[[currentDate]]". A null name looks up
        // null, finds nothing and throws.
        Function<VariableContext, String> value = values.get(name == null ? null : name.trim());
        if (value == null) {
            throw new VariableNotFoundException(name);
        }
        return value.apply(context);
    }

    /** The text with every {@code [[name]]} replaced by the variable's value. */
    public String replaceVariables(VariableContext context, String text) throws VariableNotFoundException {
        if (text == null) {
            return null;
        }
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            // quoteReplacement is needed because appendReplacement would read "$" and "\" in a
            // value as group references and escapes.
            matcher.appendReplacement(result, Matcher.quoteReplacement(getVariableValue(context, matcher.group(1))));
        }
        // appendTail adds the text after the last match, so text without placeholders comes back
        // unchanged.
        return matcher.appendTail(result).toString();
    }
}
