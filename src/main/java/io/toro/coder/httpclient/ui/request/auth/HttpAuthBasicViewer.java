/*
 * Editor for basic authentication credentials: a username field and a masked password field, each
 * offering variable proposals, bound through Eclipse data binding to the BasicAuth bean given to
 * setBasicAuth. The widget observables are made once in the constructor and reused for each bean.
 * setBasicAuth tears down the bean-side observables and bindings of the previous bean before
 * binding the next.
 */
package io.toro.coder.httpclient.ui.request.auth;

import com.google.common.collect.ImmutableList;

import io.toro.coder.httpclient.request.auth.BasicAuth;
import io.toro.coder.httpclient.ui.variable.VariableContentProposalProvider;
import io.toro.coder.httpclient.variable.VariableManager;
import io.toro.coder.ui.control.builder.ButtonBuilder;
import io.toro.coder.ui.control.builder.LabelBuilder;
import io.toro.coder.ui.control.builder.TextBuilder;

import org.eclipse.core.databinding.DataBindingContext;
import org.eclipse.core.databinding.beans.BeanProperties;
import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.jface.databinding.swt.WidgetProperties;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

public class HttpAuthBasicViewer {

    private Composite control;
    private DataBindingContext bindingContext = new DataBindingContext();

    private IObservableValue<?> username;
    private IObservableValue<?> password;

    public HttpAuthBasicViewer(Composite parent, VariableManager variableManager, int style) {
        this.control = parent = new Composite(parent, SWT.NONE);
        GridLayoutFactory.fillDefaults().numColumns(2).applyTo(parent);

        LabelBuilder.newLabel(parent, "Username:").layoutData(GridDataFactory.swtDefaults().create());

        Text usernameText = TextBuilder.newText(parent, SWT.BORDER)
                .layoutData(GridDataFactory.fillDefaults().grab(true, false).create()).build();
        VariableContentProposalProvider.support(usernameText, variableManager);
        // Delayed observable: the bound bean sees an edit only after typing pauses for 300 ms, not
        // on every keystroke.
        username = WidgetProperties.text(SWT.Modify).observeDelayed(300, usernameText);

        LabelBuilder.newLabel(parent, "Password:");

        Text passwordText = TextBuilder.newText(parent, SWT.BORDER).echoChar('*')
                .layoutData(GridDataFactory.fillDefaults().grab(true, false).create()).build();
        VariableContentProposalProvider.support(passwordText, variableManager);
        password = WidgetProperties.text(SWT.Modify).observeDelayed(300, passwordText);

        LabelBuilder.newLabel(parent, "Show Password");
        ButtonBuilder.newButton(parent, SWT.CHECK).selectionListener(SelectionListener.widgetSelectedAdapter(e -> {
            if (((Button) e.widget).getSelection()) {
                // An echo character of zero turns masking off, so the password shows as plain
                // text.
                passwordText.setEchoChar((char) SWT.NULL);
            } else {
                passwordText.setEchoChar('*');
            }
        }));

    }

    public Control getControl() {
        return control;
    }

    public void setBasicAuth(BasicAuth basicAuth) {
        // Disposes only the model side of each binding, the bean property observables, and keeps
        // the widget observables for the next bean. The bindings are copied to a fixed list first,
        // so the loop does not walk the context's own list while the bindings are being disposed.
        ImmutableList.copyOf(bindingContext.getBindings())
                .forEach(binding -> binding.getModel().dispose());
        bindingContext.dispose();

        if (basicAuth == null) {
            // A null bean leaves the fields unbound, with their current text still on screen.
            return;
        }

        // Binding copies the bean's values into the fields at once, then keeps fields and bean in
        // step.
        bindingContext.bindValue(username, BeanProperties.value("username").observe(basicAuth));
        bindingContext.bindValue(password, BeanProperties.value("password").observe(basicAuth));
    }

}
