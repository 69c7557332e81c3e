/*
 * Placeholder page for the no-authentication choice: a single label centred both ways in all the
 * space it is given. It also sets inherited background mode on its parent, so the parent's
 * children take the parent's background.
 */
package io.toro.coder.httpclient.ui.request.auth;

import io.toro.coder.ui.control.builder.LabelBuilder;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class HttpNoAuthViewer extends Composite {

    public HttpNoAuthViewer(Composite parent, int style) {
        super(parent, style);
        parent.setBackgroundMode(SWT.INHERIT_DEFAULT);
        GridLayoutFactory.fillDefaults().numColumns(1).applyTo(this);
        LabelBuilder.newLabel(this, "No Authentication")
                .layoutData(GridDataFactory.fillDefaults().align(SWT.CENTER, SWT.CENTER).grab(true, true).create());
    }

}
