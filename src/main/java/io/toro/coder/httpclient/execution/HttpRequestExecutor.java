/*
 * Turns an edited request model into an OkHttp call and runs it in the background, handing the
 * result to a callback. execute builds the call on the caller's thread: the URL, headers, auth
 * headers and body each have their variables replaced through the VariableManager. Any failure
 * while building is stored on the job instead of being thrown. The job then either reports that
 * stored failure or runs the call. A once-only guard in RequestJob.report ensures the callback
 * fires a single time, whether the job completes, fails or is cancelled before it runs.
 */
package io.toro.coder.httpclient.execution;

import io.toro.coder.httpclient.request.HttpRequest;
import io.toro.coder.httpclient.request.auth.AbstractAuth;
import io.toro.coder.httpclient.request.auth.OAuth1;
import io.toro.coder.httpclient.request.body.BinaryBody;
import io.toro.coder.httpclient.request.body.FormDataBody;
import io.toro.coder.httpclient.request.body.FormUrlEncodedBody;
import io.toro.coder.httpclient.request.pair.NameValuePair;
import io.toro.coder.httpclient.variable.VariableContext;
import io.toro.coder.httpclient.variable.VariableManager;
import io.toro.coder.httpclient.variable.VariableNotFoundException;
import io.toro.coder.job.AbstractCoderJob;
import io.toro.coder.job.CoderJob;
import io.toro.coder.job.CoderJobRunner;

import java.io.FileNotFoundException;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends requests with OkHttp. The request is read on the calling thread; the call runs as a
 * {@link CoderJob} through {@link CoderJobRunner}.
 */
public class HttpRequestExecutor {

    private final VariableManager variableManager;
    /**
     * One client per executor, so its connection pool and dispatcher are reused by every call this
     * executor sends.
     */
    private final OkHttpClient client = new OkHttpClient();

    public HttpRequestExecutor(VariableManager variableManager) {
        this.variableManager = Objects.requireNonNull(variableManager, "null variableManager");
    }

    /**
     * Sends the request and calls back exactly once, from any thread: with the response, with the
     * exception as thrown (e.g. an {@link java.net.UnknownHostException}), or with two nulls when the
     * returned, already scheduled job is cancelled.
     */
    public CoderJob<Void> execute(HttpRequest request, BiConsumer<HttpResponse, Exception> callback) {
        RequestJob job = new RequestJob(callback);
        try {
            // Building the request resolves variables and checks upload files now, on the calling
            // thread; the call itself is not started here.
            job.call = client.newCall(toOkHttpRequest(request));
        }
        catch (Exception e) {
            // A malformed URL, an unknown variable or a missing upload file lands here. It reaches
            // the callback from the job's run instead of being thrown to the caller.
            job.failure = e;
        }
        CoderJobRunner.getInstance().runJob("Sending " + request.getHttpMethod() + " " + request.getUrl(), job, false)
                .addJobChangeListener(new JobChangeAdapter() {
                    // done also fires after a run that completed. By then run has already
                    // reported, and the compare-and-set in report turns this call into a no-op.
                    @Override
                    public void done(IJobChangeEvent event) {
                        // reached only when the job was cancelled before it ran
                        job.report(null, null);
                    }
                });
        // The job is returned so the caller can cancel it, which goes through setCanceled and
        // cancels the OkHttp call.
        return job;
    }

    /** The request's URL with its variables replaced and its {name} path parameters filled in. */
    public static String resolveUrl(HttpRequest request, VariableManager variableManager)
            throws VariableNotFoundException {
        // The URL is trimmed before variables are replaced, so whitespace that comes from a
        // variable's value is kept.
        String url = resolve(request, variableManager, "url", request.getUrl().trim());
        for (NameValuePair parameter : request.getParameters()) {
            // Only PATH pairs are substituted here, because the QUERY ones are already part of the
            // URL text.
            if (parameter.getPairType() == NameValuePair.PairType.PATH) {
                String value = resolve(request, variableManager, "parameters", parameter.getValue());
                // URLEncoder does form encoding, which turns a space into "+". Replacing "+"
                // afterwards gives "%20", and a literal plus is unaffected because it was already
                // encoded as %2B. For a parameter id with value "a b", every "{id}" becomes
                // "a%20b".
                url = url.replace("{" + parameter.getName() + "}",
                        URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20"));
            }
        }
        return url;
    }

    private Request toOkHttpRequest(HttpRequest request) throws Exception {
        Request.Builder builder = new Request.Builder().url(resolveUrl(request, variableManager));
        String contentType = null;
        // Only enabled HEADER pairs with a non-blank name are sent. addHeader keeps duplicates, so
        // two headers with the same name are both sent.
        for (NameValuePair header : request.getHeaders()) {
            if (header.isEnabled() && header.getPairType() == NameValuePair.PairType.HEADER
                    && !header.getName().isBlank()) {
                String name = resolve(request, variableManager, "headers", header.getName());
                String value = resolve(request, variableManager, "headers", header.getValue());
                builder.addHeader(name, value);
                // Remembers the value of the last header named Content-Type, matched
                // case-insensitively. That value later types the raw and binary bodies.
                contentType = "Content-Type".equalsIgnoreCase(name) ? value : contentType;
            }
        }
        // The auth is cloned so the timestamp and nonce filled in below go only into this send.
        // The edited request keeps its blank fields, so the next send gets a fresh timestamp and
        // nonce again.
        AbstractAuth auth = request.getAuth().clone();
        if (auth instanceof OAuth1) {
            OAuth1 oAuth1 = (OAuth1) auth;
            if (oAuth1.getTimestamp() == 0) {
                // OAuth 1 timestamps are in seconds, hence the division of the millisecond clock.
                oAuth1.setTimestamp(System.currentTimeMillis() / 1000);
            }
            if (oAuth1.getNonce().isBlank()) {
                // A random UUID without its four hyphens gives a 32-character hex nonce.
                oAuth1.setNonce(UUID.randomUUID().toString().replace("-", ""));
            }
        }
        for (NameValuePair header : auth.toHeaders(request, variableManager)) {
            // header replaces instead of adding, so an auth header such as Authorization or Cookie
            // overrides any user header of the same name added above.
            builder.header(header.getName(), header.getValue());
        }
        String method = request.getHttpMethod().name();
        // OkHttp rejects a body on GET and HEAD, so these get null. Every other method gets a
        // body, which may be empty. If the Content-Type cannot be parsed, MediaType.parse returns
        // null and the body goes untyped.
        return builder.method(method, method.equals("GET") || method.equals("HEAD") ? null
                : toRequestBody(request, contentType == null ? null : MediaType.parse(contentType))).build();
    }

    private RequestBody toRequestBody(HttpRequest request, MediaType mediaType) throws Exception {
        // FormBody sets its own form content type, so the mediaType argument is used only by the
        // binary and raw-text branches.
        if (request.getBody() instanceof FormUrlEncodedBody) {
            FormBody.Builder form = new FormBody.Builder();
            for (NameValuePair pair : ((FormUrlEncodedBody) request.getBody()).getData()) {
                if (pair.isEnabled()) {
                    form.add(resolve(request, variableManager, "body", pair.getName()),
                            resolve(request, variableManager, "body", pair.getValue()));
                }
            }
            return form.build();
        }
        if (request.getBody() instanceof FormDataBody) {
            MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
            int parts = 0;
            for (NameValuePair pair : ((FormDataBody) request.getBody()).getData()) {
                if (pair.isEnabled()) {
                    String name = resolve(request, variableManager, "body", pair.getName());
                    String value = resolve(request, variableManager, "body", pair.getValue());
                    // For a FILE pair the resolved value is a path. The part's type is guessed
                    // from the file name, e.g. "photo.png" gives image/png, with
                    // application/octet-stream when no guess is made.
                    if (pair.getValueType() == NameValuePair.ValueType.FILE) {
                        Path file = existingFile(value);
                        String type = URLConnection.guessContentTypeFromName(file.getFileName().toString());
                        multipart.addFormDataPart(name, file.getFileName().toString(),
                                RequestBody.create(MediaType.parse(type == null ? "application/octet-stream" : type),
                                        file.toFile()));
                    }
                    else {
                        multipart.addFormDataPart(name, value);
                    }
                    parts++;
                }
            }
            // MultipartBody.Builder.build throws when no part was added. A form with every pair
            // disabled therefore sends an empty, untyped body instead.
            return parts == 0 ? RequestBody.create(null, new byte[0]) : multipart.build();
        }
        if (request.getBody() instanceof BinaryBody) {
            String path = resolve(request, variableManager, "body", ((BinaryBody) request.getBody()).getFilePath());
            // A blank path sends an empty body. Otherwise the file must exist, or
            // FileNotFoundException is raised while the request is being built.
            return path.isBlank() ? RequestBody.create(mediaType, new byte[0])
                    : RequestBody.create(mediaType, existingFile(path).toFile());
        }
        // Any other body falls back to the raw text, sent as UTF-8 bytes.
        String text = resolve(request, variableManager, "body", request.getRawTextBody().getRawText());
        return RequestBody.create(mediaType, text.getBytes(StandardCharsets.UTF_8));
    }

    private static Path existingFile(String path) throws FileNotFoundException {
        Path file = Paths.get(path);
        // Missing paths and directories are both rejected, so the failure surfaces before the call
        // and not inside OkHttp.
        if (!Files.isRegularFile(file)) {
            throw new FileNotFoundException("File not found: " + path);
        }
        return file;
    }

    private static String resolve(HttpRequest request, VariableManager variableManager, String property, String text)
            throws VariableNotFoundException {
        // A null text becomes an empty string before replacement. The property name is passed into
        // the variable context together with the request.
        return variableManager.replaceVariables(VariableContext.newContext(request).propertyName(property).build(),
                StringUtils.defaultString(text));
    }

    /** Runs the call; cancelling it cancels the call. */
    private static class RequestJob extends AbstractCoderJob<Void> {
        private final BiConsumer<HttpResponse, Exception> callback;
        /**
         * The first report wins; later ones from run or from the done listener are dropped.
         */
        private final AtomicBoolean reported = new AtomicBoolean();
        /**
         * Volatile because setCanceled may run on a different thread from the one that assigned it
         * in execute.
         */
        private volatile Call call;
        /**
         * Set in execute before the job is handed to the runner. When it is non-null, call is null
         * and run skips the call entirely.
         */
        private Exception failure;

        RequestJob(BiConsumer<HttpResponse, Exception> callback) {
            this.callback = Objects.requireNonNull(callback, "null callback");
        }

        @Override
        public Void run(IProgressMonitor monitor) {
            HttpResponse response = null;
            Exception error = failure;
            if (error == null) {
                // The response is closed once HttpResponse has read the whole body into memory or
                // a temp file, which releases the connection.
                try (Response okResponse = call.execute()) {
                    response = new HttpResponse(okResponse);
                }
                catch (Exception e) {
                    error = e;
                }
            }
            // Cancelling during the call makes execute throw. Checking the monitor reports such a
            // cancel as two nulls instead of as that exception.
            if (monitor.isCanceled()) {
                report(null, null);
            }
            else {
                report(response, error);
            }
            return null;
        }

        @Override
        public void setCanceled(boolean canceled) {
            super.setCanceled(canceled);
            // call is null when building the request failed. Cancelling an OkHttp call makes a
            // blocked execute fail with an IOException, which run then handles.
            if (canceled && call != null) {
                call.cancel();
            }
        }

        void report(HttpResponse response, Exception error) {
            if (reported.compareAndSet(false, true)) {
                callback.accept(response, error);
            }
        }
    }
}
