/*
 * Shows a wizard page that lists the stored request groups as checkboxes, takes a destination file
 * and a zip flag, and keeps the page's error message current. The constructor reads the groups
 * once from the store; a read failure is kept as an error rather than thrown, and it stays on the
 * page. The control listeners write straight into the selection, destination and zip fields, and
 * the getters hand those fields to whoever finishes the wizard. setDefaultSelectedRequestGroup has
 * to run before createPage, because the viewer reads the selection only once, when it is built.
 */
package io.toro.coder.httpclient.ui.request.group.io;

import io.toro.coder.httpclient.request.group.RequestGroup;
import io.toro.coder.httpclient.store.HttpRequestStore;
import io.toro.coder.httpclient.ui.help.HttpClientHelpContexts;
import io.toro.coder.ui.control.FileBrowseComposite;
import io.toro.coder.ui.wizard.AbstractCoderWizardPage;
import io.toro.coder.xtend.common.ui.control.Controls;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * Asks for the request groups to export, the destination file and whether it is a zip file.
 */
public class ExportRequestGroupWizardPage extends AbstractCoderWizardPage {

    private final List<RequestGroup> requestGroups = new ArrayList<>();
    /**
     * Stays null when reading the groups succeeded; once set, validate shows it ahead of every
     * other check.
     */
    private String loadError;
    private List<RequestGroup> selectedRequestGroups = new ArrayList<>();
    private String destination = "";
    private boolean zip;

    public ExportRequestGroupWizardPage(HttpRequestStore requestStore) {
        super("Export", "Export HTTP Requests", "Select the request groups and the file to export them to");
        setHelpContextId(HttpClientHelpContexts.EXPORT_REQUEST_WIZARD);
        try {
            requestGroups.addAll(requestStore.getGroups());
        } catch (IOException e) {
            loadError = "Failed to read the request groups: " + e.getMessage();
        }
    }

    /**
     * Checks the stored groups that have the ids of the given groups.
     */
    public void setDefaultSelectedRequestGroup(List<RequestGroup> defaults) {
        // Matching is by id, so the selection holds the page's own loaded instances and not the
        // caller's objects. Defaults with no stored counterpart are dropped. For example, defaults
        // with ids "a" and "x" against stored "a" and "b" select only "a".
        Set<String> ids = defaults.stream().map(RequestGroup::getId).collect(Collectors.toSet());
        selectedRequestGroups = requestGroups.stream().filter(group -> ids.contains(group.getId()))
                .collect(Collectors.toList());
    }

    @Override
    protected Composite createPage(Composite parent) {
        return Controls.newComposite(parent, page -> {
            Controls.fillGridLayout(page, 2);
            Controls.grabBoth(Controls.fillGridData(page));
            Controls.topLeft(Controls.fillGridData(Controls.newLabel(page, "Request groups:")));
            CheckboxTableViewer groupsViewer = CheckboxTableViewer.newCheckList(page, SWT.BORDER);
            Controls.grabBoth(Controls.fillGridData(groupsViewer.getControl()));
            groupsViewer.setContentProvider(ArrayContentProvider.getInstance());
            groupsViewer.setLabelProvider(LabelProvider.createTextProvider(group -> ((RequestGroup) group).getName()));
            groupsViewer.setInput(requestGroups);
            // Only the selection present at this moment is checked, so later calls to
            // setDefaultSelectedRequestGroup do not reach the viewer.
            groupsViewer.setCheckedElements(selectedRequestGroups.toArray());
            groupsViewer.addCheckStateListener(e -> {
                // Every check change replaces the whole list with the viewer's checked elements,
                // so the field never holds stale picks.
                selectedRequestGroups = Stream.of(groupsViewer.getCheckedElements()).map(RequestGroup.class::cast)
                        .collect(Collectors.toList());
                validate();
            });

            Controls.newLabel(page, "Destination:");
            FileBrowseComposite fileBrowse = new FileBrowseComposite(page, SWT.SAVE, page.getShell());
            Controls.hGrab(Controls.fillGridData(fileBrowse));
            fileBrowse.setMessage("Browse for a file (*.requests, *.zip)");
            fileBrowse.setExtensionsAndNames(new String[] {
                    "*.requests", "HTTP Requests (*.requests)",
                    "*.zip", "Zip file (*.zip)" });
            // Typing and browsing both end up in the text control, so this one listener keeps the
            // destination in step with either.
            Controls.onModify(fileBrowse.getTextControl(), (e, text) -> {
                destination = text.getText();
                validate();
            });

            Button zipButton = new Button(page, SWT.CHECK);
            zipButton.setText("Export as a zip file");
            Controls.hSpan(Controls.fillHGridData(zipButton), 2);
            // The zip flag does not take part in validation, so no validate call is needed here.
            Controls.onSelection(zipButton, e -> zip = zipButton.getSelection());
            // Runs once after the controls are built, so the first error shows before any input.
            // With no default groups it reads "Select at least one request group".
            validate();
        });
    }

    /**
     * Returns the field itself; since every check change assigns a new list, a list taken earlier
     * keeps the older selection.
     */
    public Collection<RequestGroup> getSelectRequestGroups() {
        return selectedRequestGroups;
    }

    public Boolean isZip() {
        return zip;
    }

    public String getDestination() {
        return destination;
    }

    /**
     * Reports only the first failing rule, in this order: load error, then empty selection, then
     * blank destination. A null message clears the error.
     */
    private void validate() {
        if (loadError != null) {
            updateErrorMessage(loadError);
        } else if (selectedRequestGroups.isEmpty()) {
            updateErrorMessage("Select at least one request group");
        } else {
            // isBlank also rejects a destination of only whitespace, such as "  ".
            updateErrorMessage(StringUtils.isBlank(destination) ? "Destination cannot be blank" : null);
        }
    }

}
