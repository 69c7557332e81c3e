/*
 * Builds and drives the editor for one HTTP request: a method combo, a single-line URL field with
 * a Send button, tabs for info, parameters, body, authentication and headers, and a response
 * viewer beside them. Widget edits are written into the current HttpRequest, and a "changed"
 * listener on that model routes property events to the handle* methods. Those methods keep the
 * URL, the parameter table, the auth headers and the Content-Type header in step with each other.
 * Many of these writes are wrapped in modelListener.run or urlListener.run, the Togglable wrappers
 * around those two listeners. setHttpRequest swaps the model after construction and refreshes
 * every control, and sendRequest hands the model to the executor and shows the result.
 */
package io.toro.coder.httpclient.ui.request;

import io.toro.coder.core.databind.model.ModelPropertyChangeEvent;
import io.toro.coder.core.databind.model.ModelPropertyChangeListener;
import io.toro.coder.core.operation.DefaultUndoManager;
import io.toro.coder.core.operation.UndoManager;
import io.toro.coder.core.util.ExceptionUtil;
import io.toro.coder.core.util.Togglable;
import io.toro.coder.httpclient.execution.HttpRequestExecutor;
import io.toro.coder.httpclient.request.HttpRequest;
import io.toro.coder.httpclient.request.auth.AbstractAuth;
import io.toro.coder.httpclient.request.body.RawTextBody;
import io.toro.coder.httpclient.request.pair.NameValuePair;
import io.toro.coder.httpclient.ui.header.HttpHeaderContentProposalProvider;
import io.toro.coder.httpclient.ui.header.HttpHeaderRegistry;
import io.toro.coder.httpclient.ui.header.HttpHeaderValueContentProposalProvider;
import io.toro.coder.httpclient.ui.request.auth.HttpAuthViewer;
import io.toro.coder.httpclient.ui.request.auth.HttpClientAuthViewerToolBar;
import io.toro.coder.httpclient.ui.request.body.BodyTypeView;
import io.toro.coder.httpclient.ui.request.body.HttpBodyViewer;
import io.toro.coder.httpclient.ui.request.body.HttpBodyViewerToolBar;
import io.toro.coder.httpclient.ui.request.pair.NameValuePairViewer;
import io.toro.coder.httpclient.ui.request.pair.NameValuePairViewerToolBar;
import io.toro.coder.httpclient.ui.response.HttpResponseViewer;
import io.toro.coder.httpclient.ui.variable.VariableContentProposalProvider;
import io.toro.coder.httpclient.ui.variable.VariableDialog;
import io.toro.coder.httpclient.variable.VariableContext;
import io.toro.coder.httpclient.variable.VariableManager;
import io.toro.coder.httpclient.variable.VariableNotFoundException;
import io.toro.coder.job.CoderJob;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.coder.ui.control.SourceViewerFactory;
import io.toro.coder.ui.control.builder.ButtonBuilder;
import io.toro.coder.ui.control.builder.CTabItemBuilder;
import io.toro.coder.ui.control.builder.LabelBuilder;
import io.toro.coder.ui.control.builder.TextBuilder;
import io.toro.coder.ui.markdown.MarkdownViewer;
import io.toro.coder.ui.markdown.MarkdownViewerToolBar;
import io.toro.coder.ui.text.DelayedDocumentListener;
import io.toro.coder.ui.text.UrlSourceViewerConfiguration;
import io.toro.coder.ui.theme.CoderStyleUtil;
import io.toro.coder.ui.util.ValidationUtil;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import okhttp3.HttpUrl;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.databinding.observable.list.IObservableList;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class HttpRequestViewer {

	/*
	 * Model objects
	 */
	private final UndoManager undoManager;
	/**
	 * The request being edited. It starts as the empty request made in the constructor and is
	 * replaced by setHttpRequest.
	 */
	private HttpRequest httpRequest;

	/**
	 * Wraps handleRequestChanged. The same listener instance is taken off the old request and
	 * attached to the new one in setHttpRequest.
	 */
	private Togglable<ModelPropertyChangeListener> modelListener;
	/**
	 * Wraps the delayed listener on the URL document. setHttpRequest and handleParametersChanged
	 * set the document text through urlListener.run.
	 */
	private Togglable<IDocumentListener> urlListener;
	private final HttpRequestExecutor requestExecutor;

	/*
	 * Controls
	 */
	private Composite control;
	private Text nameText;
	private MarkdownViewer descriptionViewer;
	private ComboViewer httpMethodViewer;
	private SourceViewer urlViewer;
	private Button sendRequestBtn;
	/**
	 * Error marker on the URL field. validateUrl shows or hides it and sets its text to the
	 * current problem, and sendRequest reuses that text as its error dialog message.
	 */
	private ControlDecoration urlDecoration;

	/**
	 * Tab order fixes the indices: Info 0, Parameters 1, Body 2, Authentication 3, Headers 4. The
	 * header double-click handler relies on Authentication being index 3.
	 */
	private CTabFolder requestTabFolder;
	private HttpBodyViewer requestBodyViewer;
	private NameValuePairViewer requestParamViewer;
	private HttpAuthViewer authViewer;
	private NameValuePairViewer requestHeaderViewer;
	private HttpBodyViewerToolBar bodyToolBar;
	private HttpClientAuthViewerToolBar authToolBar;

	/**
	 * Receives the running job, then either the response or an error status, from sendRequest.
	 */
	private HttpResponseViewer responseViewer;

	private VariableManager variableManager;

	private HttpHeaderRegistry httpHeaderRegistry;

	/**
	 * All three collaborators are required, and a null one fails at once with a
	 * NullPointerException naming it. The model listener is attached before createControls builds
	 * the widgets, and the URL field takes focus once they exist.
	 */
	public HttpRequestViewer(Composite parent, HttpRequestExecutor requestExecutor,
			VariableManager variableManager, HttpHeaderRegistry httpHeaderRegistry) {
		this.requestExecutor = Objects.requireNonNull(requestExecutor, "null requestExecutor");
		this.variableManager = Objects.requireNonNull(variableManager, "null variableManager");
		this.httpHeaderRegistry = Objects.requireNonNull(httpHeaderRegistry, "null httpHeaderRegistry");

		undoManager = new DefaultUndoManager();

		// Need to instantiate a HttpRequest to make sure certain controls are initialized with the correct data
		httpRequest = new HttpRequest("");
		modelListener = Togglable.create(ModelPropertyChangeListener.class, this::handleRequestChanged);
		httpRequest.addModelPropertyChangeListener("changed", modelListener.getListener());
		createControls(parent);
		urlViewer.getTextWidget().setFocus();
	}

	/**
	 * The model listener moves from the old request to the new one, and the undo history is
	 * flushed so undo cannot step back into edits made on the previous request. Each control is
	 * then reloaded from the new model, with the URL document set inside urlListener.run.
	 */
	public void setHttpRequest(HttpRequest httpRequest) {
		if (this.httpRequest != null) {
			this.httpRequest.removePropertyChangeListener(modelListener.getListener());
		}
		this.httpRequest = httpRequest;
		this.httpRequest.addModelPropertyChangeListener("changed", modelListener.getListener());
		undoManager.flushUndoContext();

		nameText.setText(httpRequest.getName());
		descriptionViewer.setMarkdown(httpRequest.getDescription());
		httpMethodViewer.setSelection(new StructuredSelection(httpRequest.getHttpMethod()));
		urlListener.run(() -> urlViewer.getDocument().set(httpRequest.getUrl()));
		BodyTypeView bodyTypeView = BodyTypeView.from(httpRequest.getBody());
		requestBodyViewer.setBody(bodyTypeView, httpRequest.getBody());
		bodyToolBar.setBodyTypeView(bodyTypeView);
		authViewer.setAuth(httpRequest.getAuth().getType(), httpRequest.getAuth());
		authToolBar.setAuthType(httpRequest.getAuth().getType());
		requestParamViewer.setNameValuePairs(httpRequest.getParameters());
		requestHeaderViewer.setNameValuePairs(httpRequest.getHeaders());

		// Re-derives dependent state in this order: the Content-Type header from the body, the
		// parameter list parsed from the URL, the auth headers, and finally the URL rewritten from
		// the parameters so its query string matches the table.
		handleBodyChanged();
		handleUrlChanged();
		handleAuthChanged();
		handleParametersChanged();
	}

	public Control getControl() {
		return control;
	}

	public UndoManager getUndoManager() {
		return undoManager;
	}

	/*
	 * Creation
	 */
	@SuppressWarnings("null")
	private void createUrlViewer(Composite parent) {
		// Single-line source viewer spanning three of the five grid columns, between the method
		// combo and the Send button.
		urlViewer = new SourceViewer(parent, null, SWT.SINGLE | SWT.BORDER);
		GridDataFactory.swtDefaults().span(3, 1).grab(true, false).align(SWT.FILL, SWT.CENTER)
		.applyTo(urlViewer.getTextWidget());
		SourceViewerFactory.addBasicSourceViewerActions(urlViewer);
		SourceViewerFactory.supportUndo(urlViewer);

		urlDecoration = new ControlDecoration(urlViewer.getControl(), SWT.TOP | SWT.LEFT);
		urlDecoration.setImage(CoderUIPlugin.getImage(Images.ERROR_OVERLAY));
		urlDecoration.setDescriptionText("Invalid URL");
		// Starts hidden; validateUrl shows it when a check fails.
		urlDecoration.hide();

		UrlSourceViewerConfiguration config = new UrlSourceViewerConfiguration();
		config.setPathParameterProposalProvider((param, proposals) -> proposals.put(param, null));
		urlViewer.configure(config);
		urlViewer.setDocument(new Document());

		// Typed URL text is batched by the DelayedDocumentListener (delay 300) before it is
		// written to the model and handleUrlChanged rebuilds the parameter table from it.
		urlListener = Togglable.create(IDocumentListener.class,
				new DelayedDocumentListener(300, e -> modelListener.run(() -> {
					httpRequest.setUrl(e.getDocument().get());
					handleUrlChanged();
				})));
		urlViewer.getDocument().addDocumentListener(urlListener.getListener());
	}

	private void createControls(Composite parent) {
		parent = control = new Composite(parent, SWT.NONE);
		// Five columns: the method combo, the URL viewer spanning three, and the Send button. The
		// scrolled area below spans all five.
		GridLayoutFactory.fillDefaults().spacing(5, 8).extendedMargins(5, 5, 8, 8).numColumns(5).applyTo(parent);

		// HTTP method viewer
		httpMethodViewer = new ComboViewer(parent, SWT.READ_ONLY);
		httpMethodViewer.setContentProvider(ArrayContentProvider.getInstance());
		httpMethodViewer.setInput(HttpRequest.HttpMethod.values());
		// GET stays selected until setHttpRequest selects the request's own method.
		httpMethodViewer.setSelection(new StructuredSelection(HttpRequest.HttpMethod.GET));
		// A method change is written to the model and the auth headers are recomputed, because
		// toHeaders receives the whole request.
		httpMethodViewer.addSelectionChangedListener(e -> modelListener.run(() -> {
			httpRequest.setHttpMethod(
					(HttpRequest.HttpMethod) httpMethodViewer.getStructuredSelection().getFirstElement());
			handleAuthChanged();
		}));

		// URL viewer
		createUrlViewer(parent);

		// Send request button
		sendRequestBtn = ButtonBuilder.newButton(parent, "Send").selectionListener(
				SelectionListener.widgetSelectedAdapter(e -> {
					sendRequest();
				})).build();

		// Request and response composites
		ScrolledComposite scrolledComposite = new ScrolledComposite(parent, SWT.V_SCROLL | SWT.H_SCROLL);
		GridDataFactory.fillDefaults().span(5, 1).grab(true, true).applyTo(scrolledComposite);
		Composite scrolledContent = new Composite(scrolledComposite, SWT.NONE);
		GridLayoutFactory.fillDefaults().applyTo(scrolledContent);

		SashForm sashForm = new SashForm(scrolledContent, SWT.HORIZONTAL);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(sashForm);

		createRequestControls(sashForm);
		// Request controls are created first, so they take the left pane of the horizontal sash
		// and the response viewer takes the right.
		responseViewer = new HttpResponseViewer(sashForm);

		scrolledComposite.setContent(scrolledContent);
		scrolledComposite.setExpandHorizontal(true);
		scrolledComposite.setExpandVertical(true);
		// The minimum size is measured after both halves are built, so scrollbars appear once the
		// editor is shrunk below the content's natural size.
		scrolledComposite.setMinSize(scrolledContent.computeSize(SWT.DEFAULT, SWT.DEFAULT));
	}

	private void createRequestControls(Composite parent) {
		Composite requestComposite = new Composite(parent, SWT.NONE);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(requestComposite);
		GridLayoutFactory.fillDefaults().applyTo(requestComposite);

		Composite titleComposite = new Composite(requestComposite, SWT.NONE);
		GridLayoutFactory.fillDefaults().numColumns(2).applyTo(titleComposite);
		GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).applyTo(titleComposite);
		LabelBuilder.newLabel(titleComposite, "Request");

		// Variable manager opener
		ToolBar varToolBar = new ToolBar(titleComposite, SWT.FLAT);
		GridDataFactory.swtDefaults().align(SWT.END, SWT.CENTER).grab(true, false).applyTo(varToolBar);
		CoderStyleUtil.styleFlatButton(varToolBar);
		ToolItem openVarMngrItem = new ToolItem(varToolBar, SWT.PUSH);
		openVarMngrItem.setImage(CoderUIPlugin.getImage(Images.SET_EXPRESSION));
		openVarMngrItem.setToolTipText("View available variables");
		// Opens a VariableDialog on the same variable manager that URL validation and the proposal
		// providers use.
		openVarMngrItem.addSelectionListener(
				SelectionListener.widgetSelectedAdapter(e -> new VariableDialog(getControl().getShell(), variableManager).open()));

		requestTabFolder = new CTabFolder(requestComposite, SWT.NONE);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(requestTabFolder);
		CTabItemBuilder.newCTabItem(requestTabFolder).text("Info").image(CoderUIPlugin.getImage(Images.REST_SUMMARY))
		.control(createInfoTab(requestTabFolder));

		CTabItemBuilder.newCTabItem(requestTabFolder).text("Parameters")
		.image(CoderUIPlugin.getImage(Images.REST_PARAMETERS))
		.control(createRequestParametersTab(requestTabFolder));

		CTabItemBuilder.newCTabItem(requestTabFolder).text("Body").image(CoderUIPlugin.getImage(Images.REST_BODY_PARAMETER))
		.control(createRequestBodyTab(requestTabFolder));

		CTabItemBuilder.newCTabItem(requestTabFolder).text("Authentication")
		.image(CoderUIPlugin.getImage(Images.USER_MANAGER))
		.control(createRequestAuthTab(requestTabFolder));

		CTabItemBuilder.newCTabItem(requestTabFolder).text("Headers").image(CoderUIPlugin.getImage(Images.REST_HEADERS))
		.control(createRequestHeadersTab(requestTabFolder));

		requestTabFolder.setSelection(0);
	}

	private Composite createInfoTab(Composite parent) {
		parent = new Composite(parent, SWT.NONE);
		parent.setBackground(CoderUIPlugin.getColor("CODER_COLOR_TAB_CONTENT_BG"));
		GridLayoutFactory.fillDefaults().numColumns(2).applyTo(parent);

		LabelBuilder.newLabel(parent, "Name:");
		// Name edits reach the model through a delayed modify listener.
		nameText = TextBuilder.newText(parent, SWT.BORDER)
				.modifyDelayedListener(text -> modelListener.run(() -> httpRequest.setName(text.getText())))
				.layoutData(GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create())
				.build();

		LabelBuilder.newLabel(parent, "Description:");
		descriptionViewer = new MarkdownViewer(parent, MarkdownViewer.Layout.SOURCE_PREVIEW, SWT.BORDER);
		// The viewer takes two rows of the second column, so the vertical toolbar created next
		// lands in the first column under the Description label, right-aligned.
		GridDataFactory.fillDefaults().grab(true, true).span(1, 2).applyTo(descriptionViewer);
		MarkdownViewerToolBar toolBar = new MarkdownViewerToolBar(parent, SWT.VERTICAL);
		GridDataFactory.swtDefaults().align(SWT.END, SWT.TOP).applyTo(toolBar);
		toolBar.setMarkdownViewer(descriptionViewer);

		// Description edits are batched by a DelayedDocumentListener (delay 500) before they reach
		// the model.
		descriptionViewer.getDocument().addDocumentListener(new DelayedDocumentListener(500,
				e -> modelListener.run(() -> httpRequest.setDescription(e.getDocument().get()))));

		return parent;
	}

	private Composite createRequestParametersTab(Composite parent) {
		parent = new Composite(parent, SWT.NONE);
		GridLayoutFactory.fillDefaults().numColumns(2).spacing(0, 0).applyTo(parent);

		// Parameters table with no extra styles. It shares the undo manager, and handleUrlChanged
		// replaces its contents whenever the URL is re-parsed.
		requestParamViewer = new NameValuePairViewer(parent, undoManager, Collections.emptySet());
		GridDataFactory.fillDefaults().grab(true, true).applyTo(requestParamViewer.getControl());
		requestParamViewer.setNameValuePairs(httpRequest.getParameters());

		VariableContentProposalProvider varProposalProvider = new VariableContentProposalProvider(
				variableManager);
		requestParamViewer.getNameEditingSupport().addProposalProvider(varProposalProvider);
		// '[' opens proposals, so typing the start of a [[variable]] reference suggests variable
		// names, in both the name and value columns.
		requestParamViewer.getNameEditingSupport().setAutoActivationCharacters(new char[] { '[' });
		requestParamViewer.getValueEditingSupport().addProposalProvider(varProposalProvider);
		requestParamViewer.getValueEditingSupport().setAutoActivationCharacters(new char[] { '[' });

		NameValuePairViewerToolBar viewerToolBar = new NameValuePairViewerToolBar(parent, NameValuePair.PairType.QUERY,
				undoManager);
		viewerToolBar.setViewer(requestParamViewer);
		GridDataFactory.swtDefaults().grab(false, true).align(SWT.FILL, SWT.BEGINNING).applyTo(viewerToolBar);

		return parent;
	}

	private Composite createRequestBodyTab(Composite parent) {
		parent = new Composite(parent, SWT.NONE);
		GridLayoutFactory.fillDefaults().applyTo(parent);

		// Both the toolbar and the viewer receive every BodyTypeView except HTML.
		bodyToolBar = new HttpBodyViewerToolBar(parent,
				EnumSet.complementOf(EnumSet.of(BodyTypeView.HTML)));
		GridDataFactory.swtDefaults().applyTo(bodyToolBar.getControl());

		requestBodyViewer = new HttpBodyViewer(parent, undoManager, variableManager,
				EnumSet.complementOf(EnumSet.of(BodyTypeView.HTML)));
		GridDataFactory.fillDefaults().grab(true, true).applyTo(requestBodyViewer.getControl());
		requestBodyViewer.setBody(BodyTypeView.from(httpRequest.getBody()), httpRequest.getBody());

		// Consider a form body whose raw text body is typed JSON, and the user selects JSON. The
		// text types match, so the else branch runs and switches only the body type, because it
		// differs. Selecting XML instead would take the first branch, setting both the body type
		// and the raw text type. Reselecting the view already in use changes nothing. Whenever a
		// change is made, the viewer is reloaded with the model's body.
		bodyToolBar.addBodyTypeViewListener(bodyTypeView -> {
			// Handle the situation where type is a text format and raw text body may be changing to another format
			if ((bodyTypeView == BodyTypeView.JSON ||
					bodyTypeView == BodyTypeView.XML ||
					bodyTypeView == BodyTypeView.YAML ||
					bodyTypeView == BodyTypeView.RAW_TEXT) &&
					!Objects.equals(bodyTypeView.getTextType(), httpRequest.getRawTextBody().getType())) {
				httpRequest.setBodyType(bodyTypeView.getBodyType());
				((RawTextBody) httpRequest.getBody()).setType(bodyTypeView.getTextType());
				requestBodyViewer.setBody(bodyTypeView, httpRequest.getBody());
			}
			else if (!Objects.equals(bodyTypeView.getBodyType(), httpRequest.getBody().getBodyType())) {
				httpRequest.setBodyType(bodyTypeView.getBodyType());
				requestBodyViewer.setBody(bodyTypeView, httpRequest.getBody());
			}
		});
		return parent;
	}

	private Composite createRequestAuthTab(Composite parent) {
		parent = new Composite(parent, SWT.NONE);
		GridLayoutFactory.fillDefaults().margins(10, 10).applyTo(parent);

		// Every auth type is offered in both the toolbar and the viewer.
		authToolBar = new HttpClientAuthViewerToolBar(parent, EnumSet.allOf(AbstractAuth.AuthType.class));
		GridDataFactory.fillDefaults().grab(true, false).applyTo(authToolBar.getControl());

		authViewer = new HttpAuthViewer(parent, variableManager, EnumSet.allOf(AbstractAuth.AuthType.class));
		GridDataFactory.fillDefaults().grab(true, true).applyTo(authViewer.getControl());

		authToolBar.addAuthTypeListener(authType -> {
			httpRequest.setAuthType(authType);
			authViewer.setAuth(authType, httpRequest.getAuth());
		});
		return parent;
	}

	private Composite createRequestHeadersTab(Composite parent) {
		parent = new Composite(parent, SWT.NONE);
		GridLayoutFactory.fillDefaults().numColumns(2).spacing(0, 0).applyTo(parent);

		requestHeaderViewer = new NameValuePairViewer(parent, undoManager,
				EnumSet.of(NameValuePairViewer.Style.ENABLED_CHECKBOX));
		GridDataFactory.fillDefaults().grab(true, true).applyTo(requestHeaderViewer.getControl());
		requestHeaderViewer.setNameValuePairs(httpRequest.getHeaders());
		// Name proposals come from the header registry and from variables. Value proposals do the
		// same, with the table viewer passed to the header value provider.
		requestHeaderViewer.getNameEditingSupport()
		.addProposalProvider(new HttpHeaderContentProposalProvider(httpHeaderRegistry, true));
		requestHeaderViewer.getValueEditingSupport().addProposalProvider(
				new HttpHeaderValueContentProposalProvider(httpHeaderRegistry, requestHeaderViewer.getTableViewer()));

		VariableContentProposalProvider varProposalProvider = new VariableContentProposalProvider(
				variableManager);
		requestHeaderViewer.getNameEditingSupport().addProposalProvider(varProposalProvider);
		requestHeaderViewer.getNameEditingSupport().setAutoActivationCharacters(new char[] { '[' });
		requestHeaderViewer.getValueEditingSupport().addProposalProvider(varProposalProvider);
		requestHeaderViewer.getValueEditingSupport().setAutoActivationCharacters(new char[] { '[' });


		NameValuePairViewerToolBar viewerToolBar = new NameValuePairViewerToolBar(parent,
				NameValuePair.PairType.HEADER, undoManager);
		viewerToolBar.setViewer(requestHeaderViewer);
		GridDataFactory.swtDefaults().grab(false, true).align(SWT.FILL, SWT.BEGINNING).applyTo(viewerToolBar);

		// Selects auth tab when double clicking an auth header
		requestHeaderViewer.getTableViewer().addDoubleClickListener(e -> {
			if (!e.getSelection().isEmpty()) {
				NameValuePair pair = (NameValuePair) ((IStructuredSelection) e.getSelection()).getFirstElement();
				if (pair.getPairType() == NameValuePair.PairType.HEADER_AUTH) {
					Table requestHeaderTable = requestHeaderViewer.getTableViewer().getTable();

					Point mouse = requestHeaderTable.toControl(Display.getCurrent().getCursorLocation());
					if (mouse.x <= requestHeaderTable.getColumn(0).getWidth()) {
						requestTabFolder.setSelection(3);
					}
				}
			}
		});

		return parent;
	}

	/*
	 * Actions
	 */
	public void sendRequest() {
		// The button is disabled while a request runs, so this early return also stops a
		// programmatic call from starting a second job.
		if (!sendRequestBtn.isEnabled()) {
			return;
		}
		// Validation runs on the document text, and the dialog shows whatever message validateUrl
		// left on the decoration.
		if (!validateUrl(urlViewer.getDocument().get())) {
			MessageDialog.openError(urlViewer.getTextWidget().getParent().getShell(), "Error",
					urlDecoration.getDescriptionText());
			return;
		}

		sendRequestBtn.setEnabled(false);
		// SWT widgets may only be touched on the UI thread, so the callback posts its work with
		// asyncExec and returns if the editor has been disposed in the meantime. The button is
		// re-enabled first. Then an exception becomes an error status, with "Unknown host." for
		// UnknownHostException, while a non-null response is shown. A null response with no
		// exception leaves the viewer unchanged.
		CoderJob<Void> requestJob = requestExecutor.execute(httpRequest, (response, ex) ->
		getControl().getDisplay().asyncExec(() -> {
			if (getControl().isDisposed()) {
				return;
			}
			sendRequestBtn.setEnabled(true);
			if (ex != null) {
				IStatus errorStatus = null;
				if (ex instanceof UnknownHostException) {
					errorStatus = ExceptionUtil.createMultiStatus("Unknown host.", ex);
				}
				else {
					errorStatus = ExceptionUtil.createMultiStatus(null, ex);
				}
				responseViewer.setErrorStatus(errorStatus);
				return;
			}
			if (response == null) {
				return;
			}

			responseViewer.setResponse(response);
		})
				);
		// The callback's work is posted with asyncExec, and sendRequest runs on the UI thread, so
		// the job reaches the response viewer before any result does.
		responseViewer.setRequestJob(requestJob);
	}

	/*
	 * Handlers
	 */
	private void handleRequestChanged(ModelPropertyChangeEvent e) {
		// Events from the request itself are dispatched by property name, and unlisted names are
		// ignored. Events from the nested auth or raw text body refresh headers. An event from any
		// NameValuePair, header rows included, rewrites the URL from the parameters.
		modelListener.run(() -> {
			String propertyName = e.getSourcePropertyName();
			if (e.getSource() instanceof HttpRequest) {
				switch (propertyName) {
				case "name":
					nameText.setText(httpRequest.getName());
					break;
				case "description":
					descriptionViewer.setMarkdown(httpRequest.getDescription());
					break;
				case "url":
					handleUrlChanged();
					break;
				case "parameters":
					handleParametersChanged();
					break;
				case "bodyType":
					handleBodyChanged();
					break;
				case "authentication":
					handleAuthChanged();
					break;
				default:
				}
			}
			else if (e.getSource() instanceof AbstractAuth) {
				handleAuthChanged();
			}
			else if (e.getSource() instanceof RawTextBody) {
				handleBodyChanged();
			}
			else if (e.getSource() instanceof NameValuePair) {
				handleParametersChanged();
			}
		});
	}

	private void handleUrlChanged() {
		// Reads the viewer text rather than the model, so setHttpRequest can call it right after
		// setting the document.
		String url = urlViewer.getDocument().get().trim();
		if (url.startsWith("[[")) {
			// Workaround for the case where the server address is a variable. This is an attempt to make the URL
			// parsable for updating parameters
			url = url.replaceFirst("\\[\\[(.*?)\\]\\]", "http://server.example");
		}

		// The old PATH and QUERY pairs are captured before the list is cleared below, so their
		// values and descriptions can be carried over.
		List<NameValuePair> oldPathParams = httpRequest.getParameters().stream()
				.filter(param -> param.getPairType() == NameValuePair.PairType.PATH).collect(Collectors.toList());
		List<NameValuePair> oldQueryParams = httpRequest.getParameters().stream()
				.filter(param -> param.getPairType() == NameValuePair.PairType.QUERY).collect(Collectors.toList());

		List<NameValuePair> pathParameters = HttpRequestUtil.getPathParameters(url);
		List<NameValuePair> queryParameters = new ArrayList<>();
		// HttpUrl.parse returns null for text it cannot parse, which leaves queryParameters empty.
		// A repeated name gives one pair per value, so "?a=1&a=2" yields two "a" pairs.
		try {
			HttpUrl httpUrl = HttpUrl.parse(url);
			if (httpUrl != null) {
				httpUrl.queryParameterNames().forEach(name -> httpUrl.queryParameterValues(name)
						.forEach(value -> queryParameters.add(new NameValuePair(name, value,
								NameValuePair.PairType.QUERY))));
			}
			// validateUrl runs on both the normal and the exception path, so the decoration
			// reflects the current text either way.
			validateUrl(urlViewer.getDocument().get().trim());
		}
		catch (Exception e) {
			validateUrl(urlViewer.getDocument().get().trim());
		}

		// Update parameters with previously entered path values
		for (NameValuePair path : pathParameters) {
			// A new path parameter takes the value and description of an old one with the same
			// name. If several old ones match, the last one wins, since each overwrites the one
			// before.
			oldPathParams.stream().filter(oldPath -> Objects.equals(oldPath.getName(), path.getName()))
			.forEach(oldPath -> {
				path.setValue(oldPath.getValue());
				path.setDescription(oldPath.getDescription());
			});
		}

		// Update parameters with previously entered query values
		for (NameValuePair query : queryParameters) {
			oldQueryParams.stream().filter(oldQuery -> Objects.equals(oldQuery.getName(), query.getName()))
			.forEach(oldQuery -> {
				oldQuery.setValue(query.getValue());
				query.setDescription(oldQuery.getDescription());
			});
		}

		// The list is rebuilt in place, path parameters first and then query parameters in URL
		// order, with the table selection saved before and reapplied after.
		ISelection oldSelection = requestParamViewer.getTableViewer().getSelection();
		httpRequest.getParameters().clear();
		httpRequest.getParameters().addAll(pathParameters);
		httpRequest.getParameters().addAll(queryParameters);
		requestParamViewer.getTableViewer().setSelection(oldSelection);

		// Auth headers are recomputed last because they are derived from the whole request.
		handleAuthChanged();
	}

	private void handleParametersChanged() {
		String url = urlViewer.getDocument().get();

		try {
			// Add parameters to url, i.e. replace path params, update query params, etc. Variables
			// stay as typed; a leading one stands for the server, as in handleUrlChanged.
			int server = url.trim().startsWith("[[") ? url.indexOf("]]") + 2 : 0;
			HttpUrl httpUrl = HttpUrl.parse(server > 1 ? "http://server.example" + url.substring(server) : url);
			// For unparsable text, parse returns null and newBuilder throws. The catch below then
			// only shows the error marker and leaves the document as typed.
			HttpUrl.Builder urlBuilder = httpUrl.newBuilder();
			// Every existing query name is removed and the model's QUERY pairs are appended in
			// table order, so the query string comes only from the table.
			httpUrl.queryParameterNames().forEach(urlBuilder::removeAllQueryParameters);
			httpRequest.getParameters().stream().filter(param -> param.getPairType() == NameValuePair.PairType.QUERY)
			.forEach(pair -> urlBuilder.addQueryParameter(pair.getName(), pair.getValue()));

			// Apply new URL to URL viewer
			url = urlBuilder.build().toString().replace("%5B%5B", "[[").replace("%5D%5D", "]]");
			if (server > 1) {
				url = urlViewer.getDocument().get().substring(0, server) + url.substring("http://server.example".length());
			}
			// Each PATH parameter's encoded placeholder, for example %7Bid%7D, is turned back into
			// {id}.
			for (NameValuePair p : httpRequest.getParameters()) {
				if (p.getPairType() == NameValuePair.PairType.PATH) {
					url = url.replace("%7B" + p.getName() + "%7D", "{" + p.getName() + "}");
				}
			}
			String newUrl = url;
			// The document is replaced with its selection kept, and the model receives the same
			// URL string.
			urlListener.run(() -> {
				ISelection oldSelection = urlViewer.getSelection();
				urlViewer.getDocument().set(newUrl);
				urlViewer.setSelection(oldSelection);
			});
			modelListener.run(() -> httpRequest.setUrl(newUrl));

			validateUrl(newUrl);
			handleAuthChanged();
		}
		catch (Exception e) {
			urlDecoration.show();
		}
	}

	private void handleBodyChanged() {
		// Copies the body's headers into the request's headers. A Content-Type header already
		// present is updated in place; otherwise the body header is inserted at the top of the
		// list.
		IObservableList<NameValuePair> headers = httpRequest.getHeaders();
		List<NameValuePair> bodyHeaders = httpRequest.getBody().getHeaders();

		for (NameValuePair bodyHeader : bodyHeaders) {
			Optional<NameValuePair> existingHeader = headers.stream()
					.filter(header -> Objects.equals(header.getName(), "Content-Type")
							&& Objects.equals(header.getName(), bodyHeader.getName()))
					.findFirst();
			existingHeader.ifPresent(header -> header.setValue(bodyHeader.getValue()));
			if (!existingHeader.isPresent()) {
				headers.add(0, bodyHeader);
			}
		}

		// Remove content type header if body no longer has data
		List<NameValuePair> headersToRemove = new ArrayList<>();
		for (NameValuePair header : headers) {
			if (Objects.equals(header.getName(), "Content-Type")
					&& bodyHeaders.stream()
					.noneMatch(bodyHeader -> Objects.equals(header.getName(), bodyHeader.getName()))) {
				headersToRemove.add(header);
			}
		}
		// Removals are collected first so the list is not modified while it is being iterated.
		headers.removeAll(headersToRemove);
	}

	private void handleAuthChanged() {
		modelListener.run(() -> {
			IObservableList<NameValuePair> headers = httpRequest.getHeaders();

			// Updates headers to correctly reflect changes made to auth
			List<NameValuePair> authHeaders = Collections.emptyList();
			// An unresolved variable leaves authHeaders empty, which makes the loop below remove
			// every HEADER_AUTH row.
			try {
				authHeaders = httpRequest.getAuth().toHeaders(httpRequest, variableManager);
			}
			catch (VariableNotFoundException e) {
				// Ignore
			}

			// Matches are looked for among HEADER_AUTH rows only, so a user-entered header with
			// the same name is not overwritten. Unmatched auth headers go to the top of the list.
			for (NameValuePair authHeader : authHeaders) {
				Optional<NameValuePair> existingHeader = headers.stream()
						.filter(header -> header.getPairType() == NameValuePair.PairType.HEADER_AUTH
						&& Objects.equals(header.getName(), authHeader.getName()))
						.findFirst();
				existingHeader.ifPresent(header -> header.setValue(authHeader.getValue()));
				if (!existingHeader.isPresent()) {
					headers.add(0, authHeader);
				}
			}

			// Clean up auth headers since authentication has changed
			List<NameValuePair> headersToRemove = new ArrayList<>();
			// Any HEADER_AUTH row whose name the current auth no longer produces is removed, for
			// example after switching the auth type to one that yields other header names.
			for (NameValuePair header : headers) {
				if (header.getPairType() == NameValuePair.PairType.HEADER_AUTH
						&& authHeaders.stream()
						.noneMatch(authHeader -> Objects.equals(header.getName(), authHeader.getName()))) {
					headersToRemove.add(header);
				}
			}
			headers.removeAll(headersToRemove);
		});
	}

	/*
	 * Helper methods
	 */
	private boolean validateUrl(String url) {
		if (StringUtils.isBlank(url)) {
			urlDecoration.setDescriptionText("The URL cannot be blank");
			urlDecoration.show();
			return false;
		}

		String parsedUrl = url.replaceAll("[{}]", "");
		try {
			parsedUrl = variableManager.replaceVariables(
					VariableContext.newContext(httpRequest).propertyName("url").build(), parsedUrl);
		}
		catch (VariableNotFoundException e) {
			urlDecoration.setDescriptionText(e.getLocalizedMessage());
			urlDecoration.show();
			return false;
		}
		if (ValidationUtil.isValidURL(parsedUrl)) {
			urlDecoration.hide();
			return true;
		}

		urlDecoration.setDescriptionText("Invalid URL");
		urlDecoration.show();
		return false;
	}
}
