/*
 * Checks placeholder substitution in a request's url property. Tests cover a [[currentDate]]
 * placeholder, text without placeholders, and an unknown name reported in the exception message.
 */
package io.toro.coder.httpclient.variable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.toro.coder.httpclient.request.HttpRequest;

import java.time.LocalDate;

import org.junit.jupiter.api.Test;

class VariableManagerTest {

    private final VariableManager manager = new VariableManager();
    private final VariableContext context = VariableContext.newContext(new HttpRequest("1")).propertyName("url")
            .build();

    @Test
    void placeholdersAreReplaced() throws Exception {
        // The date is expected in LocalDate's ISO form, such as 2024-05-01, and the text around
        // the placeholder is kept.
        assertEquals("http://h/" + LocalDate.now() + "/x", manager.replaceVariables(context, "http://h/[[currentDate]]/x"));
        // Text without [[ ]] placeholders is returned unchanged.
        assertEquals("no variables", manager.replaceVariables(context, "no variables"));
    }

    @Test
    void anUnknownVariableIsReportedByName() {
        VariableNotFoundException e = assertThrows(VariableNotFoundException.class,
                () -> manager.replaceVariables(context, "http://[[nope]]/"));
        // The message names the variable as written between the brackets.
        assertEquals("Variable 'nope' not found", e.getLocalizedMessage());
    }
}
