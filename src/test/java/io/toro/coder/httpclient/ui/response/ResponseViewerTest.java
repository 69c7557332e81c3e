/*
 * Drives the HTTP exchange view end to end and checks what the response pane shows. A request is
 * typed and sent, then each check waits on widgets the pane fills in later: the status label, the
 * size tooltip, body text, header and cookie rows, the error details dialog, the download button
 * and the image preview. Native or modal dialogs are answered by code scheduled before the action
 * that opens them, because that action only returns once the dialog is closed. Private widgets are
 * reached by field name.
 */
package io.toro.coder.httpclient.ui.response;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.toro.coder.httpclient.ui.ExchangeViewTest;
import io.toro.coder.ui.control.ImageViewer;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.internal.Converter;
import org.eclipse.swt.internal.gtk.GTK;
import org.eclipse.swt.internal.gtk.OS;
import org.eclipse.swt.internal.gtk3.GTK3;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.junit.jupiter.api.Test;

class ResponseViewerTest extends ExchangeViewTest {

    /**
     * The pane is rebuilt by each call, so callers always search the current response control.
     */
    private Composite response() {
        HttpResponseViewer viewer = field(viewer(), "responseViewer");
        return (Composite) viewer.getControl();
    }

    private Label shownLabel(String prefix) {
        // The label is filled after the exchange ends, so this waits for a visible one with the
        // prefix and then searches again to return it.
        waitUntil(() -> find(response(), Label.class).stream().anyMatch(l -> l.isVisible() && l.getText().startsWith(prefix)));
        return find(response(), Label.class).stream().filter(l -> l.isVisible() && l.getText().startsWith(prefix))
                .findFirst().orElseThrow();
    }

    @Test
    void theResponseShowsStatusSizeBodyHeadersAndCookiesAndAnUnknownHostIsReported() throws Exception {
        typeUrl(url("/users"));
        send();
        assertEquals("201 Created", shownLabel("201").getText());
        // The body is {"ok":true}, which is 11 characters, so the size tooltip reports 11 B.
        assertTrue(shownLabel("Size: ").getToolTipText().contains("Body: 11 B"));
        assertEquals("{\"ok\":true}", visible(response(), StyledText.class).get(0).getText());
        assertTrue(rows(response()).contains("sid=abc"));
        assertTrue(rows(response()).contains("Content-type=application/json"));

        // A host under the reserved .invalid domain never resolves, so the send fails and no
        // response is shown.
        typeUrl("http://no-such-host.invalid/");
        send();
        shownLabel("Failed to get a response.");
        List<String> details = new ArrayList<>();
        // The handler is registered before the Details press, because the press blocks until the
        // dialog closes; it copies the dialog's label texts and then presses OK.
        answer(shell -> {
            details.addAll(find(shell, Label.class).stream().map(Label::getText).collect(Collectors.toList()));
            press(shell, "OK");
        });
        press(response(), "Details");
        assertTrue(details.contains("Unknown host."), details.toString());
    }

    @Test
    void aStatusWithoutAReasonPhraseShowsTheStandardOneIfThereIsOne() throws Exception {
        typeUrl(url("/status"));
        status = 306;
        send();
        assertEquals("306 Switch Proxy", shownLabel("306").getText());
        status = 299;
        send();
        // 299 has no standard reason phrase, so the label keeps the code followed by an empty
        // phrase.
        assertEquals("299 ", shownLabel("299").getText());
        status = 413;
        send();
        assertEquals("413 Request Entity Too Large", shownLabel("413").getText());
    }

    /** Answers the next native file dialog with this path, through GTK, as a user typing it would. */
    private static void answerFileDialog(Path file) {
        // The native dialog runs its own event loop, so this timer fires inside it; it polls every
        // 100 ms and reschedules itself until a visible file chooser turns up.
        display.timerExec(100, new Runnable() {
            @Override
            public void run() {
                long list = GTK.gtk_window_list_toplevels();
                boolean answered = false;
                for (long item = list; item != 0 && !answered; item = OS.g_list_next(item)) {
                    long window = OS.g_list_data(item);
                    String type = Converter.cCharPtrToJavaString(OS.G_OBJECT_TYPE_NAME(window), false);
                    if (type.equals("GtkFileChooserDialog") && GTK.gtk_widget_get_visible(window)) {
                        // The name is converted to a null-terminated multibyte C string and set as
                        // if typed; emitting the accept response then closes the dialog.
                        GTK3.gtk_file_chooser_set_current_name(window, Converter.wcsToMbcs(file.toString(), true));
                        OS.g_signal_emit_by_name(window, OS.response, GTK.GTK_RESPONSE_ACCEPT);
                        answered = true;
                    }
                }
                // The toplevel list is newly allocated on each poll, so it is freed here whether
                // or not a chooser was found.
                OS.g_list_free(list);
                if (!answered) {
                    display.timerExec(100, this);
                }
            }
        });
    }

    @Test
    void theResponseBodyIsDownloadedToAFile() throws Exception {
        typeUrl(url("/file"));
        send();
        Path file = dataDir.resolve("saved.json");
        answerFileDialog(file);
        press(response(), "Download");
        // The file is written after the press returns, so the wait is for the full 11 bytes before
        // its text is read.
        waitUntil(() -> Files.exists(file) && file.toFile().length() == 11);
        assertEquals("{\"ok\":true}", Files.readString(file));
    }

    @Test
    void binaryBodiesArePreviewedByTheirContentType() throws Exception {
        ImageLoader loader = new ImageLoader();
        // A 3 by 2, 24-bit direct-palette image is encoded as JPEG, so the preview's width of 3
        // shows that the real bytes were decoded.
        loader.data = new ImageData[] { new ImageData(3, 2, 24, new PaletteData(0xFF0000, 0xFF00, 0xFF)) };
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        loader.save(jpeg, SWT.IMAGE_JPEG);
        reply = new Reply("image/jpeg", jpeg.toByteArray());
        typeUrl(url("/photo"));
        send();
        ImageViewer image = field(field(field(viewer(), "responseViewer"), "responseBodyViewer"), "imgViewer");
        waitUntil(() -> image.getControl().isVisible());
        assertEquals(3, ((Image) image.getInput()).getBounds().width);

        // The same request now gets bytes whose content type has no viewer, so the pane shows a
        // no-preview label.
        reply = new Reply("application/octet-stream", new byte[] { 0, 1, 2 });
        send();
        shownLabel("No Available Preview");
    }
}
