/*
 * Shows a single labelled session id field and keeps it in two-way sync with the sessionId
 * property of the IntegrateSessionAuth bean passed to setIntegrateSessionAuth. The constructor
 * creates the field and its observable once. Each setter call drops the previous binding and binds
 * that same observable to the new bean.
 */
package io.toro.coder.httpclient.ui.request.auth;

import com.google.common.collect.ImmutableList;

import io.toro.coder.httpclient.request.auth.IntegrateSessionAuth;
import io.toro.coder.httpclient.ui.variable.VariableContentProposalProvider;
import io.toro.coder.httpclient.variable.VariableManager;
import io.toro.coder.ui.control.builder.LabelBuilder;
import io.toro.coder.ui.control.builder.TextBuilder;

import org.eclipse.core.databinding.DataBindingContext;
import org.eclipse.core.databinding.beans.BeanProperties;
import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.jface.databinding.swt.WidgetProperties;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

public class IntegrateSessionAuthViewer {
    private Composite control;
    /**
     * Final because every binding reuses this widget observable; only the bean side is replaced.
     */
    private final IObservableValue<?> sessionId;
    private DataBindingContext bindingContext = new DataBindingContext();

    public IntegrateSessionAuthViewer(Composite parent, VariableManager variableManager, int style) {
        control = new Composite(parent, SWT.NONE);
        GridLayoutFactory.fillDefaults().numColumns(2).applyTo(control);
        // Session Id
        LabelBuilder.newLabel(control, "Session Id:")
                .layoutData(GridDataFactory.swtDefaults().create());
        Text sessionIdText = TextBuilder.newText(control, SWT.BORDER)
                .layoutData(GridDataFactory.fillDefaults().grab(true, false).create())
                .build();
        VariableContentProposalProvider.support(sessionIdText, variableManager);
        // Reports edits after typing pauses for 300 ms rather than on every keystroke.
        sessionId = WidgetProperties.text(SWT.Modify).observeDelayed(300, sessionIdText);
    }

    public Control getControl() {
        return control;
    }

    public void setIntegrateSessionAuth(IntegrateSessionAuth sessionAuth) {
        // The list is copied so the loop does not walk the context's live binding list while bean
        // observables are disposed.
        ImmutableList.copyOf(bindingContext.getBindings())
                .forEach(binding -> binding.getModel().dispose());
        bindingContext.dispose();
        // A null bean leaves the field unbound, and its text is not cleared.
        if (sessionAuth == null) {
            return;
        }
        // Bind Session Id
        bindingContext.bindValue(sessionId, BeanProperties.value("sessionId").observe(sessionAuth));
    }

}
