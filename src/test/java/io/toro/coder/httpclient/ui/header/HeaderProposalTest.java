/*
 * Checks the header name and value proposals of a request tab against the headers file on the
 * classpath, and checks that accepting a value proposal completes only the comma-separated token
 * at the caret. The proposal lists come straight from the providers, while completion goes through
 * the adapter's popup and the cell editor, as typing would.
 */
package io.toro.coder.httpclient.ui.header;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.toro.coder.httpclient.request.pair.NameValuePair;
import io.toro.coder.httpclient.ui.request.RequestTabFolder.RequestTab;
import io.toro.coder.httpclient.ui.request.RequestTabTest;
import io.toro.coder.httpclient.ui.request.pair.NameValuePairEditingSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jface.fieldassist.ContentProposalAdapter;
import org.eclipse.jface.fieldassist.IContentProposal;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

class HeaderProposalTest extends RequestTabTest {

    @Test
    void headerNameAndValueProposalsComeFromTheHeadersFile() throws Exception {
        // The expected proposals are built from the same file: request headers whose names hold
        // "content" in any case, as "name: description", and the Content-Type values holding
        // "application/", kept in file order.
        JsonNode file = new ObjectMapper().readTree(getClass().getResource("/http_headers.json"));
        Set<String> requestHeaders = new TreeSet<>();
        List<String> contentTypes = new ArrayList<>();
        for (JsonNode header : file) {
            String name = header.get("name").asText();
            if (name.toLowerCase().contains("content") && !header.get("responseOnly").asBoolean()) {
                requestHeaders.add(name + ": " + header.get("description").asText());
            }
            if (name.equals("Content-Type")) {
                header.get("values").fieldNames().forEachRemaining(value -> {
                    if (value.contains("application/")) {
                        contentTypes.add(value);
                    }
                });
            }
        }
        RequestTab tab = tabFolder().getTabs().get(0);

        // Asking with "CONTENT" in capitals shows that name matching ignores case; both sides are
        // sorted sets, so order is not compared.
        Set<String> names = Stream.of(proposals(headers(tab).getNameEditingSupport(), "CONTENT"))
                .map(p -> p.getLabel() + ": " + p.getDescription()).collect(Collectors.toCollection(TreeSet::new));
        assertEquals(requestHeaders, names);

        // Selecting the first header, which the check below needs to be Content-Type, makes the
        // value provider propose values for that header, compared in file order.
        NameValuePair contentType = tab.getEditedRequest().getHeaders().get(0);
        headers(tab).getTableViewer().setSelection(new StructuredSelection(contentType));
        assertEquals(contentTypes, labels(proposals(headers(tab).getValueEditingSupport(), "application/")));
    }

    @Test
    void aValueProposalCompletesTheValueAtTheCaret() {
        RequestTab tab = tabFolder().getTabs().get(0);
        // Page 4 is Headers; showing it makes the table visible, so cellEditor can find the open
        // editor.
        showPage(tab, 4);
        // With the caret at 8, after "gzip, de", only the token "de" is completed; with the caret
        // at 1 the first token "d" becomes "deflate" and ", br, identity" is kept.
        assertEquals("gzip, deflate", complete(tab, "gzip, de", 8));
        assertEquals("deflate, br, identity", complete(tab, "d, br, identity", 1));
    }

    /** Accepts the first value proposal for the caret in an Accept-Encoding header's value. */
    private static String complete(RequestTab tab, String value, int caret) {
        NameValuePair encoding = new NameValuePair("Accept-Encoding", value, NameValuePair.PairType.HEADER);
        tab.getEditedRequest().getHeaders().add(encoding);
        headers(tab).editValue(encoding);
        Text editor = cellEditor(headers(tab).getTableViewer().getTable());
        editor.setSelection(caret);
        ((ContentProposalAdapter) field(headers(tab).getValueEditingSupport(), "proposalAdapter")).openProposalPopup();
        // The first Enter accepts the popup's selected proposal; the second commits the cell
        // editor, so the new value is written to the pair returned below.
        editor.notifyListeners(SWT.KeyDown, key(SWT.CR, 0));
        editor.notifyListeners(SWT.KeyDown, key(SWT.CR, 0));
        return encoding.getValue();
    }

    private static IContentProposal[] proposals(NameValuePairEditingSupport editing, String contents) {
        ContentProposalAdapter adapter = (ContentProposalAdapter) field(editing, "proposalAdapter");
        return adapter.getContentProposalProvider().getProposals(contents, contents.length());
    }

    private static List<String> labels(IContentProposal[] proposals) {
        return Stream.of(proposals).map(IContentProposal::getLabel).collect(Collectors.toList());
    }
}
