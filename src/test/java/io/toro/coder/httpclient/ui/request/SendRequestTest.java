/*
 * Drives a request tab as a user would and checks what reaches the server side, read back through
 * the Received record that send() returns. The tests set a form or JSON body, basic
 * authentication, a URL variable, an unchecked header and an unknown variable. Table rows are
 * filled through their cell editors: addRow fires the toolbar's Add item, then typeInCell fills
 * each open editor. Model updates that may land later are awaited with waitUntil or settle before
 * asserting.
 */
package io.toro.coder.httpclient.ui.request;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.toro.coder.httpclient.request.pair.NameValuePair;
import io.toro.coder.httpclient.ui.ExchangeViewTest;
import io.toro.coder.httpclient.ui.request.auth.HttpAuthViewer;
import io.toro.coder.httpclient.ui.request.body.HttpBodyViewer;
import io.toro.coder.httpclient.ui.request.pair.NameValuePairViewer;
import io.toro.coder.httpclient.variable.VariableManager;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.junit.jupiter.api.Test;

/**
 * Each test starts from the tab that ExchangeViewTest provides, and its helpers locate widgets by
 * type and order inside the view.
 */
class SendRequestTest extends ExchangeViewTest {

    /** Adds a row with the table's Add tool item and types its name and value into the cells. */
    private static void addRow(NameValuePairViewer pairs, String name, String value) {
        // The toolbar sits beside the table under the same parent, so searching the parent finds
        // it; the first toolbar found is taken.
        ToolBar toolBar = find(pairs.getControl().getParent(), ToolBar.class).get(0);
        // Firing Selection on the item runs its listeners directly, with no real click, which adds
        // the row and opens its name editor.
        toolBar.getItem(0).notifyListeners(SWT.Selection, new Event());
        Table table = pairs.getTableViewer().getTable();
        typeInCell(table, name);
        // CR with MOD1 on the table, after the name is applied, opens the editor for the value
        // cell that the second typeInCell fills.
        Event ctrlEnter = new Event();
        ctrlEnter.keyCode = SWT.CR;
        ctrlEnter.stateMask = SWT.MOD1;
        table.notifyListeners(SWT.KeyDown, ctrlEnter);
        typeInCell(table, value);
    }

    /**
     * The first visible Text inside the table is taken to be the open cell editor; with no editor
     * open, get(0) fails the test.
     */
    private static void typeInCell(Table table, String text) {
        Text editor = visible(table, Text.class).get(0);
        editor.setText(text);
        Event enter = new Event();
        // The editor applies its text only on the Enter key-down, so setText alone would leave the
        // row unchanged.
        enter.keyCode = SWT.CR;
        editor.notifyListeners(SWT.KeyDown, enter);
    }

    /**
     * The form body is joined as name=value pairs with "&", and the space in "x y" is sent as %20,
     * giving "a=1&b=x%20y".
     */
    @Test
    void formUrlEncodedAndJsonBodiesAreSentAsSet() throws Exception {
        choose(root(), "POST");
        typeUrl(url("/form"));
        showTab(root(), "Body");
        choose(root(), "x-www-form-urlencoded");
        NameValuePairViewer form = field(field(viewer(), "requestBodyViewer"), "formUrlEncodedViewer");
        addRow(form, "a", "1");
        addRow(form, "b", "x y");
        Received r = send();
        assertEquals("application/x-www-form-urlencoded", r.headers().getFirst("Content-Type"));
        assertEquals("a=1&b=x%20y", r.body());

        // The same tab is switched to JSON, and the text is put straight into the body's first
        // visible StyledText.
        choose(root(), "JSON");
        HttpBodyViewer body = field(viewer(), "requestBodyViewer");
        visible((Composite) body.getControl(), StyledText.class).get(0).setText("{\"a\":1}");
        // Sending waits until the edited request's raw text body holds the new text; sending
        // sooner could carry the old body.
        waitUntil(() -> "{\"a\":1}".equals(selectedTab().getEditedRequest().getRawTextBody().getRawText()));
        r = send();
        assertEquals("application/json", r.headers().getFirst("Content-Type"));
        assertEquals("{\"a\":1}", r.body());
    }

    /**
     * The first two visible Text fields of the auth viewer take the user name and the password, in
     * that order.
     */
    @Test
    void basicAuthenticationAddsItsAuthorizationHeader() throws Exception {
        typeUrl(url("/auth"));
        showTab(root(), "Authentication");
        choose(root(), "Basic Authentication");
        HttpAuthViewer auth = field(viewer(), "authViewer");
        List<Text> fields = visible((Composite) auth.getControl(), Text.class);
        fields.get(0).setText("user");
        fields.get(1).setText("pass");
        NameValuePairViewer headers = field(viewer(), "requestHeaderViewer");
        // The header table gains the Authorization row only as a later effect of the typing, so
        // the test waits for it.
        waitUntil(() -> rows(headers.getTableViewer().getTable()).contains("Authorization=Basic dXNlcjpwYXNz"));
        // The generated header is the first pair, marked HEADER_AUTH rather than as an ordinary
        // header.
        assertEquals(NameValuePair.PairType.HEADER_AUTH, headers.getNameValuePairs().get(0).getPairType());

        // The header sent must equal the row shown in the table exactly.
        assertEquals("Basic dXNlcjpwYXNz", send().headers().getFirst("Authorization"));
    }

    /**
     * The path variable is replaced at send time with LocalDate's toString form, and the variables
     * dialog must list every known variable as a "name=" row.
     */
    @Test
    void aUrlVariableIsReplacedWhenSentAndTheVariablesDialogListsThem() throws Exception {
        typeUrl(url("/day/[[currentDate]]"));
        assertEquals("/day/" + LocalDate.now(), send().uri());

        List<String> listed = new ArrayList<>();
        // The handler for the next dialog gathers its table rows and the contents of every Text,
        // then closes it with Done.
        answer(shell -> {
            settle(100); // the preview is filled by side effects that may run after the dialog shows
            listed.addAll(rows(shell));
            listed.addAll(find(shell, Text.class).stream().map(Text::getText).collect(Collectors.toList()));
            press(shell, "Done");
        });
        // The tool item is found by its tooltip among all toolbars; orElseThrow fails the test if
        // no such item exists.
        find(root(), ToolBar.class).stream().flatMap(t -> Arrays.stream(t.getItems()))
                .filter(i -> "View available variables".equals(i.getToolTipText())).findFirst().orElseThrow()
                .notifyListeners(SWT.Selection, new Event());
        // Each name known to the VariableManager must show as a row whose value cell is empty,
        // because the preview goes to a Text, not to the table.
        for (String name : workbench.context.get(VariableManager.class).getVariables().keySet()) {
            assertTrue(listed.contains(name + "="), name);
        }
        assertTrue(listed.contains(LocalDate.now().toString()), "the first variable's preview value");
    }

    /**
     * Content-Type text/plain is the first header row of a new request; once that row is
     * unchecked, no Content-Type is sent.
     */
    @Test
    void anUncheckedHeaderIsNotSent() throws Exception {
        typeUrl(url("/headers"));
        assertEquals("text/plain", send().headers().getFirst("Content-Type"));
        Table headers = ((NameValuePairViewer) field(viewer(), "requestHeaderViewer")).getTableViewer().getTable();
        TableItem contentType = headers.getItem(0);
        // setChecked alone fires no event, so the Selection event with detail CHECK and the item
        // stands in for the user's click that updates the model.
        contentType.setChecked(false);
        Event click = new Event();
        click.detail = SWT.CHECK;
        click.item = contentType;
        headers.notifyListeners(SWT.Selection, click);
        assertNull(send().headers().getFirst("Content-Type"));
    }

    /**
     * An undefined variable in the URL brings up a message dialog, and no request is made.
     */
    @Test
    void anUnknownVariableInTheUrlIsReportedAndNothingIsSent() throws Exception {
        typeUrl(url("/[[nope]]"));
        List<String> messages = new ArrayList<>();
        answer(shell -> {
            // The dialog's labels are gathered before OK closes it, so the message can be checked
            // afterwards.
            messages.addAll(find(shell, Label.class).stream().map(Label::getText).collect(Collectors.toList()));
            press(shell, "OK");
        });
        press(root(), "Send");
        assertTrue(messages.contains("Variable 'nope' not found"), messages.toString());
        // The wait gives a request that was sent in spite of the error time to arrive before the
        // list is checked for emptiness.
        settle(200);
        assertTrue(received.isEmpty());
    }
}
