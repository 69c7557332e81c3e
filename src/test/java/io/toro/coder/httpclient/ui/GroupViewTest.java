package io.toro.coder.httpclient.ui;

import io.toro.coder.httpclient.request.HttpRequest;
import io.toro.coder.httpclient.request.group.RequestGroup;
import io.toro.coder.httpclient.ui.request.group.RequestGroupRoot;
import io.toro.coder.httpclient.ui.request.group.io.ExportRequestGroupHandler;
import io.toro.coder.ui.control.FileBrowseComposite;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.TreeItem;

/**
 * The view on saved request groups: makes them, reads them back from the store and the tree, and
 * answers dialogs so that they always close.
 */
public abstract class GroupViewTest extends ViewTest {

    /** The stored groups as "name[request, ...]", by name. */
    protected List<String> stored() throws IOException {
        // Each group becomes its name followed by the list of its request names, e.g. "Orders[List
        // orders, Get order]"; a group with no requests gives "Orders[]".
        return store().getGroups().stream().map(group -> group.getName() + group.getRequests().stream()
                .map(HttpRequest::getName).collect(Collectors.toList())).collect(Collectors.toList());
    }

    /** The tree's labels, depth first, requests indented. */
    protected List<String> shown() {
        // Items for a group's requests exist only once the group has been expanded, so without
        // this the requests of a collapsed group would be left out.
        treeViewer().expandAll();
        List<String> shown = new ArrayList<>();
        for (TreeItem group : treeViewer().getTree().getItems()) {
            shown.add(group.getText());
            Arrays.stream(group.getItems()).forEach(request -> shown.add("  " + request.getText()));
        }
        return shown;
    }

    /** The view's group with this name. */
    protected RequestGroup group(String name) {
        // Fails the test when no group has the name; with duplicate names the first in the root's
        // order wins.
        return ((RequestGroupRoot) treeViewer().getInput()).getRequestGroups().stream()
                .filter(group -> group.getName().equals(name)).findFirst().orElseThrow();
    }

    /** The view's request with this name. */
    protected HttpRequest request(String name) {
        return ((RequestGroupRoot) treeViewer().getInput()).getRequestGroups().stream()
                .flatMap(group -> group.getRequests().stream())
                .filter(request -> request.getName().equals(name)).findFirst().orElseThrow();
    }

    /** The tree item showing the element. */
    protected TreeItem item(Object element) {
        treeViewer().expandAll();
        // Searches two levels only, groups and their requests, and matches by identity, so an
        // equal but distinct object is not found.
        return Arrays.stream(treeViewer().getTree().getItems())
                .flatMap(group -> Stream.concat(Stream.of(group), Arrays.stream(group.getItems())))
                .filter(item -> item.getData() == element).findFirst().orElseThrow();
    }

    /** Answers the next dialog; it is closed afterwards if the action left it open (or failed). */
    protected static void reply(Consumer<Shell> action) {
        // The finally closes the dialog even when the action throws, so a failed assertion cannot
        // leave a modal shell open.
        answer(shell -> {
            try {
                action.accept(shell);
            } finally {
                if (!shell.isDisposed()) {
                    shell.close();
                }
            }
        });
    }

    /** The messages of the error dialogs now open, which it closes. */
    protected static List<String> errorsShown() {
        List<String> messages = new ArrayList<>();
        for (Shell shell : display.getShells()) {
            // Only error dialogs count; the message is the first non-empty label, or "" when all
            // labels are blank.
            if (shell.getData() instanceof ErrorDialog dialog) {
                messages.add(find(shell, Label.class).stream().map(Label::getText)
                        .filter(text -> !text.isEmpty()).findFirst().orElse(""));
                dialog.close();
            }
        }
        return messages;
    }

    protected static Button button(Composite root, String label) {
        // Mnemonic markers are dropped before comparing, so "&Finish" matches "Finish".
        return find(root, Button.class).stream().filter(b -> b.getText().replace("&", "").equals(label))
                .findFirst().orElseThrow();
    }

    /** Ticks a row of a check list, as a click on its box does. */
    protected static void check(Table table, String row) {
        TableItem item = Arrays.stream(table.getItems()).filter(i -> i.getText().equals(row)).findFirst()
                .orElseThrow();
        // Setting the check state sends no event; the Selection with detail CHECK lets listeners
        // see the tick as if it came from a click.
        item.setChecked(true);
        Event event = new Event();
        event.item = item;
        event.detail = SWT.CHECK;
        table.notifyListeners(SWT.Selection, event);
    }

    /**
     * Exports through the Export command's wizard, ticking the extra groups; whether Finish was
     * enabled when pressed.
     */
    protected boolean export(String destination, boolean zip, String... extraGroups) {
        // An array so the reply, run later from the dialog's timer, can hand the value back.
        boolean[] finish = new boolean[1];
        reply(shell -> {
            Arrays.stream(extraGroups).forEach(group -> check(find(shell, Table.class).get(0), group));
            find(shell, FileBrowseComposite.class).get(0).getTextControl().setText(destination);
            Button zipBox = button(shell, "Export as a zip file");
            zipBox.setSelection(zip);
            // setSelection fires no Selection, so the listeners that react to the zip option are
            // notified by hand.
            zipBox.notifyListeners(SWT.Selection, new Event());
            // Read before pressing, because pressing Finish closes the wizard.
            finish[0] = button(shell, "Finish").isEnabled();
            press(shell, "Finish");
        });
        // The reply is queued before this call, because the wizard opens modally inside it and
        // only the timer can reach the wizard then.
        workbench.execute(new ExportRequestGroupHandler());
        return finish[0];
    }
}
