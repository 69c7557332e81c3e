/*
 * Checks closing request tabs, one at a time, all but the selected one, and all, when some tabs
 * have unsaved edits. Before each test, a group of three saved requests A, B and C is stored and
 * the view is reopened. A self-rescheduling timer answers every Save Changes or Save Request
 * dialog with the next queued button, or with Cancel once the queue is empty, and records each
 * prompt's message. Saved URLs are read back from a fresh store to see which answers wrote to
 * disk.
 */
package io.toro.coder.httpclient.ui.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.toro.coder.httpclient.request.HttpRequest;
import io.toro.coder.httpclient.store.HttpRequestStore;
import io.toro.coder.httpclient.ui.ExchangeViewTest;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.reflect.MethodUtils;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CloseTabsTest extends ExchangeViewTest {

    private final List<HttpRequest> requests = new ArrayList<>();
    /** The buttons that answer the coming unsaved-changes prompts and group dialogs, in turn; Cancel once used up. */
    private final Deque<String> answers = new ArrayDeque<>();
    /** The prompts' messages, as shown. */
    private final List<String> prompts = new ArrayList<>();
    /**
     * Polls every 100 ms for the whole test; a prompt that nobody queued an answer for is
     * cancelled, so a test that forgets to queue one keeps its tabs instead of hanging.
     */
    private final Runnable answerPrompts = new Runnable() {
        @Override
        public void run() {
            for (Shell shell : display.getShells()) {
                if (shell.isVisible() && List.of("Save Changes", "Save Request").contains(shell.getText())) {
                    prompts.add(find(shell, Label.class).get(0).getText());
                    press(shell, answers.isEmpty() ? "Cancel" : answers.poll());
                }
            }
            display.timerExec(100, this);
        }
    };

    @BeforeEach
    void saveRequests() throws Exception {
        requests.addAll(saveGroup("Orders", "GET A http://127.0.0.1/A", "GET B http://127.0.0.1/B",
                "GET C http://127.0.0.1/C").getRequests());
        reopen();
        display.timerExec(100, answerPrompts);
    }

    @AfterEach
    void stopAnswering() {
        // A negative delay cancels the pending timer, so the answerer cannot run on into the next
        // test.
        display.timerExec(-1, answerPrompts);
    }

    private List<String> tabs() {
        // A tab with no saved request is listed as "empty"; the others are listed by request name.
        return tabFolder().getTabs().stream().map(t -> t.isEmptyTab() ? "empty" : t.getEditedRequest().getName())
                .collect(Collectors.toList());
    }

    /** Opens the request's tab and edits its URL, so the tab turns dirty. */
    private void edit(int request) {
        tabFolder().openTab(requests.get(request));
        typeUrl("http://127.0.0.1/edited");
    }

    private String savedUrl(int request) throws Exception {
        return new HttpRequestStore(dataDir).findRequest(requests.get(request).getId()).orElseThrow().getUrl();
    }

    @Test
    void closeCloseOthersAndCloseAllTabs() throws Exception {
        // A, B and C are opened and only B is edited, then A is selected again, so closing the
        // others prompts for B alone; Don't Save drops its edit.
        requests.forEach(tabFolder()::openTab);
        edit(1);
        tabFolder().openTab(requests.get(0));
        answers.add("Don't Save");
        workbench.execute(new CloseOtherRequestTabHandler());
        assertEquals(List.of("A"), tabs());

        // The only tab, A, is edited and saved on close, and the folder falls back to one empty
        // tab; B's URL is unchanged on disk because its edit was not saved.
        edit(0);
        answers.add("Save");
        workbench.execute(new CloseRequestTabHandler());
        assertEquals(List.of("empty"), tabs());
        assertEquals(2, prompts.size());
        assertTrue(prompts.get(0).startsWith("The request tab 'B' has unsaved changes"), prompts.get(0));
        assertEquals("http://127.0.0.1/edited", savedUrl(0));
        assertEquals("http://127.0.0.1/B", savedUrl(1));

        // All three tabs are clean now, so no answer is queued and Close All needs no prompt.
        requests.forEach(tabFolder()::openTab);
        workbench.execute(new CloseAllRequestTabHandler());
        assertEquals(List.of("empty"), tabs());
    }

    @Test
    void cancelKeepsTheDirtyTabsAndDontSaveAllClosesTheRestUnasked() throws Exception {
        // No answers are queued, so the prompts of both closes are cancelled and both dirty tabs
        // stay open.
        edit(0);
        edit(1);
        workbench.execute(new CloseRequestTabHandler());
        workbench.execute(new CloseAllRequestTabHandler());
        assertEquals(List.of("A", "B"), tabs());
        assertTrue(selectedTab().isDirty());

        answers.add("Don't Save All");
        workbench.execute(new CloseAllRequestTabHandler());
        assertEquals(List.of("empty"), tabs());
        // The Don't Save All answer covers B as well, so only three prompts appear in total and
        // A's saved URL is never changed.
        assertEquals(3, prompts.size(), "two cancelled prompts, then one for both tabs");
        assertEquals("http://127.0.0.1/A", savedUrl(0));
    }

    @Test
    void aSaveCancelledInTheGroupDialogKeepsTheTab() throws Exception {
        // The empty tab gets an edit, and saving it opens the group dialog, which the answerer
        // cancels; both tabs stay, and the first is still dirty.
        typeUrl("http://127.0.0.1/new");
        tabFolder().openTab(requests.get(0));
        answers.add("Save");
        workbench.execute(new CloseAllRequestTabHandler());
        assertEquals(List.of("empty", "A"), tabs());
        assertTrue(tabFolder().getTabs().get(0).isDirty());
    }

    @Test
    void aDuplicatedTabIsUnsaved() throws Exception {
        tabFolder().openTab(requests.get(0));
        // duplicateTab is private, so it is called reflectively with the selected tab item; the
        // copy counts as unsaved and prompts once when closed.
        MethodUtils.invokeMethod(tabFolder(), true, "duplicateTab", ((CTabFolder) tabFolder().getControl()).getSelection());
        assertTrue(selectedTab().isDirty());
        workbench.execute(new CloseRequestTabHandler());
        assertEquals(1, prompts.size());
    }
}
