package io.toro.coder.httpclient.execution;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.toro.coder.httpclient.request.HttpRequest;
import io.toro.coder.httpclient.request.HttpRequest.HttpMethod;
import io.toro.coder.httpclient.request.auth.AbstractAuth.AuthType;
import io.toro.coder.httpclient.request.auth.BasicAuth;
import io.toro.coder.httpclient.request.body.AbstractHttpBody.BodyType;
import io.toro.coder.httpclient.request.body.BinaryBody;
import io.toro.coder.httpclient.request.body.FormDataBody;
import io.toro.coder.httpclient.request.body.FormUrlEncodedBody;
import io.toro.coder.httpclient.request.body.RawTextBody;
import io.toro.coder.httpclient.request.pair.NameValuePair;
import io.toro.coder.httpclient.request.pair.NameValuePair.PairType;
import io.toro.coder.httpclient.variable.VariableManager;
import io.toro.coder.httpclient.variable.VariableNotFoundException;

import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

class HttpRequestExecutorTest {

    record Received(String method, String uri, Headers headers, byte[] body) {
        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    private static final BlockingQueue<Received> received = new LinkedBlockingQueue<>();
    private static HttpServer server;

    @TempDir
    Path dir;

    private final HttpRequestExecutor executor = new HttpRequestExecutor(new VariableManager());

    @BeforeAll
    static void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            received.add(new Received(exchange.getRequestMethod(), exchange.getRequestURI().toString(),
                    exchange.getRequestHeaders(), exchange.getRequestBody().readAllBytes()));
            if (exchange.getRequestURI().getPath().equals("/slow")) {
                try {
                    Thread.sleep(3000);
                }
                catch (InterruptedException e) {
                    // answer at once
                }
            }
            byte[] out = "hello".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=utf-8");
            exchange.getResponseHeaders().add("Set-Cookie", "sid=abc; Path=/; HttpOnly");
            exchange.sendResponseHeaders(201, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    private HttpRequest request(HttpMethod method, String path, BodyType bodyType) {
        HttpRequest request = new HttpRequest("1");
        request.setHttpMethod(method);
        request.setUrl("http://127.0.0.1:" + server.getAddress().getPort() + path);
        request.setBodyType(bodyType);
        return request;
    }

    private Object[] send(HttpRequest request) throws Exception {
        CompletableFuture<Object[]> result = new CompletableFuture<>();
        executor.execute(request, (response, error) -> result.complete(new Object[] { response, error }));
        return result.get(10, TimeUnit.SECONDS);
    }

    private Received sendAndReceive(HttpRequest request) throws Exception {
        request.getHeaders().addAll(request.getBody().getHeaders());
        received.clear();
        Object[] result = send(request);
        assertNull(result[1]);
        return received.poll(1, TimeUnit.SECONDS);
    }

    @Test
    void rawBodyHeadersAuthAndVariablesArriveAsSent() throws Exception {
        String today = LocalDate.now().toString();
        HttpRequest request = request(HttpMethod.PUT, "/users/{id}?day=[[currentDate]]", BodyType.RAW_TEXT);
        request.getParameters().add(new NameValuePair("id", "a b", PairType.PATH));
        request.getRawTextBody().setType(RawTextBody.Type.JSON);
        request.getRawTextBody().setRawText("{\"day\":\"[[currentDate]]\"}");
        request.getHeaders().add(new NameValuePair("X-Day", "[[currentDate]]", PairType.HEADER));
        NameValuePair disabled = new NameValuePair("X-Off", "1", PairType.HEADER);
        disabled.setEnabled(false);
        request.getHeaders().add(disabled);
        request.setAuthType(AuthType.BASIC_AUTH);
        ((BasicAuth) request.getAuth()).setUsername("user");
        ((BasicAuth) request.getAuth()).setPassword("[[requestName]]");
        request.setName("pass");

        Received r = sendAndReceive(request);
        assertEquals("PUT", r.method());
        assertEquals("/users/a%20b?day=" + today, r.uri());
        assertEquals(today, r.headers().getFirst("X-Day"));
        assertNull(r.headers().getFirst("X-Off"));
        assertEquals("application/json", r.headers().getFirst("Content-Type"));
        assertEquals("Basic dXNlcjpwYXNz", r.headers().getFirst("Authorization"));
        assertEquals("{\"day\":\"" + today + "\"}", r.text());
    }

    @Test
    void formAndBinaryBodiesArriveEncoded() throws Exception {
        HttpRequest urlEncoded = request(HttpMethod.POST, "/", BodyType.FORM_URLENCODED);
        ((FormUrlEncodedBody) urlEncoded.getBody()).getData().add(new NameValuePair("a", "1", PairType.FORM));
        ((FormUrlEncodedBody) urlEncoded.getBody()).getData().add(new NameValuePair("b", "x y&", PairType.FORM));
        Received r = sendAndReceive(urlEncoded);
        assertEquals("application/x-www-form-urlencoded", r.headers().getFirst("Content-Type"));
        assertEquals("a=1&b=x%20y%26", r.text());

        Path file = Files.write(dir.resolve("f.txt"), new byte[] { 'o', 'k', 0, (byte) 255 });
        HttpRequest multipart = request(HttpMethod.POST, "/", BodyType.FORM_DATA);
        NameValuePair filePart = new NameValuePair("upload", file.toString(), PairType.FORM);
        filePart.setValueType(NameValuePair.ValueType.FILE);
        ((FormDataBody) multipart.getBody()).getData().add(new NameValuePair("note", "hi", PairType.FORM));
        ((FormDataBody) multipart.getBody()).getData().add(filePart);
        r = sendAndReceive(multipart);
        String boundary = r.headers().getFirst("Content-Type").replace("multipart/form-data; boundary=", "");
        String body = new String(r.body(), StandardCharsets.ISO_8859_1);
        assertTrue(body.contains("--" + boundary + "\r\nContent-Disposition: form-data; name=\"note\"\r\n"));
        assertTrue(body.contains("\r\n\r\nhi\r\n--" + boundary));
        assertTrue(body.contains("name=\"upload\"; filename=\"f.txt\"\r\nContent-Type: text/plain\r\n"));
        assertTrue(body.contains("\r\n\r\nok\u0000\u00ff\r\n--" + boundary + "--"));

        HttpRequest binary = request(HttpMethod.POST, "/", BodyType.BINARY);
        ((BinaryBody) binary.getBody()).setFilePath(file.toString());
        r = sendAndReceive(binary);
        assertEquals("application/octet-stream", r.headers().getFirst("Content-Type"));
        assertArrayEquals(Files.readAllBytes(file), r.body());
    }

    @Test
    void theResponseIsReadWholeAndItsContentReadableAgain() throws Exception {
        HttpResponse response = (HttpResponse) send(request(HttpMethod.GET, "/", BodyType.RAW_TEXT))[0];
        assertEquals(201, response.getStatus());
        assertEquals("text/plain", response.getContentType());
        assertEquals(5, response.getBodySize());
        assertArrayEquals(response.getContent().readAllBytes(), response.getContent().readAllBytes());
        assertEquals("hello", new String(response.getContent().readAllBytes(), StandardCharsets.UTF_8));
        assertTrue(response.getHeaders().stream().anyMatch(h -> h.getName().equalsIgnoreCase("Set-Cookie")));
        assertEquals("sid=abc/127.0.0.1/true", response.getCookies().stream()
                .map(c -> c.getName() + "=" + c.getValue() + "/" + c.getDomain() + "/" + c.isHttpOnly())
                .findFirst().orElseThrow());
    }

    @Test
    void failuresAndCancellationAreReportedThroughTheCallback() throws Exception {
        HttpRequest unknownHost = new HttpRequest("1");
        unknownHost.setUrl("http://no-such-host.invalid/");
        assertInstanceOf(UnknownHostException.class, send(unknownHost)[1]);

        HttpRequest unknownVariable = new HttpRequest("1");
        unknownVariable.setUrl("http://[[nope]]/");
        assertInstanceOf(VariableNotFoundException.class, send(unknownVariable)[1]);

        CompletableFuture<Object[]> result = new CompletableFuture<>();
        executor.execute(request(HttpMethod.GET, "/slow", BodyType.RAW_TEXT),
                (response, error) -> result.complete(new Object[] { response, error })).setCanceled(true);
        assertArrayEquals(new Object[] { null, null }, result.get(2, TimeUnit.SECONDS));
    }
}
