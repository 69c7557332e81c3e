/*
 * Builds a stacked editor panel for an HTTP request body, with one page per BodyTypeView passed
 * in, and keeps the shown page and the bound body model in step. setBody binds a body, loads its
 * form pairs or file path into the matching page and registers a model listener, while
 * setBodyTypeView switches the visible page. Raw text flows both ways through textDocuments: model
 * "rawText" changes are pushed into documents by updateTextDocument, and document edits are
 * written back after a delay by listeners from addDocumentListener, only into a RawTextBody whose
 * type matches the document.
 */
package io.toro.coder.httpclient.ui.request.body;

import static java.util.Objects.requireNonNull;

import io.toro.coder.core.databind.model.ModelPropertyChangeEvent;
import io.toro.coder.core.databind.model.ModelPropertyChangeListener;
import io.toro.coder.core.operation.UndoManager;
import io.toro.coder.core.util.Togglable;
import io.toro.coder.httpclient.request.body.AbstractHttpBody;
import io.toro.coder.httpclient.request.body.BinaryBody;
import io.toro.coder.httpclient.request.body.FormDataBody;
import io.toro.coder.httpclient.request.body.FormUrlEncodedBody;
import io.toro.coder.httpclient.request.body.RawTextBody;
import io.toro.coder.httpclient.request.body.RawTextBody.Type;
import io.toro.coder.httpclient.request.pair.NameValuePair.PairType;
import io.toro.coder.httpclient.ui.request.pair.NameValuePairViewer;
import io.toro.coder.httpclient.ui.request.pair.NameValuePairViewer.Style;
import io.toro.coder.httpclient.ui.request.pair.NameValuePairViewerToolBar;
import io.toro.coder.httpclient.ui.variable.VariableContentProposalProvider;
import io.toro.coder.httpclient.variable.VariableManager;
import io.toro.coder.ui.control.FileBrowseComposite;
import io.toro.coder.ui.control.SourceViewerFactory;
import io.toro.coder.ui.control.builder.LabelBuilder;
import io.toro.coder.ui.control.layout.StackLayout;
import io.toro.coder.ui.text.DelayedDocumentListener;

import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class HttpBodyViewer {
    /**
     * Holds one document per text type, filled only for the text pages created in the constructor;
     * updateTextDocument iterates it to push model text.
     */
    protected Map<Type, IDocument> textDocuments;
    protected AbstractHttpBody httpBody;
    private UndoManager undoManager;
    private VariableManager variableManager;
    /**
     * Null until the first setBody or setBodyTypeView, where it is compared to decide whether
     * documents need refreshing.
     */
    private BodyTypeView bodyTypeView;
    /**
     * Wraps the model listener that reacts to "rawText" changes; the same wrapped instance is
     * added to and removed from each bound body, and document write-backs run through it.
     */
    private Togglable<ModelPropertyChangeListener> propertyChangeListener;
    private Composite control;
    private FileBrowseComposite fileBrowse;
    private NameValuePairViewer formDataViewer;
    private NameValuePairViewer formUrlEncodedViewer;
    private StackLayout<BodyTypeView> stackLayout;

    /**
     * Builds pages in the iteration order of bodyTypes and shows the first one, so an ordered set
     * such as an EnumSet controls the initial page, and an empty set leaves no page on top.
     * isReadOnly and the create methods run here during construction, so overrides must not rely
     * on subclass fields set after this constructor returns. Form and binary bodies can only be
     * bound later if their pages were created here, since setBody uses the fields those pages
     * fill.
     */
    public HttpBodyViewer(final Composite parent, final UndoManager undoManager, final VariableManager variableManager,
                          final Set<BodyTypeView> bodyTypes) {
        this.undoManager = requireNonNull(undoManager, "null undoManager");
        this.variableManager = variableManager;
        final Composite stackComposite = control = new Composite(parent, SWT.NONE);
        textDocuments = new EnumMap<>(Type.class);
        stackLayout = new StackLayout<>(stackComposite);
        stackComposite.setLayout(stackLayout);

        for (BodyTypeView type : bodyTypes) {
            stackLayout.put(type, createControls(type, stackComposite));
        }
        if (!bodyTypes.isEmpty()) {
            stackLayout.setTopControl(bodyTypes.iterator().next());
        }

        // Events whose source property is not "rawText" are ignored, so form or file changes do
        // not rewrite the text documents.
        propertyChangeListener = Togglable.create(ModelPropertyChangeListener.class, (ModelPropertyChangeEvent evt) -> {
            if ("rawText".equals(evt.getSourcePropertyName())) {
                updateTextDocument();
            }
        });
    }

    public Control getControl() {
        return control;
    }

    protected void addTextDocument(final Type textType, final IDocument document) {
        textDocuments.put(textType, document);
        addDocumentListener(textType, document);
    }

    /**
     * Each constant with a case gets its own page; HTML has no case and reaches the default, so it
     * must not be in the constructor's set.
     */
    protected Control createControls(final BodyTypeView bodyType, final Composite parent) {
        switch (bodyType) {
            case RAW_TEXT:
                return createRawTextViewer(parent);
            case JSON:
                return createJsonViewer(parent);
            case XML:
                return createXmlViewer(parent);
            case YAML:
                return createYamlViewer(parent);
            case FORM_DATA:
                return createFormDataViewer(parent);
            case FORM_URLENCODED:
                return createFormUrlEncodedViewer(parent);
            case BINARY:
                return createBinaryViewer(parent);
            default:
                throw new IllegalArgumentException(String.format("BodyType '%s' not handled", bodyType));
        }
    }

    protected Control createBinaryViewer(final Composite parent) {
        final Composite fileComposite = new Composite(parent, SWT.NONE);
        GridLayoutFactory.fillDefaults().numColumns(2).applyTo(fileComposite);

        LabelBuilder.newLabel(fileComposite, "File:");
        fileBrowse = new FileBrowseComposite(fileComposite, SWT.NONE, fileComposite.getShell());
        fileBrowse.getTextControl().setMessage("Browse or drop a file");
        GridDataFactory.fillDefaults().grab(true, false).applyTo(fileBrowse);
        // Writes the typed or dropped path into the bound body only while it is a BinaryBody; with
        // another body bound, the edit stays in the field.
        fileBrowse.getTextControl().addModifyListener(evt -> {
            if (httpBody instanceof BinaryBody) {
                ((BinaryBody) httpBody).setFilePath(fileBrowse.getText());
            }
        });

        return fileComposite;
    }

    protected Control createRawTextViewer(final Composite parent) {
        int sourceViewerStyle = SWT.H_SCROLL | SWT.V_SCROLL;
        // Read-only subclasses get a non-editable viewer, and the same flag makes
        // addDocumentListener skip write-back, so model text is shown but not edited here.
        if (isReadOnly()) {
            sourceViewerStyle |= SWT.READ_ONLY;
        }
        final SourceViewer rawSourceViewer = SourceViewerFactory.makeSourceViewer(parent, true, sourceViewerStyle, null);
        rawSourceViewer.setDocument(new Document());
        SourceViewerFactory.supportUndo(rawSourceViewer);
        // Registering under Type.RAW means this page shows text only for a RawTextBody of type RAW
        // or ANY.
        addTextDocument(Type.RAW, rawSourceViewer.getDocument());
        addSourceViewerActions(rawSourceViewer);
        return rawSourceViewer.getControl();
    }

    protected Control createJsonViewer(final Composite parent) {
        int sourceViewerStyle = SWT.H_SCROLL | SWT.V_SCROLL;
        if (isReadOnly()) {
            sourceViewerStyle |= SWT.READ_ONLY;
        }
        // The JSON, XML and YAML pages follow the raw page's steps but take their document from
        // the factory-built viewer, each registering under its own text type.
        final SourceViewer jsonSourceViewer = SourceViewerFactory.makeJSONSourceViewer(parent, true, sourceViewerStyle);
        SourceViewerFactory.supportUndo(jsonSourceViewer);
        addTextDocument(Type.JSON, jsonSourceViewer.getDocument());
        addSourceViewerActions(jsonSourceViewer);
        return jsonSourceViewer.getControl();
    }

    protected Control createXmlViewer(final Composite parent) {
        int sourceViewerStyle = SWT.H_SCROLL | SWT.V_SCROLL;
        if (isReadOnly()) {
            sourceViewerStyle |= SWT.READ_ONLY;
        }
        final SourceViewer xmlSourceViewer = SourceViewerFactory.makeXMLSourceViewer(parent, true, sourceViewerStyle);
        SourceViewerFactory.supportUndo(xmlSourceViewer);
        addTextDocument(Type.XML, xmlSourceViewer.getDocument());
        addSourceViewerActions(xmlSourceViewer);
        return xmlSourceViewer.getControl();
    }

    protected Control createYamlViewer(final Composite parent) {
        int sourceViewerStyle = SWT.H_SCROLL | SWT.V_SCROLL;
        if (isReadOnly()) {
            sourceViewerStyle |= SWT.READ_ONLY;
        }
        final SourceViewer yamlSourceViewer = SourceViewerFactory.makeYAMLSourceViewer(parent, true, sourceViewerStyle);
        SourceViewerFactory.supportUndo(yamlSourceViewer);
        addTextDocument(Type.YAML, yamlSourceViewer.getDocument());
        addSourceViewerActions(yamlSourceViewer);
        return yamlSourceViewer.getControl();
    }

    protected Control createFormUrlEncodedViewer(final Composite parent) {
        final Composite xFormComposite = new Composite(parent, SWT.NONE);
        GridLayoutFactory.fillDefaults().numColumns(2).spacing(0, 0).applyTo(xFormComposite);

        formUrlEncodedViewer = new NameValuePairViewer(xFormComposite, undoManager,
                Collections.emptySet());
        GridDataFactory.fillDefaults().grab(true, true).applyTo(formUrlEncodedViewer.getControl());

        final VariableContentProposalProvider varProposalProvider = new VariableContentProposalProvider(
                variableManager);
        formUrlEncodedViewer.getNameEditingSupport().addProposalProvider(varProposalProvider);
        // Typing '[' opens variable proposals from variableManager in both the name and the value
        // cells.
        formUrlEncodedViewer.getNameEditingSupport().setAutoActivationCharacters(new char[] { '[' });
        formUrlEncodedViewer.getValueEditingSupport().addProposalProvider(varProposalProvider);
        formUrlEncodedViewer.getValueEditingSupport().setAutoActivationCharacters(new char[] { '[' });

        final NameValuePairViewerToolBar xFormViewerToolBar = new NameValuePairViewerToolBar(xFormComposite,
                PairType.FORM, undoManager);
        xFormViewerToolBar.setViewer(formUrlEncodedViewer);
        GridDataFactory.swtDefaults().grab(false, true).align(SWT.FILL, SWT.BEGINNING).applyTo(xFormViewerToolBar);

        return xFormComposite;
    }

    protected Control createFormDataViewer(final Composite parent) {
        final Composite formDataComposite = new Composite(parent, SWT.NONE);
        GridLayoutFactory.fillDefaults().numColumns(2).spacing(0, 0).applyTo(formDataComposite);

        // The value-type checkbox style is the only difference from the url-encoded page's table.
        formDataViewer = new NameValuePairViewer(formDataComposite, undoManager,
                EnumSet.of(Style.VALUE_TYPE_CHECKBOX));
        GridDataFactory.fillDefaults().grab(true, true).applyTo(formDataViewer.getControl());

        final VariableContentProposalProvider varProposalProvider = new VariableContentProposalProvider(
                variableManager);
        formDataViewer.getNameEditingSupport().addProposalProvider(varProposalProvider);
        formDataViewer.getNameEditingSupport().setAutoActivationCharacters(new char[] { '[' });
        formDataViewer.getValueEditingSupport().addProposalProvider(varProposalProvider);
        formDataViewer.getValueEditingSupport().setAutoActivationCharacters(new char[] { '[' });

        final NameValuePairViewerToolBar formDataViewerToolBar = new NameValuePairViewerToolBar(formDataComposite,
                PairType.FORM, undoManager);
        formDataViewerToolBar.setViewer(formDataViewer);
        GridDataFactory.swtDefaults().grab(false, true).align(SWT.FILL, SWT.BEGINNING).applyTo(formDataViewerToolBar);

        return formDataComposite;
    }

    protected boolean isReadOnly() {
        return false;
    }

    /**
     * Copies the body's raw text, with null treated as empty, into every document whose type
     * matches the body's text type, or into all documents when the type is ANY. Documents already
     * holding that text are left alone, so text just written back from an edit is not set again.
     * Non-text bodies leave the documents unchanged.
     */
    protected void updateTextDocument() {
        if (httpBody instanceof RawTextBody) {
            RawTextBody rawTextBody = (RawTextBody) httpBody;
            final String content = StringUtils.defaultString(rawTextBody.getRawText(), "");
            textDocuments.forEach((Type textType, IDocument doc) -> {
                if ((rawTextBody.getType() == textType || rawTextBody.getType() == Type.ANY)
                        && !Objects.equals(content, doc.get())) {
                    doc.set(content);
                }
            });
        }
    }

    public BodyTypeView getBodyTypeView() {
        return bodyTypeView;
    }

    public AbstractHttpBody getHttpBody() {
        return httpBody;
    }

    public void setBody(final BodyTypeView bodyTypeView, final AbstractHttpBody httpBody) {
        // Rebinding the same instance, including null onto null, only switches the page and skips
        // detaching and reattaching the listener.
        if (httpBody == this.httpBody) {
            setBodyTypeView(bodyTypeView);
            return;
        }
        requireNonNull(bodyTypeView, "null bodyTypeView");
        // Detaches from the previous body before replacing it, so its later changes no longer
        // reach these documents.
        if (this.httpBody != null) {
            this.httpBody.removePropertyChangeListener("changed",
                    (PropertyChangeListener) propertyChangeListener.getListener());
        }
        // Assigned before the pages are loaded: setting the file path text fires the modify
        // listener, which then writes that same path into the new BinaryBody rather than into the
        // old body.
        this.httpBody = httpBody;

        if (httpBody instanceof FormDataBody) {
            final FormDataBody formDataBody = (FormDataBody) httpBody;
            // Requires the matching page to have been built in the constructor; formDataViewer,
            // formUrlEncodedViewer and fileBrowse stay null otherwise.
            formDataViewer.setNameValuePairs(formDataBody.getData());
        } else if (httpBody instanceof FormUrlEncodedBody) {
            final FormUrlEncodedBody formEncodedBody = (FormUrlEncodedBody) httpBody;
            formUrlEncodedViewer.setNameValuePairs(formEncodedBody.getData());
        } else if (httpBody instanceof BinaryBody) {
            fileBrowse.getTextControl().setText(((BinaryBody) httpBody).getFilePath());
        }

        // A new body must be non-null by this point, as it is dereferenced here.
        httpBody.addModelPropertyChangeListener("changed",
                propertyChangeListener.getListener());

        // setBodyTypeView refreshes documents only when the text type changes; the explicit call
        // below covers a new body whose text type equals the previous view's.
        setBodyTypeView(bodyTypeView);
        updateTextDocument();
    }

    public void setBodyTypeView(final BodyTypeView bodyTypeView) {
        requireNonNull(bodyTypeView, "null bodyTypeView");
        stackLayout.setTopControl(bodyTypeView);
        // Documents refresh only on the first call or when the text type changes: JSON to XML
        // refreshes, while FORM_DATA to BINARY, both RAW, does not.
        final boolean updateDocuments = this.bodyTypeView == null ||
                this.bodyTypeView.getTextType() != bodyTypeView.getTextType();
        this.bodyTypeView = bodyTypeView;
        if (updateDocuments) {
            updateTextDocument();
        }
    }

    /**
     * Edits reach the model only after DelayedDocumentListener's 300 delay, and only while the
     * bound body is a RawTextBody whose type equals this document's type; a body of type ANY
     * receives no write-back.
     */
    protected void addDocumentListener(final Type textType, final IDocument document) {
        if (isReadOnly()) {
            return;
        }
        document.addDocumentListener(new DelayedDocumentListener(300, (DocumentEvent docEvent) -> {
            if (httpBody instanceof RawTextBody) {
                final RawTextBody rawTextBody = (RawTextBody) httpBody;
                if (rawTextBody.getType() == textType) {
                    // The write runs inside the Togglable's run, the same wrapper that holds the
                    // model listener it triggers; updateTextDocument's equality check also keeps
                    // the document from being reset to its own text.
                    propertyChangeListener.run(() -> {
                        rawTextBody.setRawText(document.get());
                    });
                }
            }
        }));
    }

    /**
     * Chooses the factory's read-only or editing action set from isReadOnly.
     */
    private void addSourceViewerActions(final SourceViewer viewer) {
        if (isReadOnly()) {
            SourceViewerFactory.addBasicReadOnlySourceViewerActions(viewer);
        } else {
            SourceViewerFactory.addBasicSourceViewerActions(viewer);
        }
    }

}
