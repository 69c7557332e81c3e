/*
 * Shows a single labelled access-token field and binds it both ways to the accessToken property of
 * the OAuth2 bean given to setOAuth2. The text observable is built once in the constructor and
 * rebound on each call.
 */
package io.toro.coder.httpclient.ui.request.auth;

import com.google.common.collect.ImmutableList;

import io.toro.coder.httpclient.request.auth.OAuth2;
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

public class HttpOAuth2Viewer {
    private Composite control;
    private IObservableValue<?> accessToken;
    private DataBindingContext bindingContext = new DataBindingContext();

    public HttpOAuth2Viewer(Composite parent, VariableManager variableManager, int style) {
        control = new Composite(parent, SWT.NONE);
        GridLayoutFactory.fillDefaults().numColumns(2).applyTo(control);

        //Access Token
        LabelBuilder.newLabel(control, "Access Token:");

        Text accessTokenText = TextBuilder.newText(control, SWT.BORDER)
                .layoutData(GridDataFactory.fillDefaults().grab(true, false).create())
                .build();
        VariableContentProposalProvider.support(accessTokenText, variableManager);
        // Edits reach the bean after typing pauses for 300 ms instead of on every keystroke.
        accessToken = WidgetProperties.text(SWT.Modify)
                .observeDelayed(300, accessTokenText);
    }

    public Control getControl(){
        return control;
    }

    public void setOAuth2(OAuth2 oAuth2){
        // Disposes the previous bean's observable and the old binding before the new bean is
        // bound. With null the field stays unbound and keeps its last text.
        ImmutableList.copyOf(bindingContext.getBindings())
                .forEach(binding -> binding.getModel().dispose());
        bindingContext.dispose();

        if (oAuth2 == null){
            return;
        }

        // Binding copies the bean's current token into the field, then writes later edits back to
        // the bean.
        bindingContext.bindValue(accessToken, BeanProperties.value("accessToken").observe(oAuth2));

    }

}
