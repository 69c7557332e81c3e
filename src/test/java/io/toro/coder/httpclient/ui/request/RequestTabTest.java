package io.toro.coder.httpclient.ui.request;

import io.toro.coder.httpclient.request.HttpRequest;
import io.toro.coder.httpclient.request.group.RequestGroup;
import io.toro.coder.httpclient.request.pair.NameValuePair;
import io.toro.coder.httpclient.ui.ViewTest;
import io.toro.coder.httpclient.ui.request.RequestTabFolder.RequestTab;
import io.toro.coder.httpclient.ui.request.pair.NameValuePairViewer;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/** Helpers for tests that work in request tabs. */
public abstract class RequestTabTest extends ViewTest {

    /**
     * Saves one group "Saved" with a GET request per name, URL "http://127.0.0.1/" + name, in the
     * form the view saves them (with its Content-Type header); reopens the view and returns the
     * requests as its tree holds them.
     */
    protected List<HttpRequest> saveRequests(String... names) throws Exception {
        RequestGroup group = store().createGroup();
        group.setName("Saved");
        for (String name : names) {
            HttpRequest request = store().createRequest();
            request.setName(name);
            request.setUrl("http://127.0.0.1/" + name);
            request.setGroupId(group.getId());
            // Saved with the header the view adds, so these requests match ones saved from the
            // view.
            request.getHeaders().add(new NameValuePair("Content-Type", "text/plain", NameValuePair.PairType.HEADER));
            store().saveRequest(request);
            group.getRequests().add(request);
        }
        store().saveGroup(group);
        // Reopened so the tree loads from the store; the returned requests are the tree's objects,
        // not the ones made here.
        workbench.close();
        workbench = open();
        return ((RequestGroup) treeViewer().getTree().getItem(0).getData()).getRequests();
    }

    protected CTabFolder folder() {
        return (CTabFolder) tabFolder().getControl();
    }

    /** Clicks the tab item, as the mouse would. */
    protected void click(CTabItem item) {
        // Bounds stay empty until the folder lays out its items.
        waitUntil(() -> !item.getBounds().isEmpty());
        Rectangle bounds = item.getBounds();
        Event event = new Event();
        event.button = 1;
        // The item's middle, e.g. bounds (10, 0, 80, 24) give (50, 12).
        event.x = bounds.x + bounds.width / 2;
        event.y = bounds.y + bounds.height / 2;
        folder().notifyListeners(SWT.MouseDown, event);
        folder().notifyListeners(SWT.MouseUp, event);
    }

    /** The title of the tab's item. */
    protected static String title(RequestTab tab) {
        return ((CTabItem) field(tab, "tabItem")).getText();
    }

    /** The URL field of the tab. */
    protected static StyledText url(RequestTab tab) {
        return find((Composite) tab.getHttpRequestViewer().getControl(), StyledText.class).get(0);
    }

    /** Shows a page of the tab's request editor: 1 Parameters, 4 Headers. */
    protected static void showPage(RequestTab tab, int index) {
        ((CTabFolder) field(tab.getHttpRequestViewer(), "requestTabFolder")).setSelection(index);
    }

    /** The text of the cell editor open in the table. */
    protected static Text cellEditor(Table table) {
        // Throws when no cell editor is open.
        return find(table, Text.class).stream().filter(Text::isVisible).findFirst().get();
    }

    protected static Event key(int keyCode, int stateMask) {
        Event event = new Event();
        event.keyCode = keyCode;
        // The character mirrors the key code; for SWT.CR that is '\r'.
        event.character = (char) keyCode;
        event.stateMask = stateMask;
        return event;
    }

    protected static NameValuePairViewer parameters(RequestTab tab) {
        return (NameValuePairViewer) field(tab.getHttpRequestViewer(), "requestParamViewer");
    }

    protected static NameValuePairViewer headers(RequestTab tab) {
        return (NameValuePairViewer) field(tab.getHttpRequestViewer(), "requestHeaderViewer");
    }

    /** The rows of the table as "name=value" (cells 0 and 1). */
    protected static List<String> rows(NameValuePairViewer viewer) {
        return Stream.of(viewer.getTableViewer().getTable().getItems())
                .map((TableItem item) -> item.getText(0) + "=" + item.getText(1)).collect(Collectors.toList());
    }
}
