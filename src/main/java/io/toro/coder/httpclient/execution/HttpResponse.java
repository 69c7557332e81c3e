/*
 * Copies everything needed from an OkHttp response at construction, so the caller can close the
 * response right afterwards. The body is streamed into memory until it would pass the limit. After
 * that, the buffered bytes and the rest of the body go to a temp file, and exactly one of content
 * and contentFile is set. Headers become HEADER pairs, Set-Cookie headers become Cookie models,
 * and sizes and timings are computed along the way.
 */
package io.toro.coder.httpclient.execution;

import io.toro.coder.httpclient.cookie.Cookie;
import io.toro.coder.httpclient.request.pair.NameValuePair;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * A received response with its whole body, which {@link #getContent()} opens anew on each call.
 * Bodies larger than {@value #MEMORY_LIMIT} bytes are kept in a temporary file.
 */
public class HttpResponse {

    /**
     * 16 << 20 is 16 MiB, that is 16,777,216 bytes.
     */
    private static final int MEMORY_LIMIT = 16 << 20;

    private final int status;
    private final String statusMessage;
    private final long responseMillis;
    private final long downloadNanos;
    private final long totalSize;
    private final long bodySize;
    private final String contentType;
    private final byte[] content;
    private final Path contentFile;
    private final List<NameValuePair> headers = new ArrayList<>();
    private final List<Cookie> cookies = new ArrayList<>();

    /** Reads the whole response; called on the job's thread. */
    HttpResponse(Response response) throws IOException {
        status = response.code();
        statusMessage = response.message();
        // Both are OkHttp's wall-clock stamps for sending the request and receiving the headers,
        // so reading the body is not included.
        responseMillis = response.receivedResponseAtMillis() - response.sentRequestAtMillis();
        ResponseBody body = response.body();
        MediaType mediaType = body == null ? null : body.contentType();
        // Parameters such as charset are dropped: "text/html; charset=utf-8" becomes "text/html".
        contentType = mediaType == null ? null : mediaType.type() + "/" + mediaType.subtype();

        long start = System.nanoTime();
        ByteArrayOutputStream memory = new ByteArrayOutputStream();
        Path file = null;
        long size = 0;
        if (body != null) {
            try (InputStream in = body.byteStream()) {
                OutputStream out = memory;
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; size += n) {
                    // The switch happens once, on the read that would pass the limit. With
                    // 16,777,000 bytes buffered, a read of 8,192 makes 16,785,192 > 16,777,216.
                    // The buffered bytes are then copied to the file first, and this read is
                    // written after them.
                    if (file == null && size + n > MEMORY_LIMIT) {
                        file = Files.createTempFile("http-response", ".bin");
                        file.toFile().deleteOnExit();
                        out = Files.newOutputStream(file);
                        memory.writeTo(out);
                    }
                    out.write(buffer, 0, n);
                }
                // Only the file stream holds a resource that needs closing.
                if (out != memory) {
                    out.close();
                }
            }
        }
        downloadNanos = System.nanoTime() - start;
        bodySize = size;
        contentFile = file;
        // A body spilled to disk is not also kept in memory.
        content = file == null ? memory.toByteArray() : null;

        Headers responseHeaders = response.headers();
        // Estimates the status line: protocol, a space, three status digits, a space, the message
        // and CRLF, hence the 7. For HTTP/1.1 with message OK that is 8 + 7 + 2 = 17.
        long headerSize = response.protocol().toString().length() + 7 + statusMessage.length();
        for (int i = 0; i < responseHeaders.size(); i++) {
            headers.add(new NameValuePair(responseHeaders.name(i), responseHeaders.value(i),
                    NameValuePair.PairType.HEADER));
            // Each header line adds the name, a colon and a space, the value and CRLF, hence the
            // 4.
            headerSize += responseHeaders.name(i).length() + responseHeaders.value(i).length() + 4;
        }
        // The 2 is the empty CRLF line that ends the headers.
        totalSize = headerSize + 2 + bodySize;
        // The request URL supplies the default domain and path for cookies that omit them.
        // Set-Cookie values that do not parse are left out.
        for (okhttp3.Cookie cookie : okhttp3.Cookie.parseAll(response.request().url(), responseHeaders)) {
            cookies.add(new Cookie(cookie.name(), cookie.value(), cookie.domain(), cookie.path(), cookie.expiresAt(),
                    cookie.secure(), cookie.httpOnly()));
        }
    }

    public int getStatus() {
        return status;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    /** The time from sending the request to receiving the response headers. */
    public long getResponseTime(TimeUnit unit) {
        return unit.convert(responseMillis, TimeUnit.MILLISECONDS);
    }

    /** The time spent reading the body. */
    public long getBodyDownloadTime(TimeUnit unit) {
        return unit.convert(downloadNanos, TimeUnit.NANOSECONDS);
    }

    /** The size of the status line, the headers and the body, in bytes. */
    public long getTotalSize() {
        return totalSize;
    }

    public long getBodySize() {
        return bodySize;
    }

    /** The media type without parameters, e.g. "application/json", or null. */
    public String getContentType() {
        return contentType;
    }

    public InputStream getContent() {
        try {
            // Each call opens a new stream over the same content, and the caller should close it.
            // A failure to open the temp file is rethrown unchecked.
            return contentFile == null ? new ByteArrayInputStream(content) : Files.newInputStream(contentFile);
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public List<NameValuePair> getHeaders() {
        return Collections.unmodifiableList(headers);
    }

    public List<Cookie> getCookies() {
        return Collections.unmodifiableList(cookies);
    }
}
