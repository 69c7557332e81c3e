/*
 * Checks editing the query parameter table of a request tab, and that the URL follows every edit.
 * Rows are added and deleted with the toolbar or keys, filled through cell editors, and undone and
 * redone one step at a time. Path parameters are protected from renaming and deletion, variable
 * proposals add only the missing brackets, and Tab moves from the name editor to the value editor.
 * The helpers show the parameters page, find the toolbar and drive the open cell editor.
 */
package io.toro.coder.httpclient.ui.request.pair;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import io.toro.coder.core.operation.DefaultUndoManager;
import io.toro.coder.core.operation.UndoManager;
import io.toro.coder.httpclient.request.pair.NameValuePair;
import io.toro.coder.httpclient.ui.request.RequestTabFolder.RequestTab;
import io.toro.coder.httpclient.ui.request.RequestTabTest;

import java.util.EnumSet;
import java.util.List;

import org.eclipse.core.databinding.observable.list.WritableList;
import org.eclipse.jface.fieldassist.ContentProposalAdapter;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.junit.jupiter.api.Test;

class ParameterTableTest extends RequestTabTest {

    /**
     * Add puts a default "name=value" pair into the URL and opens the name editor; Ctrl+Enter
     * moves on to the value, and the second tool item deletes the row.
     */
    @Test
    void addEditAndDeleteAParameterThenUndoAndRedo() {
        RequestTab tab = tabFolder().getTabs().get(0);
        typeUrl(tab, "http://127.0.0.1/items");
        ToolBar tools = tools(tab);
        Table table = parameters(tab).getTableViewer().getTable();

        tools.getItem(0).notifyListeners(SWT.Selection, new Event());
        assertEquals("http://127.0.0.1/items?name=value", url(tab).getText());
        enter(table, "page");
        table.notifyListeners(SWT.KeyDown, key(SWT.CR, SWT.MOD1));
        enter(table, "2");
        assertEquals("http://127.0.0.1/items?page=2", url(tab).getText());
        tools.getItem(1).notifyListeners(SWT.Selection, new Event());
        assertEquals(List.of(), rows(parameters(tab)));
        assertEquals("http://127.0.0.1/items", url(tab).getText());

        UndoManager undo = workbench.view.getAdapter(UndoManager.class);
        // The add, the name edit, the value edit and the delete are one undo step each: one undo
        // brings the row back, three more empty the table, three redos return "page=2" and a
        // fourth deletes it again.
        undo.undo();
        assertEquals(List.of("page=2"), rows(parameters(tab)));
        assertEquals("http://127.0.0.1/items?page=2", url(tab).getText());
        undo.undo();
        undo.undo();
        undo.undo();
        assertEquals(List.of(), rows(parameters(tab)));
        assertEquals("http://127.0.0.1/items", url(tab).getText());
        undo.redo();
        undo.redo();
        undo.redo();
        assertEquals(List.of("page=2"), rows(parameters(tab)));
        undo.redo();
        assertEquals(List.of(), rows(parameters(tab)));
        assertEquals("http://127.0.0.1/items", url(tab).getText());
    }

    /**
     * The name "c" takes the default value, and the new pair lands right after the selected a=1.
     */
    @Test
    void aNewParameterGoesAfterTheSelectedOneAndPathParametersCannotBeRenamedOrDeleted() {
        RequestTab tab = tabFolder().getTabs().get(0);
        typeUrl(tab, "http://127.0.0.1/items/{id}?a=1&b=2");
        NameValuePairViewer viewer = parameters(tab);
        Table table = viewer.getTableViewer().getTable();
        ToolBar tools = tools(tab);

        // Index 1 is a=1, because the path parameter id comes first.
        viewer.getTableViewer().setSelection(new StructuredSelection(tab.getEditedRequest().getParameters().get(1)));
        // 'a' with MOD3 adds a parameter after the selection and opens its name editor.
        table.notifyListeners(SWT.KeyDown, key('a', SWT.MOD3));
        enter(table, "c");
        assertEquals("http://127.0.0.1/items/{id}?a=1&c=value&b=2", url(tab).getText());

        viewer.getTableViewer().setSelection(new StructuredSelection(tab.getEditedRequest().getParameters().get(0)));
        // With the path parameter selected, the delete tool item is disabled, Enter opens no
        // editor and Del removes nothing.
        assertFalse(tools.getItem(1).getEnabled());
        table.notifyListeners(SWT.KeyDown, key(SWT.CR, 0));
        assertFalse(find(table, Text.class).stream().anyMatch(Text::isVisible));
        table.notifyListeners(SWT.KeyDown, key(SWT.DEL, 0));
        assertEquals(List.of("id=", "a=1", "c=value", "b=2"), rows(viewer));
    }

    /**
     * Caret 27 is the end of the first text, so "randomI" is completed and only "]]" is added; in
     * "[[times]] x" caret 7 sits after "times", both brackets are already there, and none are
     * added.
     */
    @Test
    void aVariableProposalAddsOnlyTheBracketsMissingAroundTheCaret() {
        RequestTab tab = tabFolder().getTabs().get(0);
        typeUrl(tab, "http://127.0.0.1/items?v=1");
        assertEquals("a-[[timestamp]]-b-[[randomInt]]", complete(tab, "a-[[timestamp]]-b-[[randomI", 27));
        assertEquals("[[timestamp]] x", complete(tab, "[[times]] x", 7));
    }

    @Test
    void tabFromTheNameEditorOpensTheValueEditor() {
        RequestTab tab = tabFolder().getTabs().get(0);
        typeUrl(tab, "http://127.0.0.1/items?a=1");
        showPage(tab, 1);
        Table table = parameters(tab).getTableViewer().getTable();
        parameters(tab).editName(tab.getEditedRequest().getParameters().get(0));
        Event next = new Event();
        next.detail = SWT.TRAVERSE_TAB_NEXT;
        next.doit = true;
        // A TAB_NEXT traverse with doit true on the name editor must open the value editor, which
        // enter then fills.
        cellEditor(table).notifyListeners(SWT.Traverse, next);
        enter(table, "2");
        assertEquals("http://127.0.0.1/items?a=2", url(tab).getText());
    }

    /**
     * Built on its own with both checkbox styles, the viewer must still put the text typed after
     * editName into the pair's name.
     */
    @Test
    void withBothCheckboxStylesEditNameOpensTheNameColumn() {
        NameValuePairViewer viewer = new NameValuePairViewer(new Composite(workbench.shell, SWT.NONE), new DefaultUndoManager(),
                EnumSet.of(NameValuePairViewer.Style.ENABLED_CHECKBOX, NameValuePairViewer.Style.VALUE_TYPE_CHECKBOX));
        NameValuePair pair = new NameValuePair("a", "1", NameValuePair.PairType.QUERY);
        viewer.setNameValuePairs(new WritableList<>(List.of(pair), NameValuePair.class));
        viewer.editName(pair);
        enter(viewer.getTableViewer().getTable(), "b");
        assertEquals("b", pair.getName());
    }

    /** Sets the parameter's value in its cell editor, accepts the first proposal at the caret, and applies. */
    private static String complete(RequestTab tab, String value, int caret) {
        // The parameters sit on page 1 of the request viewer, which is shown before the value
        // editor is opened.
        showPage(tab, 1);
        parameters(tab).editValue(tab.getEditedRequest().getParameters().get(0));
        Text editor = cellEditor(parameters(tab).getTableViewer().getTable());
        editor.setText(value);
        // The caret position decides which word the proposals complete and which brackets are
        // missing.
        editor.setSelection(caret);
        ((ContentProposalAdapter) field(parameters(tab).getValueEditingSupport(), "proposalAdapter")).openProposalPopup();
        // The first Enter accepts the open proposal; the second applies the cell editor to the
        // parameter.
        editor.notifyListeners(SWT.KeyDown, key(SWT.CR, 0));
        editor.notifyListeners(SWT.KeyDown, key(SWT.CR, 0));
        return tab.getEditedRequest().getParameters().get(0).getValue();
    }

    private static ToolBar tools(RequestTab tab) {
        // The toolbar is reached only with page 1 shown, as the first ToolBar in the first
        // NameValuePairViewerToolBar of the request viewer.
        showPage(tab, 1);
        return find(find((Composite) tab.getHttpRequestViewer().getControl(), NameValuePairViewerToolBar.class).get(0),
                ToolBar.class).get(0);
    }

    /** Types into the open cell editor and presses Enter. */
    private static void enter(Table table, String text) {
        // Fails the test if no cell editor is open.
        Text editor = cellEditor(table);
        editor.setText(text);
        editor.notifyListeners(SWT.KeyDown, key(SWT.CR, 0));
    }
}
