/*
 * Collects a name, a markdown description and a target request group for saving a request, in a
 * resizable dialog. Each widget writes straight into the name, description and selectedGroup
 * fields as the user edits, and the getters return those fields. validate() ties the fields to the
 * Save button: it runs on every name edit and every group selection change, and once when the
 * button bar is built, because the OK button does not exist yet while the dialog area is being
 * created.
 */
package io.toro.coder.httpclient.ui.request;

import io.toro.coder.httpclient.request.group.RequestGroup;
import io.toro.coder.httpclient.store.HttpRequestStore;
import io.toro.coder.httpclient.ui.HttpClientUIPlugin;
import io.toro.coder.httpclient.ui.request.group.RequestGroupRoot;
import io.toro.coder.httpclient.ui.request.group.RequestGroupViewer;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.coder.ui.control.builder.LabelBuilder;
import io.toro.coder.ui.control.builder.TextBuilder;
import io.toro.coder.ui.dialog.PersistedDialog;
import io.toro.coder.ui.markdown.MarkdownViewer;
import io.toro.coder.ui.markdown.MarkdownViewerToolBar;
import io.toro.coder.ui.util.DocumentListener;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class SaveRequestDialog extends PersistedDialog {

    private String name;
    private String description;
    /**
     * Stays null until a group is picked in the tree, and while it is null the Save button stays
     * disabled.
     */
    private RequestGroup selectedGroup;

    private HttpRequestStore requestStore;
    private RequestGroupRoot groupRoot;
    private ControlDecoration nameDecoration;
    private RequestGroupViewer requestGroupViewer;

    public SaveRequestDialog(Shell parentShell, HttpRequestStore requestStore, RequestGroupRoot groupRoot, String name,
            String description) {
        super(parentShell);
        this.requestStore = requestStore;
        this.groupRoot = groupRoot;
        this.name = name;
        this.description = description;
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("Save Request");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = new Composite((Composite) super.createDialogArea(parent), SWT.NONE);
        GridLayoutFactory.fillDefaults().numColumns(2).applyTo(area);
        GridDataFactory.fillDefaults().grab(true, true).applyTo(area);

        LabelBuilder.newLabel(area, "Name:");
        // This listener is added inside build(), before the validate listener further down. SWT
        // notifies listeners in the order they were added, so name already holds the new text when
        // validate reads it.
        Text nameText = TextBuilder.newText(area, SWT.BORDER).text(name)
                .modifyListener(e -> this.name = ((Text) e.widget).getText())
                .layoutData(GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create())
                .build();

        // Error marker at the text's top-left corner, hidden until validate finds the name blank.
        nameDecoration = new ControlDecoration(nameText, SWT.LEFT | SWT.TOP);
        nameDecoration.setImage(CoderUIPlugin.getImage(Images.ERROR_OVERLAY));
        nameDecoration.setDescriptionText("Name cannot be blank");
        nameDecoration.hide();

        // This listener is added after the initial text is set, so filling the field does not run
        // validate before the OK button exists.
        nameText.addModifyListener(e -> validate());

        LabelBuilder.newLabel(area, "Description:");
        MarkdownViewer descriptionViewer = new MarkdownViewer(area, MarkdownViewer.Layout.SOURCE_PREVIEW, SWT.BORDER);
        // Spanning two rows means this viewer also fills the second column of the next row. The
        // toolbar created next therefore lands in the first column under the Description label,
        // right-aligned beside the viewer's lower half.
        GridDataFactory.fillDefaults().grab(true, true).span(1, 2).applyTo(descriptionViewer);
        descriptionViewer.setMarkdown(description);
        // Copies the whole document text on each change, so description matches what the editor
        // holds.
        descriptionViewer.getDocument()
                .addDocumentListener((DocumentListener) e -> this.description = e.getDocument().get());

        MarkdownViewerToolBar toolBar = new MarkdownViewerToolBar(area, SWT.VERTICAL);
        GridDataFactory.swtDefaults().align(SWT.END, SWT.TOP).applyTo(toolBar);
        toolBar.setMarkdownViewer(descriptionViewer);

        LabelBuilder.newLabel(area, "Select a request group to save to:")
                .layoutData(GridDataFactory.swtDefaults().span(2, 1).create());
        requestGroupViewer = new RequestGroupViewer(area, requestStore, SWT.BORDER);
        GridDataFactory.fillDefaults().grab(true, true).span(2, 1).applyTo(requestGroupViewer.getControl());
        requestGroupViewer.setInput(groupRoot);

        Label saveToLbl = LabelBuilder.newLabel(area, "")
                .layoutData(GridDataFactory.fillDefaults().grab(true, false).span(2, 1).create()).build();

        // A selected RequestGroup is taken as is. Any other element maps to the first segment of
        // its first tree path, if that segment is a RequestGroup. An empty selection, or a path
        // not rooted at a group, leaves the previously chosen group in place.
        requestGroupViewer.getViewer().addSelectionChangedListener(e -> {
            ITreeSelection selection = (ITreeSelection) requestGroupViewer.getViewer().getStructuredSelection();
            if (selection.getFirstElement() instanceof RequestGroup) {
                selectedGroup = (RequestGroup) selection.getFirstElement();
            } else if (!selection.isEmpty()) {
                // Any other selected element resolves to the group at the root of its tree path
                TreePath path = selection.getPaths()[0];
                if (path.getFirstSegment() instanceof RequestGroup) {
                    selectedGroup = (RequestGroup) path.getFirstSegment();
                }
            }

            if (selectedGroup != null) {
                saveToLbl.setText("The request will be saved to '" + selectedGroup.getName() + "'");
            } else {
                saveToLbl.setText("");
            }
            // The label's text changes length, so the layout is redone for it to show in full.
            saveToLbl.requestLayout();
            validate();
        });

        return area;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public RequestGroup getSelectedGroup() {
        return selectedGroup;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, "Save", true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
        // First validation, now that the OK button exists: a dialog opened with a blank name or no
        // group starts with Save disabled and the blank-name marker shown.
        validate();
    }

    @Override
    protected boolean isResizable() {
        return true;
    }

    @Override
    protected String getSettingsId() {
        // The fully qualified class name, shared by every instance of this dialog.
        return SaveRequestDialog.class.getName();
    }

    @Override
    protected AbstractUIPlugin getPlugin() {
        return HttpClientUIPlugin.getInstance();
    }

    @Override
    protected Point getDefaultDialogSizeSetting() {
        // 400 pixels wide and 500 high.
        return new Point(400, 500);
    }

    /**
     * Save is enabled only when the name is not blank and a group is chosen. StringUtils.isBlank
     * treats null, empty and whitespace-only text as blank, so a name of three spaces shows the
     * marker and disables Save.
     */
    private void validate() {
        boolean valid = true;

        if (StringUtils.isBlank(name)) {
            nameDecoration.show();
            valid = false;
        } else {
            nameDecoration.hide();
        }

        if (selectedGroup == null) {
           valid = false;
        }

        Button ok = getButton(OK);
        ok.setEnabled(valid);
    }

}
