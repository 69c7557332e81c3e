/*
 * Drives the cookie manager dialog through its two tables, domains and cookies, by editing cells,
 * clicking tool bar items and pressing buttons, then checks the cookies the dialog hands back.
 * Each test registers its answer with reply before calling open, since open runs the dialog's own
 * event loop and the answer runs from a timer inside that loop. Every test starts from sid and
 * lang on a.test and token on b.test.
 */
package io.toro.coder.httpclient.ui.cookie;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.toro.coder.httpclient.cookie.Cookie;
import io.toro.coder.httpclient.ui.GroupViewTest;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.ViewerColumn;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CookieManagerDialogTest extends GroupViewTest {

    private final Cookie sid = new Cookie("sid", "1", "a.test", "/", 0, false, false);
    private final Cookie lang = new Cookie("lang", "en", "a.test", "/", 0, false, false);
    private final Cookie token = new Cookie("token", "x", "b.test", "/", 0, false, false);
    private CookieManagerDialog dialog;

    @BeforeEach
    void makeDialog() {
        dialog = new CookieManagerDialog(workbench.shell, List.of(sid, lang, token));
    }

    @Test
    void theCookieManagerEditsTheCookiesOfSeveralDomains() {
        reply(shell -> {
            TableViewer domains = viewer(shell, 0);
            TableViewer cookies = viewer(shell, 1);
            // Renaming b.test to c.test must carry token along with it, as the result checked
            // below expects.
            domains.editElement(domain("b.test"), 0);
            type(shell, "c.test");
            // the tool bars: the domains' (Add Domain), then the cookies' (Add, Delete)
            click(shell, 0, 0);
            // Add Domain leaves a cell editor open on the new row; type fails if no such editor is
            // visible.
            type(shell, "d.test");
            select(domains, cookies, domain("d.test"));
            click(shell, 1, 0);
            type(shell, "k");
            cookies.editElement(domain("d.test").getCookies().get(0), 1);
            type(shell, "v");
            // The expiry cell, column 3, is typed first with the non-numeric "soon" and then with
            // 60; the check below needs the stored expiry to end as 60.
            for (String expiry : List.of("soon", "60")) {
                cookies.editElement(domain("d.test").getCookies().get(0), 3);
                type(shell, expiry);
            }
            select(domains, cookies, domain("a.test"));
            cookies.setSelection(new StructuredSelection(lang));
            // The cookie tool bar's second item deletes lang, the cookie selected on the line
            // above.
            click(shell, 1, 1);
            press(shell, "Save");
        });

        assertEquals(Window.OK, dialog.open());
        assertEquals(Set.of("a.test sid=1", "c.test token=x", "d.test k=v"), cookies());
        assertEquals(60, dialog.getCookies().stream().filter(c -> c.getName().equals("k")).findFirst().orElseThrow()
                .getExpiresAt());
    }

    @Test
    void blankDuplicateAndMalformedNamesAreRefused() {
        reply(shell -> {
            TableViewer domains = viewer(shell, 0);
            TableViewer cookies = viewer(shell, 1);
            select(domains, cookies, domain("a.test"));
            // An empty name, the name lang already holds on the same domain, and a name holding
            // "=" are each typed over sid; the unchanged result below shows all three refused.
            for (String name : List.of("", "lang", "a=b")) {
                cookies.editElement(sid, 0);
                type(shell, name);
            }
            // A blank name and the name of the other existing domain are both refused for a.test.
            for (String name : List.of(" ", "b.test")) {
                domains.editElement(domain("a.test"), 0);
                type(shell, name);
            }
            press(shell, "Save");
        });

        assertEquals(Window.OK, dialog.open());
        assertEquals(Set.of("a.test sid=1", "a.test lang=en", "b.test token=x"), cookies());
    }

    @Test
    void searchSelectsTheCookiesWhoseNamesHoldTheText() {
        // The extra cookie s.d sits on the same domain as sid but must stay unselected, since its
        // name does not hold "sid".
        dialog = new CookieManagerDialog(workbench.shell, List.of(sid, lang, token,
                new Cookie("s.d", "2", "a.test", "/", 0, false, false)));
        List<Object> selected = new ArrayList<>();
        reply(shell -> {
            find(shell, Text.class).stream().filter(t -> t.getMessage().startsWith("Search")).findFirst().orElseThrow()
                    .setText("sid");
            // Pending events run for 300 ms so the delayed search fires before the selection is
            // read, while the dialog is still open.
            settle(300);
            selected.addAll(viewer(shell, 1).getStructuredSelection().toList());
        });

        dialog.open();
        assertEquals(List.of(sid), selected);
    }

    private Domain domain(String name) {
        return dialog.getDomains().stream().filter(domain -> domain.getName().equals(name)).findFirst().orElseThrow();
    }

    private Set<String> cookies() {
        // A set, so the order the dialog returns cookies in is not checked; each entry reads
        // "domain name=value".
        return dialog.getCookies().stream().map(c -> c.getDomain() + " " + c.getName() + "=" + c.getValue())
                .collect(Collectors.toSet());
    }

    /** The viewer of the dialog's i-th table: the domains, then the cookies. */
    private static TableViewer viewer(Shell shell, int table) {
        // JFace keeps each column's viewer under this data key on the table column, so the viewer
        // is reached from the widget; tables are counted in find's depth-first order.
        return (TableViewer) ((ViewerColumn) find(shell, Table.class).get(table).getColumn(0)
                .getData("org.eclipse.jface.columnViewer")).getViewer();
    }

    /** Selects the domain as a click would, and waits for its cookies to show. */
    private static void select(TableViewer domains, TableViewer cookies, Domain domain) {
        domains.setSelection(new StructuredSelection(domain));
        // Compared by identity: the cookie table's input must be this domain's own cookie list,
        // not merely an equal one.
        waitUntil(() -> cookies.getInput() == domain.getCookies());
    }

    private static void click(Shell shell, int toolBar, int item) {
        find(shell, ToolBar.class).get(toolBar).getItem(item).notifyListeners(SWT.Selection, new Event());
    }

    /** Types into the open cell editor, which must take typing, and presses Enter. */
    private static void type(Shell shell, String text) {
        Text editor = find(shell, Text.class).stream()
                .filter(t -> t.isVisible() && t.getParent().getParent() instanceof Table).findFirst().orElseThrow();
        assertTrue(editor.getEditable());
        editor.setText(text);
        Event enter = new Event();
        enter.keyCode = SWT.CR;
        // The Enter key commits the edit; setText alone only changes the editor's text.
        editor.notifyListeners(SWT.KeyDown, enter);
    }
}
