package io.toro.coder.httpclient.ui;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.fail;

import io.toro.coder.httpclient.request.HttpRequest;
import io.toro.coder.httpclient.request.group.RequestGroup;
import io.toro.coder.httpclient.store.HttpRequestStore;
import io.toro.coder.httpclient.ui.request.RequestTabFolder;
import io.toro.coder.httpclient.ui.request.RequestTabFolder.RequestTab;
import io.toro.coder.httpclient.ui.request.group.RequestGroupViewer;
import io.toro.coder.workbench.Workbench;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.eclipse.core.databinding.observable.Realm;
import org.eclipse.jface.databinding.swt.DisplayRealm;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Builds the workbench stand-in's window around the view, as the IDE would, and drives it without
 * an event loop of its own: tests run the event loop with {@link #waitUntil}.
 */
public abstract class ViewTest {

    /**
     * One display is shared by all tests in the JVM.
     */
    protected static final Display display = Display.getDefault();

    @TempDir
    protected Path dataDir;
    protected Workbench workbench;

    @BeforeAll
    static void useDisplayRealm() {
        // Data binding needs a default realm; this one ties observables to the display's thread.
        DefaultRealm.set(DisplayRealm.getRealm(display));
    }

    @BeforeEach
    void openWorkbench() throws IOException {
        workbench = open();
    }

    @AfterEach
    void closeWorkbench() {
        // Every shell is disposed, so a dialog left open cannot block or answer anything in the
        // next test.
        for (Shell shell : display.getShells()) {
            shell.dispose();
        }
    }

    protected Workbench open() throws IOException {
        // The workbench reads and writes dataDir, so a new one on the same directory shows what an
        // earlier one saved.
        Workbench opened = new Workbench(display, dataDir);
        opened.shell.open();
        return opened;
    }

    protected HttpRequestStore store() {
        return workbench.context.get(HttpRequestStore.class);
    }

    /** Saves a group with new requests, each given as "METHOD name url". */
    protected RequestGroup saveGroup(String name, String... requests) throws IOException {
        RequestGroup group = store().createGroup();
        group.setName(name);
        for (String spec : requests) {
            int methodEnd = spec.indexOf(' ');
            int nameEnd = spec.lastIndexOf(' ');
            HttpRequest request = store().createRequest();
            request.setHttpMethod(HttpRequest.HttpMethod.valueOf(spec.substring(0, methodEnd)));
            request.setName(spec.substring(methodEnd + 1, nameEnd));
            request.setUrl(spec.substring(nameEnd + 1));
            request.setGroupId(group.getId());
            store().saveRequest(request);
            group.getRequests().add(request);
        }
        // The group is saved after its requests, once its list is filled.
        store().saveGroup(group);
        return group;
    }

    /** Closes the view and makes it again on the same data, so it shows what was saved. */
    protected void reopen() throws IOException {
        workbench.close();
        workbench = open();
    }

    /** The view's request group tree. */
    protected TreeViewer treeViewer() {
        return this.<RequestGroupViewer>field(workbench.view, "requestGroupViewer").getViewer();
    }

    /** The view's request tabs. */
    protected RequestTabFolder tabFolder() {
        return field(workbench.view, "requestTabFolder");
    }

    /** Types the URL into the tab's URL field and waits for its delayed listener to set it. */
    protected static void typeUrl(RequestTab tab, String url) {
        find((Composite) tab.getHttpRequestViewer().getControl(), StyledText.class).get(0).setText(url);
        // The field's listener sets the URL after a delay, so setText alone would leave the old
        // value.
        waitUntil(() -> tab.getEditedRequest().getUrl().equals(url));
    }

    /** A private field of a first-commit object, to reach a widget it does not hand out. */
    @SuppressWarnings("unchecked")
    protected static <T> T field(Object owner, String name) {
        try {
            T value = (T) FieldUtils.readField(owner, name, true);
            // A null field fails here, naming the field.
            assertNotNull(value, name);
            return value;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the event loop until the condition holds; fails after ten seconds. */
    protected static void waitUntil(BooleanSupplier condition) {
        // The condition is checked before each dispatch, so one that already holds returns at
        // once.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out");
            }
            // readAndDispatch returns false when nothing is pending; the 10 ms sleep avoids a busy
            // spin.
            if (!display.readAndDispatch()) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // Keeps the interrupt flag set and goes on waiting.
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /** Runs pending events for a moment, so delayed listeners fire. */
    protected static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        // Runs through waitUntil, so events are dispatched meanwhile; more than 10 000 ms fails
        // with a timeout.
        waitUntil(() -> System.currentTimeMillis() > end);
    }

    /** Answers the next dialog that opens: the action gets its shell once it is shown. */
    protected static void answer(Consumer<Shell> action) {
        // The timer fires only while something runs the event loop, such as a modal dialog's open
        // or waitUntil; it polls every 100 ms until a dialog shows.
        display.timerExec(100, new Runnable() {
            @Override
            public void run() {
                for (Shell shell : display.getShells()) {
                    // A non-null parent excludes the top-level window; a JFace window stores
                    // itself as its shell's data.
                    if (shell.isVisible() && shell.getData() instanceof Window && shell.getParent() != null) {
                        action.accept(shell);
                        // Only one dialog is answered; a later one needs another call.
                        return;
                    }
                }
                display.timerExec(100, this);
            }
        });
    }

    /** Presses the button with this label, as a click would. */
    protected static void press(Composite root, String label) {
        Button button = find(root, Button.class).stream()
                .filter(b -> b.getText().replace("&", "").equals(label)).findFirst()
                .orElseThrow(() -> new AssertionError("No button " + label));
        button.notifyListeners(SWT.Selection, new Event());
    }

    /** Every control of the type under the root, depth first. */
    protected static <T extends Control> List<T> find(Composite root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Control child : root.getChildren()) {
            // A matching control is still searched inside, so nested matches follow their parent.
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Composite) {
                found.addAll(find((Composite) child, type));
            }
        }
        return found;
    }

    /** Gives access to the protected setter of the default realm. */
    private abstract static class DefaultRealm extends Realm {
        /**
         * setDefault is protected in Realm, so it is reached through this subclass, which is never
         * instantiated.
         */
        static void set(Realm realm) {
            setDefault(realm);
        }
    }
}
