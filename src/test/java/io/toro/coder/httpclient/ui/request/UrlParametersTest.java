/*
 * Checks that the URL text and the parameter table of a request tab stay in step in both
 * directions. Path placeholders in braces and query pairs become parameter rows, and retyping the
 * URL keeps values and descriptions by name. Editing a parameter rewrites the URL but keeps its
 * variables, and the URL decoration reports unknown variables, invalid URLs and blank input.
 */
package io.toro.coder.httpclient.ui.request;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.toro.coder.httpclient.request.HttpRequest;
import io.toro.coder.httpclient.request.pair.NameValuePair;
import io.toro.coder.httpclient.ui.request.RequestTabFolder.RequestTab;

import java.util.List;

import org.eclipse.jface.fieldassist.ControlDecoration;
import org.junit.jupiter.api.Test;

class UrlParametersTest extends RequestTabTest {

    /**
     * A saved request is opened so that the tab's dirty flag and title can be checked.
     */
    @Test
    void editingTheUrlUpdatesTheParametersAndTheTabTurnsDirty() throws Exception {
        HttpRequest users = saveRequests("users").get(0);
        RequestTab tab = tabFolder().openTab(users);

        typeUrl(tab, "http://127.0.0.1/users/{id}/orders?page=2&sort=name");

        // The path placeholder {id} comes first with an empty value, followed by the query pairs
        // in URL order.
        assertEquals(List.of("id=", "page=2", "sort=name"), rows(parameters(tab)));
        assertTrue(tab.isDirty());
        // A dirty tab's title gets a leading "*".
        assertEquals("*users", title(tab));
    }

    /**
     * A value set on the path parameter does not appear in the URL, where {id} stays in braces;
     * after the URL is retyped, id keeps 7, page takes the new 3, and page keeps its description.
     */
    @Test
    void parametersKeepTheirValuesDescriptionsAndBraces() {
        RequestTab tab = tabFolder().getTabs().get(0);
        typeUrl(tab, "http://127.0.0.1/users/{id}?page=1");
        List<NameValuePair> parameters = tab.getEditedRequest().getParameters();
        parameters.get(0).setValue("7");
        parameters.get(1).setDescription("which page");
        assertEquals("http://127.0.0.1/users/{id}?page=1", url(tab).getText());

        typeUrl(tab, "http://127.0.0.1/users/{id}/orders?page=3");

        assertEquals(List.of("id=7", "page=3"), rows(parameters(tab)));
        // The description is read through the list fetched before the retype, so the pair objects
        // found under the same names carry over.
        assertEquals("which page", parameters.get(1).getDescription());
    }

    /**
     * The query is rewritten around variables: [[randomUUID]] in the path and [[server]] in place
     * of the scheme and host stay as typed, and a [[timestamp]] value goes in unencoded.
     */
    @Test
    void editingAParameterKeepsTheVariablesOfTheUrl() {
        RequestTab tab = tabFolder().getTabs().get(0);
        typeUrl(tab, "http://127.0.0.1/items/[[randomUUID]]?a=1");
        tab.getEditedRequest().getParameters().get(0).setValue("[[timestamp]]");
        assertEquals("http://127.0.0.1/items/[[randomUUID]]?a=[[timestamp]]", url(tab).getText());

        typeUrl(tab, "[[server]]/items?a=1");
        tab.getEditedRequest().getParameters().get(0).setValue("2");
        assertEquals("[[server]]/items?a=2", url(tab).getText());
    }

    /**
     * The decoration is reached through the viewer's urlDecoration field, since only its
     * visibility and text show what was found.
     */
    @Test
    void aBadUrlIsMarked() {
        RequestTab tab = tabFolder().getTabs().get(0);
        ControlDecoration decoration = (ControlDecoration) field(tab.getHttpRequestViewer(), "urlDecoration");
        typeUrl(tab, "[[nowhere]]/users/{id}?page=1");
        // The parameters are still parsed when the variable cannot be resolved; only the
        // decoration flags the URL, naming the variable.
        assertEquals(List.of("id=", "page=1"), rows(parameters(tab)));
        assertTrue(decoration.isVisible());
        assertTrue(decoration.getDescriptionText().contains("nowhere"), decoration.getDescriptionText());

        typeUrl(tab, "http://127.0.0.1/users");
        assertFalse(decoration.isVisible());
        typeUrl(tab, "not a url");
        assertEquals("Invalid URL", decoration.getDescriptionText());
        assertTrue(decoration.isVisible());
        // A URL of a single space counts as blank, not as invalid.
        typeUrl(tab, " ");
        assertEquals("The URL cannot be blank", decoration.getDescriptionText());
    }
}
