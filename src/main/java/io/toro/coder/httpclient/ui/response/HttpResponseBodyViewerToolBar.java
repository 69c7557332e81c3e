/*
 * Extends the body type toolbar with a Preview check box. When checked, every body type listener
 * is told to show HTML. When it is unchecked, or when a type is picked in the selector, listeners
 * get currentBodyTypeView back, and picking a type also clears the box.
 */
package io.toro.coder.httpclient.ui.response;

import io.toro.coder.httpclient.ui.request.body.BodyTypeView;
import io.toro.coder.httpclient.ui.request.body.HttpBodyViewerToolBar;

import java.util.Set;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class HttpResponseBodyViewerToolBar extends HttpBodyViewerToolBar {

    private Button previewBtn;

    public HttpResponseBodyViewerToolBar(Composite parent, Set<BodyTypeView> bodyTypeViews) {
        super(parent, bodyTypeViews);

        // Two columns leave room for the check box beside the inherited content, and grab with END
        // alignment pushes it to the right end.
        GridLayoutFactory.fillDefaults().numColumns(2).spacing(0, 0).applyTo(control);

        previewBtn = new Button(control, SWT.CHECK);
        GridDataFactory.fillDefaults().align(SWT.END, SWT.CENTER).grab(true, false).applyTo(previewBtn);
        previewBtn.setText("Preview");

        previewBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(evt -> {
            if (previewBtn.getSelection()) {
                bodyTypeViewListeners.forEach(l -> l.accept(BodyTypeView.HTML));
            } else {
                bodyTypeViewListeners.forEach(l -> l.accept(currentBodyTypeView));
            }
        }));

        // Picking any type ends preview mode, so a checked box never stays beside a non-HTML view
        // chosen this way.
        bodyTypeViewer.addSelectionChangedListener(e -> {
            previewBtn.setSelection(false);
            bodyTypeViewListeners.forEach(l -> l.accept(currentBodyTypeView));
        });

    }

    @Override
    public void setBodyTypeView(BodyTypeView bodyTypeView) {
        // HTML is never chosen in the selector; it is shown as XML with Preview checked. The flag
        // and the HTML notice come after the selection. If that selection runs the listener above,
        // which unchecks the box and sends the current type, the final state is still an HTML
        // preview.
        if (bodyTypeView == BodyTypeView.HTML) {
            bodyTypeViewer.setSelection(new StructuredSelection(BodyTypeView.XML));
            previewBtn.setSelection(true);
            bodyTypeViewListeners.forEach(l -> l.accept(BodyTypeView.HTML));
        } else {
            super.setBodyTypeView(bodyTypeView);
        }
    }

}
