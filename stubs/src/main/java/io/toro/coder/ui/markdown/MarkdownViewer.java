// Replaces the IDE's framework class io.toro.coder.ui.markdown.MarkdownViewer (the IDE is not available).
package io.toro.coder.ui.markdown;

import io.toro.coder.ui.control.SourceViewerFactory;
import io.toro.coder.ui.util.DocumentListener;

import org.commonmark.node.Node;
import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;
import org.commonmark.renderer.text.TextContentRenderer;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Edits Markdown and shows it rendered. The preview is an HTML page in a {@link Browser}; where no
 * browser can be created (no WebKit), it is the plain text of the Markdown. With
 * {@link Layout#SOURCE_PREVIEW} the viewer switches between the source editor and the preview
 * ({@link #setPreview(boolean)}, offered by {@link MarkdownViewerToolBar}); with
 * {@link Layout#PREVIEW_ONLY} it only shows the preview.
 */
public class MarkdownViewer extends Composite {

    public enum Layout {
        SOURCE_PREVIEW, PREVIEW_ONLY
    }

    private static final Parser PARSER = Parser.builder().build();
    private static final HtmlRenderer HTML = HtmlRenderer.builder().escapeHtml(true).sanitizeUrls(true).build();
    private static final TextContentRenderer TEXT = TextContentRenderer.builder().build();
    /** Set once creating a browser failed, so later viewers go straight to plain text. */
    private static boolean browserMissing;

    private final Layout layout;
    private final IDocument document = new Document();
    private final StackLayout stack = new StackLayout();
    private final SourceViewer sourceViewer;
    private final Browser browser;
    private final StyledText previewText;

    public MarkdownViewer(Composite parent, Layout layout, int style) {
        this(parent, layout, false, style);
    }

    /**
     * With toolTip set the viewer has tooltip colours and no scroll bars.
     */
    public MarkdownViewer(Composite parent, Layout layout, boolean toolTip, int style) {
        super(parent, style);
        this.layout = layout;
        setLayout(stack);
        if (toolTip) {
            setBackground(getDisplay().getSystemColor(SWT.COLOR_INFO_BACKGROUND));
            setForeground(getDisplay().getSystemColor(SWT.COLOR_INFO_FOREGROUND));
        }
        if (layout == Layout.SOURCE_PREVIEW) {
            sourceViewer = SourceViewerFactory.makeSourceViewer(this, false, SWT.V_SCROLL | SWT.WRAP, null);
            sourceViewer.setDocument(document);
            SourceViewerFactory.supportUndo(sourceViewer);
            SourceViewerFactory.addBasicSourceViewerActions(sourceViewer);
        } else {
            sourceViewer = null;
        }
        browser = createBrowser();
        if (browser == null) {
            previewText = new StyledText(this, SWT.MULTI | SWT.WRAP | SWT.READ_ONLY | (toolTip ? SWT.NONE : SWT.V_SCROLL));
            previewText.setBackground(getBackground());
            previewText.setForeground(getForeground());
        } else {
            previewText = null;
        }
        document.addDocumentListener((DocumentListener) event -> {
            if (isPreview()) {
                render();
            }
        });
        setPreview(layout == Layout.PREVIEW_ONLY);
    }

    public Layout getViewerLayout() {
        return layout;
    }

    /**
     * The Markdown source.
     */
    public IDocument getDocument() {
        return document;
    }

    /**
     * A null text counts as empty; the same text as now leaves the document untouched.
     */
    public void setMarkdown(String markdown) {
        String text = markdown == null ? "" : markdown;
        if (!text.equals(document.get())) {
            document.set(text);
        }
    }

    public boolean isPreview() {
        return stack.topControl == previewControl();
    }

    /**
     * Shows the rendered preview, or the source editor; the preview-only layout always shows the
     * preview.
     */
    public void setPreview(boolean preview) {
        boolean showPreview = preview || sourceViewer == null;
        stack.topControl = showPreview ? previewControl() : sourceViewer.getControl();
        if (showPreview) {
            render();
        }
        layout(true);
    }

    private Control previewControl() {
        return browser != null ? browser : previewText;
    }

    private void render() {
        Node node = PARSER.parse(document.get());
        if (browser != null) {
            browser.setText(page(HTML.render(node)));
        } else {
            previewText.setText(TEXT.render(node));
        }
    }

    private String page(String body) {
        return "<html><head><meta charset=\"utf-8\"><style>body{margin:4px;font-family:sans-serif;font-size:"
                + getFont().getFontData()[0].getHeight() + "pt;background:" + css(getBackground().getRGB()) + ";color:"
                + css(getForeground().getRGB()) + "} p{margin:0 0 .5em 0}</style></head><body>" + body + "</body></html>";
    }

    private static String css(RGB rgb) {
        return String.format("#%02x%02x%02x", rgb.red, rgb.green, rgb.blue);
    }

    /**
     * A browser that shows pages given as text only, without scripts; a link clicked opens in the
     * system browser. Null where no browser can be made.
     */
    private Browser createBrowser() {
        if (browserMissing) {
            return null;
        }
        try {
            Browser created = new Browser(this, SWT.NONE);
            created.setJavascriptEnabled(false);
            created.addLocationListener(LocationListener.changingAdapter(e -> {
                if (!"about:blank".equals(e.location) && e.location != null && !e.location.startsWith("data:")) {
                    e.doit = false;
                    Program.launch(e.location);
                }
            }));
            return created;
        } catch (SWTError e) {
            browserMissing = true;
            return null;
        }
    }
}
