/*
 * Drives the export wizard for request groups and checks the file written for each format, the
 * error shown when writing fails, and the conditions for enabling Finish. export writes a file
 * with or without the zip format; the wizard itself is driven through a reply to the dialog that
 * ExportRequestGroupHandler opens.
 */
package io.toro.coder.httpclient.ui.request.group.io;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.toro.coder.httpclient.ui.GroupViewTest;
import io.toro.coder.ui.control.FileBrowseComposite;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Table;
import org.junit.jupiter.api.Test;

class ExportRequestGroupWizardTest extends GroupViewTest {

    /**
     * The format sets the extension, replacing any other one: a becomes a.requests, b.zip written
     * plain becomes b.requests, c becomes c.zip and d.requests as a zip becomes d.zip.
     */
    @Test
    void theDestinationTakesTheExtensionOfTheFormat() throws Exception {
        saveGroup("Shop", "GET list http://127.0.0.1/orders");
        reopen();
        export(dataDir.resolve("a").toString(), false, "Shop");
        export(dataDir.resolve("b.zip").toString(), false, "Shop");
        export(dataDir.resolve("c").toString(), true, "Shop");
        export(dataDir.resolve("d.requests").toString(), true, "Shop");

        for (String name : List.of("a.requests", "b.requests", "c.zip", "d.zip")) {
            Path file = dataDir.resolve(name);
            assertTrue(Files.exists(file), name);
            // A ZIP file starts with the bytes "PK"; ISO_8859_1 decodes any byte, so the file
            // reads as text whatever it holds.
            assertEquals(name.endsWith(".zip"), Files.readString(file, ISO_8859_1).startsWith("PK"), name);
        }
        // The plain export does not also leave a file under the name that was typed.
        assertFalse(Files.exists(dataDir.resolve("b.zip")));
    }

    /**
     * A destination inside a directory that does not exist fails when written; the wizard stays
     * open and shows the error, which is gathered while the dialog is still up.
     */
    @Test
    void anExportThatFailsIsShownAndTheWizardStaysOpen() throws Exception {
        saveGroup("Shop", "GET list http://127.0.0.1/orders");
        reopen();
        List<String> errors = new ArrayList<>();
        reply(shell -> {
            check(find(shell, Table.class).get(0), "Shop");
            find(shell, FileBrowseComposite.class).get(0).getTextControl()
                    .setText(dataDir.resolve("missing/shop").toString());
            press(shell, "Finish");
            assertFalse(shell.isDisposed());
            errors.addAll(errorsShown());
        });
        workbench.execute(new ExportRequestGroupHandler());

        assertEquals(List.of("Failed to export HTTP requests"), errors);
    }

    /**
     * Each state records the page's error message and whether Finish is enabled: no group checked
     * gives the group message, a group without a destination gives the destination message, and
     * both give a null message and an enabled Finish.
     */
    @Test
    void finishNeedsAGroupAndADestination() throws Exception {
        saveGroup("Shop", "GET list http://127.0.0.1/orders");
        reopen();
        List<String> states = new ArrayList<>();
        reply(shell -> {
            // The dialog keeps its WizardDialog in the shell's data.
            Runnable state = () -> states.add(((WizardDialog) shell.getData()).getCurrentPage().getErrorMessage()
                    + ", " + button(shell, "Finish").isEnabled());
            state.run();
            check(find(shell, Table.class).get(0), "Shop");
            state.run();
            find(shell, FileBrowseComposite.class).get(0).getTextControl().setText(dataDir.resolve("x").toString());
            state.run();
        });
        workbench.execute(new ExportRequestGroupHandler());

        assertEquals(List.of("Select at least one request group, false", "Destination cannot be blank, false",
                "null, true"), states);
    }
}
