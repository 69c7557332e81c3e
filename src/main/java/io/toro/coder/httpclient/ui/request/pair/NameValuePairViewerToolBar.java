package io.toro.coder.httpclient.ui.request.pair;

import io.toro.coder.core.operation.UndoManager;
import io.toro.coder.core.util.StringUtil;
import io.toro.coder.httpclient.request.pair.NameValuePair;
import io.toro.coder.httpclient.ui.operation.OperationFactory;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.coder.ui.theme.CoderStyleUtil;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * A tool bar that controls the add / remove name value pair action.
 */
public class NameValuePairViewerToolBar extends Composite {

    /**
     * Null until setViewer is called; add and delete throw IllegalStateException before then.
     */
    private NameValuePairViewer viewer;

    private UndoManager undoManager;

    // the type of the name value pair to operate
    private final NameValuePair.PairType type;
    /**
     * Mirrors whether deleteItem is enabled, so the Delete key obeys the same PATH/HEADER_AUTH
     * rule as the button.
     */
    private boolean removeEnabled;

    private final ISelectionChangedListener selectionListener;
    private final KeyListener keyListener;

    public NameValuePairViewerToolBar(Composite parent, NameValuePair.PairType type, UndoManager undoManager) {
        super (parent, SWT.NONE);
        this.type = type;
        this.undoManager = undoManager;
        GridLayoutFactory.fillDefaults()
                .spacing(0, 0)
                .applyTo(this);

        ToolBar toolBar = new ToolBar(this, SWT.FLAT | SWT.VERTICAL);
        CoderStyleUtil.styleFlatButton(toolBar);
        GridDataFactory.swtDefaults()
                .align(SWT.LEFT, SWT.FILL)
                .grab(false, true)
                .applyTo(toolBar);

        ToolItem addItem = new ToolItem(toolBar, SWT.PUSH);
        addItem.setImage(CoderUIPlugin.getImage(Images.ADD));
        addItem.setToolTipText("Add " + KeyStroke.getInstance(SWT.MOD3, 'A').format());
        addItem.addSelectionListener(SelectionListener.widgetSelectedAdapter(evt -> {
            addNameValuePair();
        }));

        ToolItem deleteItem = new ToolItem(toolBar, SWT.PUSH);
        deleteItem.setImage(CoderUIPlugin.getImage(Images.DELETE));
        deleteItem.setToolTipText("Delete " + KeyStroke.getInstance(SWT.DEL).format());
        deleteItem.addSelectionListener(SelectionListener.widgetSelectedAdapter(evt -> {
            deleteNameValuePair();
        }));
        deleteItem.setEnabled(false);

        // initialize the table viewer listeners, but they can't be added
        // until a viewer is set by the setViewer method
        selectionListener = evt -> {
            Object selection = evt.getStructuredSelection().getFirstElement();
            removeEnabled = false;
            if (selection instanceof NameValuePair) {
                NameValuePair pair = (NameValuePair) selection;
                removeEnabled = isRemovable(pair);
            }
            deleteItem.setEnabled(removeEnabled);
        };
        keyListener = KeyListener.keyPressedAdapter(this::handleKeyEvent);
    }

    /**
     * Sets the viewer this tool bar operates on.
     *
     * @param viewer the name value viewer
     */
    public void setViewer(NameValuePairViewer viewer) {
        if (this.viewer !=null) {
            this.viewer.getTableViewer().removeSelectionChangedListener(selectionListener);
            this.viewer.getTableViewer().getTable().removeKeyListener(keyListener);
        }

        // set the current viewer
        this.viewer = viewer;
        if (this.viewer != null) {
            this.viewer.getTableViewer().addSelectionChangedListener(selectionListener);
            this.viewer.getTableViewer().getTable().addKeyListener(keyListener);
        }
    }

    /**
     * Inserts a pair with a name unused by existing pairs, e.g. "name" when that is free, then
     * opens its name editor. The add is undoable.
     */
    private void addNameValuePair() {
        checkViewer();
        List<NameValuePair> nameValuePairs = viewer.getNameValuePairs();

        // generate a name not used by the existing pairs
        String uniqueName = StringUtil.generateUnique(nameValuePairs.stream()
                .map(NameValuePair::getName).collect(Collectors.toList()), "name");

        NameValuePair nameValuePair = new NameValuePair(uniqueName, "value", type);

        // check current selection so we might insert the new nameValuePair after current one
        Object selection = viewer.getTableViewer().getStructuredSelection().getFirstElement();
        int insertIndex;
        // A selected non-PATH pair puts the new pair right after it; otherwise it goes at the end.
        // For example, with 3 pairs and the second selected, insertIndex is 2.
        if (selection instanceof NameValuePair && ((NameValuePair) selection).getPairType() !=
                NameValuePair.PairType.PATH) {
            insertIndex = nameValuePairs.indexOf(selection) + 1;
        } else {
            insertIndex = nameValuePairs.size();
        }

        undoManager.execute(OperationFactory.createAddNameValuePair(nameValuePairs, nameValuePair, insertIndex));
        viewer.editName(nameValuePair);
    }

    /**
     * Deletes every selected pair as one undoable operation. The toolbar's enablement only checks
     * the first selected element's type, so PATH and HEADER_AUTH pairs are left out here.
     */
    private void deleteNameValuePair() {
        checkViewer();
        IStructuredSelection selection = viewer.getTableViewer().getStructuredSelection();
        List<NameValuePair> toDelete = (List<NameValuePair>) selection.toList().stream().filter(NameValuePair.class::isInstance)
                .map(NameValuePair.class::cast).collect(Collectors.toList());
        toDelete.removeIf(pair -> !isRemovable(pair));
        undoManager.execute(OperationFactory.createDeleteNameValuePair(viewer.getNameValuePairs(), toDelete));
    }

    /**
     * PATH pairs come from the URL and HEADER_AUTH pairs from the authentication, so neither is
     * deleted here.
     */
    private static boolean isRemovable(NameValuePair pair) {
        return pair.getPairType() != NameValuePair.PairType.PATH
                && pair.getPairType() != NameValuePair.PairType.HEADER_AUTH;
    }

    private void handleKeyEvent(KeyEvent e) {
        if (e.keyCode == SWT.DEL && removeEnabled) {
            deleteNameValuePair();
            e.doit = false;
        } else if (e.keyCode == 'a' && (e.stateMask & SWT.MOD3) != 0) {
            addNameValuePair();
        }
    }

    private void checkViewer() {
        if (viewer == null) {
            throw new IllegalStateException("NameValuePairViewer is not set");
        }
    }
}
