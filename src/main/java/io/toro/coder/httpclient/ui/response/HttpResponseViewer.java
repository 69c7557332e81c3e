/*
 * Shows the result of one HTTP request in an SWT panel: a title row with status, time and size,
 * and a stack of four pages (no response, error, executing, response) with body, cookie and header
 * tabs. Writable observables and lists hold the shown state, and side effects created in the
 * constructor redraw the labels whenever setResponse or clear changes those values. The callers
 * drive the page through three entry points: setRequestJob shows the executing page, then
 * setResponse fills and shows the response page, or setErrorStatus shows the error page. Both
 * setRequestJob and setErrorStatus call clear. The Download button copies the body of the stored
 * response to a file in a background job.
 */
package io.toro.coder.httpclient.ui.response;

import com.google.common.io.CharStreams;

import io.toro.coder.core.operation.DefaultUndoManager;
import io.toro.coder.core.util.ExceptionUtil;
import io.toro.coder.core.util.StringUtil;
import io.toro.coder.httpclient.cookie.Cookie;
import io.toro.coder.httpclient.execution.HttpResponse;
import io.toro.coder.httpclient.request.body.AbstractHttpBody;
import io.toro.coder.httpclient.request.body.RawTextBody;
import io.toro.coder.httpclient.request.pair.NameValuePair;
import io.toro.coder.httpclient.ui.HttpClientMessages;
import io.toro.coder.httpclient.ui.cookie.CookieViewer;
import io.toro.coder.httpclient.ui.request.body.BodyTypeView;
import io.toro.coder.httpclient.ui.request.pair.NameValuePairViewer;
import io.toro.coder.job.AbstractCoderJob;
import io.toro.coder.job.CoderJob;
import io.toro.coder.job.CoderJobRunner;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.coder.ui.control.builder.ButtonBuilder;
import io.toro.coder.ui.control.builder.CTabItemBuilder;
import io.toro.coder.ui.control.builder.LabelBuilder;
import io.toro.coder.ui.control.layout.StackLayout;
import io.toro.coder.ui.util.GridUtil;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.EnumSet;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.input.BoundedInputStream;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.databinding.observable.list.IObservableList;
import org.eclipse.core.databinding.observable.list.WritableList;
import org.eclipse.core.databinding.observable.sideeffect.ISideEffect;
import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.core.databinding.observable.value.WritableValue;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.statushandlers.StatusManager;

public class HttpResponseViewer {

    /**
     * Limit on shown bodies, 3 * 1024 * 1024 = 3,145,728 bytes. Text is read up to this many
     * bytes, and binary bodies above it are not rendered.
     */
    private static final int MAX_BODY_SIZE = 3 * 1024 * 1024;

    /**
     * Each observable gets a value in an initializer so the side effects never read null; for
     * example, the status effect unboxes responseStatusCode into an int, and a null there would
     * throw.
     */
    private IObservableValue<Boolean> showMetrics = WritableValue.withValueType(Boolean.class);
    {
        showMetrics.setValue(false);
    }

    /**
     * Empty text means no warning; the body tab's warning label is excluded while this is empty.
     */
    private IObservableValue<String> sizeWarning = WritableValue.withValueType(String.class);
    {
        sizeWarning.setValue("");
    }

    private IObservableValue<Boolean> showBodyToolBar = WritableValue.withValueType(Boolean.class);
    {
        showBodyToolBar.setValue(false);
    }

    private IObservableValue<Long> responseTime = WritableValue.withValueType(Long.class);
    {
        responseTime.setValue(0L);
    }

    private IObservableValue<Long> downloadTime = WritableValue.withValueType(Long.class);
    {
        downloadTime.setValue(0L);
    }

    private IObservableValue<String> responseStatus = WritableValue.withValueType(String.class);
    {
        responseStatus.setValue("");
    }

    private IObservableValue<Integer> responseStatusCode = WritableValue.withValueType(Integer.class);
    {
        responseStatusCode.setValue(0);
    }

    private IObservableValue<Long> totalSize = WritableValue.withValueType(Long.class);
    {
        totalSize.setValue(0L);
    }

    private IObservableValue<Long> bodySize = WritableValue.withValueType(Long.class);
    {
        bodySize.setValue(0L);
    }

    private IObservableList<Cookie> cookies = new WritableList<>();

    private IObservableList<NameValuePair> headers = new WritableList<>();

    private CoderJob<Void> requestJob;

    /**
     * Kept so the Details button can open it after the error page is shown.
     */
    private IStatus errorStatus;

    /**
     * The response last passed to setResponse, read by downloadContent; clear sets it to null.
     */
    private HttpResponse response;

    /**
     * Extension for the suggested download file name, chosen from the content type in setResponse
     * and reset to empty by clear.
     */
    private String downloadFileExt;

    private StackLayout<ResponseLayout> responseStackLayout;

    /**
     * Keys of the pages in the stack layout; exactly one is on top at a time.
     */
    private enum ResponseLayout {
        NO_RESPONSE, ERROR, EXECUTING, RESPONSE
    }

    private Composite control;

    private HttpResponseBodyViewerToolBar responseViewerToolBar;

    private HttpResponseBodyViewer responseBodyViewer;

    /**
     * The tab builders called near the end assign responseViewerToolBar and responseBodyViewer,
     * which setResponse and clear use, so these methods need a finished constructor.
     */
    public HttpResponseViewer(Composite parent) {
        control = new Composite(parent, SWT.NONE);
        // From here on, every child is created inside the new root composite rather than the
        // caller's parent.
        parent = control;
        GridLayoutFactory.fillDefaults()
                .applyTo(parent);
        Composite titleComposite = new Composite(parent, SWT.NONE);
        GridLayoutFactory.fillDefaults()
                .numColumns(2)
                .applyTo(titleComposite);
        GridDataFactory.fillDefaults()
                .align(SWT.FILL, SWT.TOP)
                .grab(true, false)
                .applyTo(titleComposite);
        LabelBuilder.newLabel(titleComposite, "Response")
                .layoutData(GridDataFactory.fillDefaults().grab(false, false).create());

        Composite metricsComposite = new Composite(titleComposite, SWT.NONE);
        GridDataFactory.fillDefaults()
                .align(SWT.END, SWT.CENTER)
                .grab(true, false)
                .applyTo(metricsComposite);
        GridLayoutFactory.fillDefaults()
                .numColumns(4)
                .applyTo(metricsComposite);
        // ISideEffect runs once at creation and again whenever an observable it read changes, so
        // the metrics stay hidden until setResponse sets showMetrics to true.
        ISideEffect.create(() -> {
            metricsComposite.setVisible(showMetrics.getValue());
        });
        LabelBuilder.newLabel(metricsComposite, SWT.NONE, "Status:")
                .layoutData(GridDataFactory.fillDefaults().grab(false, false).create())
                .build();
        Label responseStatusLbl = LabelBuilder.newLabel(metricsComposite, SWT.CENTER, "")
                .layoutData(GridDataFactory.fillDefaults().grab(true, false).create())
                .build();
        ISideEffect.create(() -> {
            int status = responseStatusCode.getValue();
            responseStatusLbl.setText(new StringBuilder(String.valueOf(status))
                    .append(" ")
                    .append(responseStatus.getValue())
                    .toString());
            // Only 2xx codes are green: 204 gives green, while 304 or 404 gives red.
            if (status >= 200 && status < 300) {
                responseStatusLbl.setForeground(CoderUIPlugin.getColor("COLOR_TORO_LIGHT_GREEN"));
            } else {
                responseStatusLbl.setForeground(CoderUIPlugin.getColor("COLOR_TORO_LIGHT_RED"));
            }
            responseStatusLbl.setText(new StringBuilder(String.valueOf(status))
                    .append(" ")
                    .append(responseStatus.getValue())
                    .toString());
            responseStatusLbl.requestLayout();
        });
        Label responseTimeLbl = LabelBuilder.newLabel(metricsComposite, SWT.CENTER, "")
                .layoutData(GridDataFactory.fillDefaults().grab(true, false).create())
                .build();
        ISideEffect.create(() -> {
            responseTimeLbl.setText(String.format("Time: %s", StringUtil.formatMillis(responseTime.getValue())));
            String responseTimeToolTip = new StringBuilder("Response Time: ").append(responseTime.getValue())
                    .append("ms")
                    .toString();
            // The download line appears in the tooltip only when a positive body download time was
            // recorded.
            if (downloadTime.getValue() > 0) {
                responseTimeToolTip = new StringBuilder(responseTimeToolTip)
                        .append("\nDownload Time: ")
                        .append(downloadTime.getValue())
                        .append("ms")
                        .toString();
            }
            responseTimeLbl.setToolTipText(responseTimeToolTip);
            responseTimeLbl.requestLayout();
        });
        Label responseSizeLbl = LabelBuilder.newLabel(metricsComposite, SWT.CENTER, "")
                .layoutData(GridDataFactory.fillDefaults().grab(true, false).create())
                .build();
        // Header size is derived as total minus body; with a total of 1,500 and a body of 1,000
        // the tooltip reads Total 1,500 B, Body 1,000 B, Headers 500 B.
        ISideEffect.create(() -> {
            String displaySize = StringUtil.formatByte(totalSize.getValue(), true);
            responseSizeLbl.setText(String.format(new StringBuilder("Size: ").append(displaySize)
                    .toString()));
            String sizeToolTip = new StringBuilder("Total: ").append(String.format("%,d B", totalSize.getValue()))
                    .toString();
            sizeToolTip = new StringBuilder(sizeToolTip).append("\nBody: ")
                    .append(String.format("%,d B", bodySize.getValue()))
                    .toString();
            sizeToolTip = new StringBuilder(sizeToolTip).append("\nHeaders: ")
                    .append(String.format("%,d B", totalSize.getValue() - bodySize.getValue()))
                    .toString();
            responseSizeLbl.setToolTipText(sizeToolTip);
            responseSizeLbl.requestLayout();
        });

        Composite responseStackComposite = new Composite(parent, SWT.NONE);
        GridDataFactory.fillDefaults()
                .grab(true, true)
                .span(2, 1)
                .applyTo(responseStackComposite);
        // The stack layout keys its pages by ResponseLayout, so setTopControl only needs the enum
        // value.
        responseStackLayout = new StackLayout<>(responseStackComposite);
        responseStackComposite.setLayout(responseStackLayout);

        Composite executingRequestComposite = new Composite(responseStackComposite, SWT.NONE);
        GridLayoutFactory.fillDefaults()
                .applyTo(executingRequestComposite);
        responseStackLayout.put(ResponseLayout.EXECUTING, executingRequestComposite);
        Composite centeredComposite = new Composite(executingRequestComposite, SWT.NONE);
        GridLayoutFactory.swtDefaults()
                .applyTo(centeredComposite);
        GridDataFactory.fillDefaults()
                .align(SWT.CENTER, SWT.CENTER)
                .grab(true, true)
                .applyTo(centeredComposite);
        LabelBuilder.newLabel(centeredComposite, "Executing request...")
                .font(JFaceResources.getHeaderFont())
                .layoutData(GridDataFactory.fillDefaults()
                        .align(SWT.CENTER, SWT.CENTER)
                        .grab(true, false)
                        .create());
        ButtonBuilder.newButton(centeredComposite, "Cancel")
                .selectionListener(SelectionListener.widgetSelectedAdapter(e -> {
                    // The button does nothing before a job has been set. Otherwise it marks the
                    // job canceled and switches straight to the empty page without waiting for the
                    // job to end.
                    if (requestJob != null) {
                        requestJob.setCanceled(true);
                        responseStackLayout.setTopControl(ResponseLayout.NO_RESPONSE);
                    }
                }))
                .layoutData(GridDataFactory.fillDefaults()
                        .align(SWT.CENTER, SWT.CENTER)
                        .create());

        Composite noResponseComposite = new Composite(responseStackComposite, SWT.NONE);
        GridLayoutFactory.fillDefaults()
                .applyTo(noResponseComposite);
        responseStackLayout.put(ResponseLayout.NO_RESPONSE, noResponseComposite);
        centeredComposite = new Composite(noResponseComposite, SWT.NONE);
        GridLayoutFactory.swtDefaults()
                .applyTo(centeredComposite);
        GridDataFactory.fillDefaults()
                .align(SWT.CENTER, SWT.CENTER)
                .grab(true, true)
                .applyTo(centeredComposite);
        LabelBuilder.newLabel(centeredComposite, SWT.WRAP, "There is no response to view. Click the send button to get one.")
                .font(JFaceResources.getHeaderFont())
                .layoutData(GridDataFactory.fillDefaults()
                        .align(SWT.FILL, SWT.FILL)
                        .grab(true, true)
                        .create());

        Composite errorComposite = new Composite(responseStackComposite, SWT.NONE);
        GridLayoutFactory.fillDefaults()
                .applyTo(errorComposite);
        responseStackLayout.put(ResponseLayout.ERROR, errorComposite);
        centeredComposite = new Composite(errorComposite, SWT.NONE);
        GridLayoutFactory.swtDefaults()
                .applyTo(centeredComposite);
        GridDataFactory.fillDefaults()
                .align(SWT.CENTER, SWT.CENTER)
                .grab(true, true)
                .applyTo(centeredComposite);
        LabelBuilder.newLabel(centeredComposite, SWT.WRAP, "Failed to get a response.")
                .font(JFaceResources.getHeaderFont())
                .layoutData(GridDataFactory.fillDefaults()
                        .align(SWT.FILL, SWT.FILL)
                        .grab(true, true)
                        .create());
        ButtonBuilder.newButton(centeredComposite, "Details")
                .selectionListener(SelectionListener.widgetSelectedAdapter(e -> {
                    // The field is copied to a local, so the null check and the dialog see the
                    // same status.
                    IStatus status = errorStatus;
                    if (status != null) {
                        ErrorDialog.openError(errorComposite.getShell(), "Error Details", null, status);
                    }
                }))
                .layoutData(GridDataFactory.fillDefaults()
                        .align(SWT.CENTER, SWT.CENTER)
                        .create());

        Composite responseViewerComposite = new Composite(responseStackComposite, SWT.NONE);
        GridLayoutFactory.fillDefaults()
                .applyTo(responseViewerComposite);
        responseStackLayout.put(ResponseLayout.RESPONSE, responseViewerComposite);
        CTabFolder responseTabFolder = new CTabFolder(responseViewerComposite, SWT.NONE);
        GridDataFactory.fillDefaults()
                .grab(true, true)
                .applyTo(responseTabFolder);
        CTabItemBuilder.newCTabItem(responseTabFolder)
                .text("Body")
                .image(CoderUIPlugin.getImage(Images.REST_BODY_PARAMETER))
                .control(createResponseBodyTab(responseTabFolder));
        CTabItemBuilder.newCTabItem(responseTabFolder)
                .text("Cookies")
                .image(CoderUIPlugin.getImage(Images.REST_COOKIE))
                .control(createResponseCookiesTab(responseTabFolder));
        CTabItemBuilder.newCTabItem(responseTabFolder)
                .text("Headers")
                .image(CoderUIPlugin.getImage(Images.REST_HEADERS))
                .control(createResponseHeadersTab(responseTabFolder));
        // The Body tab is selected first.
        responseTabFolder.setSelection(0);

        // set default layout
        responseStackLayout.setTopControl(ResponseLayout.NO_RESPONSE);
    }

    public Control getControl() {
        return control;
    }

    /**
     * Touches SWT widgets through the side effects and the stack layout, so it has to run on the
     * display thread. A null response is rejected before any state changes.
     */
    public void setResponse(HttpResponse response) {
        Objects.requireNonNull(response, "null response");
        downloadTime.setValue(response.getBodyDownloadTime(TimeUnit.MILLISECONDS));
        responseTime.setValue(response.getResponseTime(TimeUnit.MILLISECONDS));
        responseStatusCode.setValue(response.getStatus());
        String statusMessage = response.getStatusMessage();
        if (StringUtils.isBlank(statusMessage)) {
            // Without a reason phrase (HTTP/2 sends none) the standard one for the code is shown; a
            // code the bundle lacks is shown bare.
            try {
                statusMessage = HttpClientMessages.getMessage(String.valueOf(response.getStatus()));
            } catch (MissingResourceException e) {
                statusMessage = "";
            }
        }
        responseStatus.setValue(statusMessage);
        totalSize.setValue(response.getTotalSize());
        bodySize.setValue(response.getBodySize());
        sizeWarning.setValue("");
        // Order matters because of substring tests. "application/json; charset=UTF-8" matches
        // "json" and gives JSON with extension json, while "application/xhtml+xml" matches "xml"
        // before "html". Image and octet-stream types need an exact match, so "image/png; q=1"
        // falls through to RAW_TEXT with extension data. A null content type gives RAW_TEXT and
        // leaves downloadFileExt as it was.
        BodyTypeView bodyTypeView = Optional.ofNullable(response.getContentType())
                .map(contentType -> {
                    BodyTypeView view = BodyTypeView.RAW_TEXT;
                    contentType = contentType.toLowerCase();
                    if (contentType.contains("xml")) {
                        view = BodyTypeView.XML;
                        downloadFileExt = "xml";
                    } else if (contentType.contains("html")) {
                        view = BodyTypeView.HTML;
                        downloadFileExt = "html";
                    } else if (contentType.contains("json")) {
                        view = BodyTypeView.JSON;
                        downloadFileExt = "json";
                    } else if (contentType.contains("yaml")) {
                        view = BodyTypeView.YAML;
                        downloadFileExt = "yaml";
                    } else if ("image/png".equals(contentType)) {
                        view = BodyTypeView.BINARY;
                        downloadFileExt = "png";
                    } else if ("image/gif".equals(contentType)) {
                        view = BodyTypeView.BINARY;
                        downloadFileExt = "gif";
                    } else if ("image/jpg".equals(contentType) || "image/jpeg".equals(contentType)) {
                        view = BodyTypeView.BINARY;
                        downloadFileExt = "jpg";
                    } else if ("image/bmp".equals(contentType)) {
                        view = BodyTypeView.BINARY;
                        downloadFileExt = "bmp";
                    } else if ("application/octet-stream".equals(contentType)) {
                        view = BodyTypeView.BINARY;
                        downloadFileExt = "data";
                    } else {
                        downloadFileExt = "data";
                    }
                    return view;
                })
                .orElse(BodyTypeView.RAW_TEXT);
        AbstractHttpBody body = null;
        if (bodyTypeView != BodyTypeView.BINARY) {
            showBodyToolBar.setValue(true);
            // Text bodies are loaded into a RawTextBody of the view's text type, and the toolbar
            // is shown so the user can switch views.
            RawTextBody rawBody = new RawTextBody(bodyTypeView.getTextType());
            body = rawBody;
            try (InputStream in = response.getContent()) {
                // The bounded stream stops after MAX_BODY_SIZE bytes, so at most 3,145,728 bytes
                // are decoded however large the body is.
                rawBody.setRawText(CharStreams.toString(new InputStreamReader(new BoundedInputStream(in, MAX_BODY_SIZE))));
                // The warning is based on the reported body size, not on how much was read; a
                // 4,000,000-byte body shows its first 3,145,728 bytes along with the warning.
                if (response.getBodySize() > MAX_BODY_SIZE) {
                    sizeWarning.setValue("The response body was truncated to be displayed here.");
                }
            } catch (IOException e) {
                // On a read failure the error is logged and shown, the body stays without text,
                // and the rest of the response is still displayed.
                StatusManager.getManager().handle(ExceptionUtil.toStatus("Failed to read response body", e),
                        StatusManager.LOG | StatusManager.SHOW);
            }
            responseViewerToolBar.setBodyTypeView(bodyTypeView);
        } else {
            // Binary bodies within the limit are handed whole to BinaryResponseBody with the
            // toolbar hidden. Larger ones get an empty raw text body and a warning pointing to
            // Download.
            if (response.getBodySize() <= MAX_BODY_SIZE) {
                showBodyToolBar.setValue(false);
                body = new BinaryResponseBody(response);
            } else {
                body = new RawTextBody(RawTextBody.Type.RAW);
                showBodyToolBar.setValue(true);
                sizeWarning.setValue("The response body was too big to be displayed. You can download it instead.");
            }
        }
        responseBodyViewer.setBody(bodyTypeView, body);
        // These append to the lists the cookie and header tabs were given; clear empties them
        // first whenever setRequestJob or setErrorStatus runs.
        headers.addAll(response.getHeaders());
        cookies.addAll(response.getCookies());
        showMetrics.setValue(true);
        responseStackLayout.setTopControl(ResponseLayout.RESPONSE);
        // Stored last, after the view is filled, so the Download button targets this response.
        this.response = response;
    }

    /**
     * A null status is only stored; the page on top stays as it is.
     */
    public void setErrorStatus(IStatus errorStatus) {
        this.errorStatus = errorStatus;
        if (errorStatus != null) {
            responseStackLayout.setTopControl(ResponseLayout.ERROR);
            clear();
        }
    }

    /**
     * A null job is only stored and leaves the current page; a non-null job shows the executing
     * page and wipes the previous response.
     */
    public void setRequestJob(CoderJob<Void> requestJob) {
        this.requestJob = requestJob;
        if (requestJob != null) {
            responseStackLayout.setTopControl(ResponseLayout.EXECUTING);
            clear();
        }
    }

    /**
     * Two columns: the warning label spans the full width, the type toolbar and the Download
     * button share the next row, and the body viewer spans the rest.
     */
    private Composite createResponseBodyTab(Composite parent) {
        parent = new Composite(parent, SWT.NONE);
        GridLayoutFactory.fillDefaults()
                .spacing(0, 0)
                .numColumns(2)
                .applyTo(parent);

        // The fixed text set below is replaced right away, because the side effect runs at
        // creation and copies sizeWarning into the label.
        CLabel warningLabel = new CLabel(parent, SWT.WRAP);
        GridDataFactory.fillDefaults()
                .align(SWT.FILL, SWT.CENTER)
                .span(2, 1)
                .grab(true, false)
                .applyTo(warningLabel);
        warningLabel.setText("The content was truncated to be displayed here.");
        warningLabel.setImage(CoderUIPlugin.getImage(Images.WARNING));
        ISideEffect.create(() -> {
            warningLabel.setText(sizeWarning.getValue());
            GridUtil.setExcluded(warningLabel, sizeWarning.getValue().isEmpty());
            warningLabel.getParent().layout();
        });
        // The toolbar offers only the text views the user may switch between. The viewer below
        // keeps BINARY and HTML, because setResponse can still pick those types.
        responseViewerToolBar = new HttpResponseBodyViewerToolBar(parent, EnumSet.complementOf(EnumSet.of(
                BodyTypeView.FORM_DATA,
                BodyTypeView.FORM_URLENCODED,
                BodyTypeView.BINARY,
                BodyTypeView.HTML)));
        GridDataFactory.fillDefaults()
                .align(SWT.FILL, SWT.CENTER)
                .grab(true, false)
                .applyTo(responseViewerToolBar.getControl());
        ISideEffect.create(() -> {
            responseViewerToolBar.getControl()
                    .setVisible(showBodyToolBar.getValue());
        });

        Button downloadBtn = ButtonBuilder.newButton(parent, "Download")
                .selectionListener(SelectionListener.widgetSelectedAdapter(e -> downloadContent()))
                .layoutData(GridDataFactory.swtDefaults().create())
                .build();
        ISideEffect.create(() -> {
            // The button is excluded while the body size is zero or less, so empty bodies offer no
            // download.
            GridUtil.setExcluded(downloadBtn, bodySize.getValue() <= 0);
            downloadBtn.getParent().layout();
        });

        responseBodyViewer = new HttpResponseBodyViewer(parent, new DefaultUndoManager(), EnumSet.complementOf(EnumSet.of(
                BodyTypeView.FORM_DATA,
                BodyTypeView.FORM_URLENCODED)));
        GridDataFactory.fillDefaults()
                .span(2, 1)
                .grab(true, true)
                .applyTo(responseBodyViewer.getControl());
        // Choosing a view on the toolbar re-renders the current body in the viewer under that
        // type.
        responseViewerToolBar.addBodyTypeViewListener(bodyTypeView -> responseBodyViewer.setBodyTypeView(bodyTypeView));

        return parent;
    }

    /**
     * The viewer is given the headers field itself, a list that setResponse and clear change in
     * place rather than replace.
     */
    private Composite createResponseHeadersTab(Composite parent) {
        parent = new Composite(parent, SWT.NONE);
        GridLayoutFactory.fillDefaults()
                .applyTo(parent);

        NameValuePairViewer responseHeaderViewer = new NameValuePairViewer(parent, new DefaultUndoManager(), EnumSet.of(
                NameValuePairViewer.Style.READ_ONLY,
                NameValuePairViewer.Style.NO_DESCRIPTION));
        GridDataFactory.fillDefaults()
                .grab(true, true)
                .applyTo(responseHeaderViewer.getControl());

        responseHeaderViewer.setNameValuePairs(headers);
        return parent;
    }

    /**
     * Built like the headers tab, and bound to the cookies list that setResponse fills.
     */
    private Composite createResponseCookiesTab(Composite parent) {
        parent = new Composite(parent, SWT.NONE);
        GridLayoutFactory.fillDefaults()
                .applyTo(parent);

        CookieViewer responseCookieViewer = new CookieViewer(parent);
        GridDataFactory.fillDefaults()
                .grab(true, true)
                .applyTo(responseCookieViewer.getControl());

        responseCookieViewer.setCookies(cookies);
        return parent;
    }

    /**
     * Suggests "response." plus the chosen extension, for example response.json; after clear the
     * extension is empty, so the name is "response.". FileDialog.open returns null when the user
     * cancels, which skips the job.
     */
    private void downloadContent() {
        FileDialog dlg = new FileDialog(control.getShell(), SWT.SAVE);
        dlg.setFileName(new StringBuilder("response.").append(downloadFileExt)
                .toString());
        dlg.setOverwrite(true);

        String filePath = dlg.open();
        // The job keeps the response it was started for, since a new request clears the field.
        HttpResponse downloaded = response;
        if (StringUtils.isNotBlank(filePath)) {
            CoderJob<Void> downloadJob = AbstractCoderJob.createSimpleJob((IProgressMonitor monitor) -> {
                // The progress total is the size of the body.
                SubMonitor subMonitor = SubMonitor.convert(monitor, Long.valueOf(downloaded.getBodySize())
                        .intValue());
                // Both streams are closed by try-with-resources, even when a read or write throws.
                try (InputStream in = downloaded.getContent(); OutputStream out = new FileOutputStream(filePath)) {
                    byte[] buffer = new byte[4096];
                    int bytesRead = -1;

                    // Copies in 4,096-byte chunks and reports each chunk as progress. The loop
                    // ends at end of stream or once the monitor is canceled, and in that case the
                    // file holds only what was written so far.
                    while ((bytesRead = in.read(buffer)) != -1 && !subMonitor.isCanceled()) {
                        out.write(buffer, 0, bytesRead);
                        subMonitor.worked(bytesRead);
                    }
                }
            });
            CoderJobRunner.getInstance()
                    .runJob("Downloading response body", downloadJob, false);
        }
    }

    /**
     * Returns the view to a blank state: the metrics are hidden and zeroed, the warning and
     * toolbar are off, the lists are emptied, the body viewer gets an empty text body, and the
     * stored response is dropped.
     */
    private void clear() {
        showMetrics.setValue(false);
        responseTime.setValue(0L);
        downloadTime.setValue(0L);
        totalSize.setValue(0L);
        responseStatus.setValue("");
        sizeWarning.setValue("");
        showBodyToolBar.setValue(false);
        cookies.clear();
        headers.clear();
        // The body viewer is reset to an empty text body, so the next response starts clean even
        // if this one was binary.
        responseBodyViewer.setBody(BodyTypeView.RAW_TEXT, new RawTextBody(RawTextBody.Type.ANY));
        downloadFileExt = "";
        response = null;
    }
}
