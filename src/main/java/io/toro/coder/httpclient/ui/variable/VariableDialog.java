/*
 * Shows a resizable dialog for browsing the variables known to a VariableManager and previewing
 * each one. The left pane lists the variable names, filtered by a search box; the right pane shows
 * the selected name, its description and a resolved sample value. Observable values tie the two
 * panes together. The search box writes search, table selection writes varName, and ISideEffect
 * blocks re-run whenever a value they read changes. A varName change thus refreshes the name
 * field, the description and, through getVariableValue, varValue and the value field. Only a Done
 * (OK) button is offered.
 */
package io.toro.coder.httpclient.ui.variable;

import io.toro.coder.httpclient.request.HttpRequest;
import io.toro.coder.httpclient.ui.HttpClientUIPlugin;
import io.toro.coder.httpclient.variable.VariableContext;
import io.toro.coder.httpclient.variable.VariableManager;
import io.toro.coder.httpclient.variable.VariableNotFoundException;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.coder.ui.control.UpDownFocusKeyListener;
import io.toro.coder.ui.control.builder.LabelBuilder;
import io.toro.coder.ui.control.builder.TextBuilder;
import io.toro.coder.ui.dialog.PersistedDialog;
import io.toro.coder.ui.theme.CoderStyleUtil;
import io.toro.coder.ui.util.SearchPatternFilter;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.databinding.observable.sideeffect.ISideEffect;
import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.core.databinding.observable.value.WritableValue;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.dialogs.SearchPattern;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class VariableDialog extends PersistedDialog {

    private final VariableManager varMngr;
    /**
     * Name of the selected variable, or "" when the table selection is empty; every preview side
     * effect reads it.
     */
    private final IObservableValue<String> varName = new WritableValue("", String.class);
    /**
     * Last resolved value of the selected variable, written by the selection side effect and by
     * the refresh button.
     */
    private final IObservableValue<String> varValue = new WritableValue("", String.class);

    public VariableDialog(Shell parentShell, VariableManager variableManager) {
        super(parentShell);
        varMngr = variableManager;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        // The same map feeds the table's rows (its keys) and the description lookup (its values).
        final var variables = varMngr.getVariables();

        Composite area = new Composite((Composite) super.createDialogArea(parent), SWT.NONE);
        GridLayoutFactory.fillDefaults().applyTo(area);
        GridDataFactory.fillDefaults().grab(true, true).applyTo(area);

        SashForm sashForm = new SashForm(area, SWT.HORIZONTAL);
        GridDataFactory.fillDefaults().grab(true, true).applyTo(sashForm);

        // Variable List
        final IObservableValue<String> search = new WritableValue("", String.class);
        Composite tableComposite = new Composite(sashForm, SWT.NONE);
        GridLayoutFactory.fillDefaults().applyTo(tableComposite);

        // Each keystroke is pushed into search, which re-runs the filter side effect below.
        Text searchText = TextBuilder.newText(tableComposite, SWT.SEARCH | SWT.ICON_SEARCH | SWT.ICON_CANCEL)
                .message("Search variable name or pattern (* )")
                .modifyListener(e -> search.setValue(((Text) e.widget).getText()))
                .layoutData(GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create())
                .build();

        TableViewer varNameViewer = new TableViewer(tableComposite, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL);
        GridDataFactory.fillDefaults().grab(true, true).applyTo(varNameViewer.getControl());
        varNameViewer.setContentProvider(ArrayContentProvider.getInstance());
        varNameViewer.setInput(variables.keySet());
        // An empty selection maps to "", which clears the name and description and makes
        // getVariableValue return "".
        varNameViewer.addSelectionChangedListener(e -> varName.setValue(e.getSelection().isEmpty() ? ""
                : varNameViewer.getStructuredSelection().getFirstElement().toString()));
        // MOD1 is Ctrl or Command depending on the platform, so that shortcut plus F in the table
        // moves focus back to the search box.
        varNameViewer.getTable().addKeyListener(KeyListener.keyReleasedAdapter(e -> {
            if (e.keyCode == 'f' && (e.stateMask & SWT.MOD1) != 0) {
                searchText.setFocus();
            }
        }));
        searchText.addKeyListener(new UpDownFocusKeyListener(varNameViewer.getTable()));

        SearchPatternFilter filter = new SearchPatternFilter() {
            @Override
            public boolean select(Viewer viewer, SearchPattern searchPattern, Object parentElement, Object element) {
                // A blank pattern passes every row, so clearing the search shows the full list
                // again.
                if (StringUtils.isBlank(searchPattern.getPattern()))
                    return true;
                String pattern = searchPattern.getPattern().toLowerCase();
                String value = element.toString().toLowerCase();
                // A row passes if it holds the lowercased pattern as a plain substring or if
                // SearchPattern matches it. Example: "date" keeps "currentDate" by the substring
                // test, while wildcard input such as "cur*" relies on the SearchPattern match.
                if (value.contains(pattern) || searchPattern.matches(value))
                    return true;
                return false;
            }
        };
        varNameViewer.addFilter(filter);
        // Reading search.getValue() inside the side effect makes it re-run on every search change,
        // updating the filter pattern and then refreshing the viewer.
        ISideEffect.create(()-> {
            filter.setSearchPattern(search.getValue());
            varNameViewer.refresh();
        });

        // Variable Preview
        Composite variablePreviewComposite = new Composite(sashForm, SWT.NONE);
        GridLayoutFactory.fillDefaults().numColumns(3).applyTo(variablePreviewComposite);

        LabelBuilder.newLabel(variablePreviewComposite, "Name:");

        Text varNameText = TextBuilder.newText(variablePreviewComposite)
                .editable(false)
                .layoutData(GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).span(2, 1).create())
                .build();
        ISideEffect.create(()-> varNameText.setText(varName.getValue()));

        LabelBuilder.newLabel(variablePreviewComposite, "Description:")
                .layoutData(GridDataFactory.swtDefaults().align(SWT.BEGINNING, SWT.TOP).create());
        Text varDescText = TextBuilder.newText(variablePreviewComposite, SWT.BORDER | SWT.WRAP)
                .editable(false)
                .layoutData(GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).span(2, 1).hint(-1, 80).create())
                .build();
        // A name with no entry in the map, such as "", yields null, which defaultString turns into
        // an empty description.
        ISideEffect.create(() -> varDescText.setText(StringUtils.defaultString(variables.get(varName.getValue()))));

        LabelBuilder.newLabel(variablePreviewComposite, "Preview Value:");
        Text varValueText = TextBuilder.newText(variablePreviewComposite)
                .editable(false)
                .layoutData(GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create())
                .build();
        ISideEffect.create(() -> varValueText.setText(varValue.getValue()));

        ToolBar toolBar = new ToolBar(variablePreviewComposite, SWT.FLAT);
        CoderStyleUtil.styleFlatButton(toolBar);
        ToolItem refreshItem = new ToolItem(toolBar, SWT.PUSH);
        refreshItem.setImage(CoderUIPlugin.getImage(Images.REFRESH));
        // Refresh resolves the selected variable again and writes the result to varValue, whose
        // side effect updates the preview field.
        refreshItem.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> varValue.setValue(getVariableValue(varName.getValue()))));

        Composite infoComposite = new Composite(variablePreviewComposite, SWT.NONE);
        GridDataFactory.fillDefaults().grab(true, true).span(3, 1).applyTo(infoComposite);
        GridLayoutFactory.fillDefaults().numColumns(2).applyTo(infoComposite);
        LabelBuilder.newLabel(infoComposite)
                .image(CoderUIPlugin.getImage(Images.INFO))
                .layoutData(GridDataFactory.swtDefaults().align(SWT.END, SWT.TOP).create());
        LabelBuilder.newLabel(infoComposite, SWT.WRAP, "Variables can be used generate random and dynamic data before to send a request for any property of the request (e.g. query parameter or form data). A variable name is wrapped in [[<variableName>]], e.g. [[currentDate]].")
                .layoutData(GridDataFactory.fillDefaults().align(SWT.FILL, SWT.TOP).grab(true, true).create());

        // The list pane gets 300 of 1000 weight units, that is 30% of the width, and the preview
        // pane 70%.
        sashForm.setWeights(new int[] { 300, 700 });

        // Reads varName, so the preview value is resolved again on every selection change.
        ISideEffect.create(() -> varValue.setValue(getVariableValue(varName.getValue())));

        // Selecting the first key fills the preview on opening; which key is first follows the
        // map's iteration order.
        if (!variables.isEmpty())
            varNameViewer.setSelection(new StructuredSelection(variables.keySet().iterator().next()));

        return area;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // The Done button is created with the OK id, which becomes the default button.
        createButton(parent, IDialogConstants.OK_ID, "Done", true);
    }

    @Override
    protected boolean isResizable() {
        return true;
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("Variables");
    }

    @Override
    protected String getSettingsId() {
        // The fully qualified class name serves as the settings id handed to PersistedDialog.
        return getClass().getName();
    }

    @Override
    protected AbstractUIPlugin getPlugin() {
        return HttpClientUIPlugin.getInstance();
    }

    @Override
    protected Point getDefaultDialogSizeSetting() {
        // Returns a size of 600 by 500 pixels as the default dialog size setting.
        return new Point(600, 500);
    }

    /**
     * Blank names skip resolution and return "". Otherwise the variable is resolved against a new
     * context built from an HttpRequest("0") for the "url" property. A null result and a
     * VariableNotFoundException both turn into "", so the preview field never receives null.
     */
    private String getVariableValue(String name) {
        if (StringUtils.isNotBlank(name)) {
            try {
                return StringUtils.defaultString(varMngr.getVariableValue(VariableContext.newContext(new HttpRequest("0")).propertyName("url").build(), name));
            } catch (VariableNotFoundException e) {
                // ignore
            }
        }
        return "";
    }
}
