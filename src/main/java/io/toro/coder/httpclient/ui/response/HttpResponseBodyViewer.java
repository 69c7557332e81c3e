/*
 * Shows a response body read-only, with controls chosen by view type: HTML is rendered in an
 * embedded browser, binary bodies appear as an image or a no-preview notice, and other types use
 * the inherited text documents. setBody first disposes any image left from the previous body and
 * forgets which text documents were filled. It then hands over to the parent, and for binary
 * bodies picks the page from the content type. Each text document is filled from the raw text once
 * per body and type.
 */
package io.toro.coder.httpclient.ui.response;

import io.toro.coder.core.operation.UndoManager;
import io.toro.coder.httpclient.request.body.AbstractHttpBody;
import io.toro.coder.httpclient.request.body.RawTextBody;
import io.toro.coder.httpclient.ui.request.body.BodyTypeView;
import io.toro.coder.httpclient.ui.request.body.HttpBodyViewer;
import io.toro.coder.ui.control.ImageViewer;
import io.toro.coder.ui.control.builder.LabelBuilder;
import io.toro.coder.ui.control.layout.StackLayout;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class HttpResponseBodyViewer extends HttpBodyViewer {
    private enum Layout {
        IMAGE,
        NO_PREVIEW
    }

    private Browser browser;
    private ImageViewer imgViewer;
    /**
     * Text types whose document already holds the current body's text. A later visit to such a
     * type goes to the inherited update instead of resetting the document.
     */
    private Set<RawTextBody.Type> updatedTypes = new HashSet<>();
    /**
     * Switches the binary area between its IMAGE and NO_PREVIEW pages. It is assigned when
     * createControls builds the BINARY view.
     */
    private StackLayout<Layout> binaryStackLayout;

    public HttpResponseBodyViewer(Composite parent, UndoManager undoManager, Set<BodyTypeView> bodyTypeViews) {
        super(parent, undoManager, null, bodyTypeViews);
    }

    @Override
    public void setBody(BodyTypeView bodyTypeView, AbstractHttpBody httpBody) {
        // Cleared first so that every text type is refilled from the new body rather than treated
        // as already done.
        updatedTypes.clear();
        // Disposing the previous image before clearing the input frees its native resources. After
        // setInput(null) this viewer holds no reference to it.
        if (imgViewer.getInput() instanceof Image) {
            ((Image) imgViewer.getInput()).dispose();
            imgViewer.setInput(null);
        }
        super.setBody(bodyTypeView, httpBody);
        if (httpBody instanceof BinaryResponseBody) {
            BinaryResponseBody binaryResponseBody = (BinaryResponseBody) httpBody;
            // A response without a content type gets the no-preview panel.
            switch (StringUtils.defaultString(binaryResponseBody.getContentType())) {
                case "image/png":
                case "image/jpg":
                case "image/jpeg":
                case "image/bmp":
                case "image/gif":
                    // ImageData reads and decodes the whole content stream here. Bytes that cannot
                    // be decoded raise an SWT exception from this line.
                    ImageData imageData = new ImageData(binaryResponseBody.getContent());
                    // The Image is created on the control's display and stays owned by this viewer
                    // until the next setBody or the dispose listener frees it.
                    Image img = new Image(getControl().getDisplay(), imageData);
                    imgViewer.setInput(img);
                    binaryStackLayout.setTopControl(Layout.IMAGE);
                    break;

                // Any other type, for example application/pdf or image/svg+xml, shows the
                // no-preview notice.
                default:
                    binaryStackLayout.setTopControl(Layout.NO_PREVIEW);
                    break;
            }
        }

    }

    @Override
    protected Control createControls(BodyTypeView bodyTypeView, Composite parent) {
        Control rc;

        // HTML and BINARY get response-only controls, while every other view type uses the
        // inherited controls.
        switch (bodyTypeView) {
            case HTML:
                rc = createBrowser(parent);
                break;
            case BINARY:
                rc = createResponseBinaryViewer(parent);
                break;

            default:
                rc = super.createControls(bodyTypeView, parent);
        }

        return rc;
    }

    @Override
    protected void updateTextDocument() {
        // Non-text bodies such as BinaryResponseBody leave the browser and text documents
        // untouched.
        if (httpBody instanceof RawTextBody) {
            RawTextBody rawTextBody = (RawTextBody) httpBody;
            // A null raw text becomes the empty string, so the browser or document is cleared
            // rather than handed null.
            String content = StringUtils.defaultString(rawTextBody.getRawText(), "");
            // HTML is rendered as a page in the browser on each update and is never stored in a
            // document.
            if (getBodyTypeView().getTextType() == RawTextBody.Type.HTML) {
                browser.setText(content);
            } else if (getBodyTypeView().getTextType() == RawTextBody.Type.ANY || updatedTypes.contains(getBodyTypeView().getTextType())) {
                super.updateTextDocument();
            } else {
                // On the first visit to a type for this body, its document gets the raw text
                // directly. The type is then recorded so that later visits delegate.
                IDocument doc = textDocuments.get(getBodyTypeView().getTextType());
                doc.set(content);
                updatedTypes.add(getBodyTypeView().getTextType());
            }
        }
    }

    @Override
    protected boolean isReadOnly() {
        return true;
    }

    private Control createBrowser(Composite parent) {
        browser = new Browser(parent, SWT.NONE);
        return browser;
    }

    private Control createResponseBinaryViewer(Composite parent) {

        // The BINARY view is a nested composite that stacks the image viewer and the no-preview
        // notice, showing one at a time. The composite returned is this new child, not the
        // caller's parent.
        parent = new Composite(parent, SWT.NONE);
        parent.setLayout(binaryStackLayout = new StackLayout<>(parent));

        imgViewer = new ImageViewer(parent, SWT.V_SCROLL | SWT.H_SCROLL);
        binaryStackLayout.put(Layout.IMAGE, imgViewer.getControl());
        // The image shown last is disposed with the viewer, as setBody does when it is replaced.
        imgViewer.getControl().addDisposeListener(e -> {
            if (imgViewer.getInput() instanceof Image) {
                ((Image) imgViewer.getInput()).dispose();
            }
        });

        Composite noPreviewComposite = new Composite(parent, SWT.NONE);
        binaryStackLayout.put(Layout.NO_PREVIEW, noPreviewComposite);
        GridLayoutFactory.fillDefaults().applyTo(noPreviewComposite);
        LabelBuilder.newLabel(noPreviewComposite, "No Available Preview")
            .font(JFaceResources.getHeaderFont())
            .layoutData(GridDataFactory.swtDefaults().align(SWT.CENTER, SWT.CENTER).grab(true, true).create());

        return parent;
    }

}
