package io.toro.coder.httpclient.ui;

import io.toro.coder.httpclient.ui.request.HttpRequestViewer;
import io.toro.coder.httpclient.ui.request.RequestTabFolder.RequestTab;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

/**
 * A request tab sending to the test's own server on 127.0.0.1, which records what arrives and
 * answers with {@link #reply}: {@link #status} (201), a cookie, and the reply's content type and body.
 */
public abstract class ExchangeViewTest extends ViewTest {

    public record Received(String uri, Headers headers, String body) {
    }

    public record Reply(String contentType, byte[] body) {
    }

    protected static final BlockingQueue<Received> received = new LinkedBlockingQueue<>();
    /**
     * Volatile because the server's thread reads these while tests set them on their own thread.
     */
    protected static volatile Reply reply;
    protected static volatile int status;
    private static HttpServer server;

    @BeforeAll
    static void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // No executor is set, so the server handles one exchange at a time.
        server.createContext("/", exchange -> {
            received.add(new Received(exchange.getRequestURI().toString(), exchange.getRequestHeaders(),
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            // Read once, so the header and the body come from the same reply even if a test swaps
            // it meanwhile.
            Reply out = reply;
            exchange.getResponseHeaders().add("Content-Type", out.contentType());
            exchange.getResponseHeaders().add("Set-Cookie", "sid=abc; Path=/");
            exchange.sendResponseHeaders(status, out.body().length);
            exchange.getResponseBody().write(out.body());
            exchange.close();
        });
        server.start();
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    @BeforeEach
    void defaultReply() {
        // The queue, reply and status are reset before each test, so nothing from an earlier test
        // leaks in.
        received.clear();
        reply = new Reply("application/json", "{\"ok\":true}".getBytes(StandardCharsets.UTF_8));
        status = 201;
    }

    protected static String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    protected RequestTab selectedTab() {
        return tabFolder().getSelectedTab().orElseThrow();
    }

    /** The selected tab's request editor. */
    protected HttpRequestViewer viewer() {
        return selectedTab().getHttpRequestViewer();
    }

    protected Composite root() {
        return (Composite) viewer().getControl();
    }

    protected void typeUrl(String url) {
        typeUrl(selectedTab(), url);
    }

    /** Presses Send and waits until the answer is back in the response viewer. */
    protected Received send() throws InterruptedException {
        press(root(), "Send");
        Button send = find(root(), Button.class).stream().filter(b -> b.getText().equals("Send")).findFirst()
                .orElseThrow();
        // Waiting for Send to be enabled again stands for the answer having arrived.
        waitUntil(send::isEnabled);
        // poll does not wait, so this is null if nothing reached the server.
        return received.poll();
    }

    /** Chooses the item in the combo that offers it, as a click would. */
    protected static void choose(Composite root, String item) {
        Combo combo = find(root, Combo.class).stream().filter(c -> Arrays.asList(c.getItems()).contains(item))
                .findFirst().orElseThrow(() -> new AssertionError("No combo offers " + item));
        combo.select(combo.indexOf(item));
        // select alone fires no Selection event, so the listeners are notified by hand.
        combo.notifyListeners(SWT.Selection, new Event());
    }

    /** Brings up the tabs with this title, as a click on them would. */
    protected static void showTab(Composite root, String title) {
        for (CTabFolder folder : find(root, CTabFolder.class)) {
            // Every folder that has an item with this title is switched to it; the others are left
            // alone.
            Arrays.stream(folder.getItems()).filter(i -> i.getText().equals(title)).findFirst()
                    .ifPresent(folder::setSelection);
        }
    }

    /** The rows of every table under the root, as "first cell=second cell". */
    protected static List<String> rows(Composite root) {
        // A table passed as the root is used as the only table.
        return (root instanceof Table ? List.of((Table) root) : find(root, Table.class)).stream().flatMap(t -> Arrays.stream(t.getItems()))
                .map((TableItem i) -> i.getText(0) + "=" + i.getText(1)).collect(Collectors.toList());
    }

    /** The shown controls of the type under the root, once the deferred layout has shown them. */
    protected static <T extends Control> List<T> visible(Composite root, Class<T> type) {
        // Layout runs later, so this waits until at least one control of the type is visible.
        waitUntil(() -> find(root, type).stream().anyMatch(Control::isVisible));
        return find(root, type).stream().filter(Control::isVisible).collect(Collectors.toList());
    }
}
