/*
 * Builds an SWT form of labelled OAuth 1 fields and keeps it in two-way sync with whichever OAuth1
 * bean is passed to setOAuth1. The constructor creates each widget once and stores one observable
 * per field. setOAuth1 tears down the previous bindings and binds those same observables to the
 * new bean's properties, so one form serves many beans. The constructor must run before setOAuth1,
 * and getControl exposes the composite so a parent layout can place it.
 */
package io.toro.coder.httpclient.ui.request.auth;

import com.google.common.collect.ImmutableList;

import io.toro.coder.httpclient.request.auth.OAuth1;
import io.toro.coder.httpclient.ui.variable.VariableContentProposalProvider;
import io.toro.coder.httpclient.variable.VariableManager;
import io.toro.coder.ui.control.builder.LabelBuilder;
import io.toro.coder.ui.control.builder.TextBuilder;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.databinding.Binding;
import org.eclipse.core.databinding.DataBindingContext;
import org.eclipse.core.databinding.UpdateValueStrategy;
import org.eclipse.core.databinding.beans.BeanProperties;
import org.eclipse.core.databinding.conversion.IConverter;
import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.core.databinding.validation.ValidationStatus;
import org.eclipse.jface.databinding.fieldassist.ControlDecorationSupport;
import org.eclipse.jface.databinding.swt.WidgetProperties;
import org.eclipse.jface.databinding.viewers.ViewerProperties;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

public class HttpOAuth1Viewer {
    private Composite control;
    /**
     * Holds only the bindings for the current bean; setOAuth1 disposes it and rebinds on every
     * call.
     */
    private DataBindingContext bindingContext;
    /**
     * These widget-side observables are created once in the constructor and reused by every
     * setOAuth1 call; only the bean-side observables are disposed when the bean changes.
     */
    private IObservableValue<?> consumerKey;
    private IObservableValue<?> consumerSecret;
    private IObservableValue<?> accessToken;
    private IObservableValue<?> tokenSecret;
    private IObservableValue<?> signatureMethod;
    private IObservableValue<?> timestamp;
    private IObservableValue<?> nonce;
    private IObservableValue<?> version;
    private IObservableValue<?> realm;

    public HttpOAuth1Viewer(Composite parent, VariableManager variableManager, int style) {
        control = new Composite(parent, SWT.NONE);
        bindingContext = new DataBindingContext();
        // Two columns, so each label sits to the left of its input and the inputs grab the
        // remaining width.
        GridLayoutFactory.fillDefaults().numColumns(2).applyTo(control);

        //Consumer Key
        LabelBuilder.newLabel(control, "Consumer Key:");

        Text consumerKeyText = TextBuilder.newText(control, SWT.BORDER)
                .layoutData(GridDataFactory.fillDefaults().grab(true, false).create())
                .build();
        // Every text field except the timestamp is hooked to the variable manager through this
        // call.
        VariableContentProposalProvider.support(consumerKeyText, variableManager);

        // The delayed observable reports edits after typing pauses for 300 ms rather than on every
        // keystroke; every text field uses the same delay.
        consumerKey = WidgetProperties.text(SWT.Modify)
                .observeDelayed(300, consumerKeyText);

        //Consumer Secret
        LabelBuilder.newLabel(control, "Consumer Secret:");

        Text consumerSecretText = TextBuilder.newText(control, SWT.BORDER)
                .layoutData(GridDataFactory.fillDefaults().grab(true, false).create())
                .build();
        VariableContentProposalProvider.support(consumerSecretText, variableManager);
        consumerSecret = WidgetProperties.text(SWT.Modify)
                .observeDelayed(300, consumerSecretText);

        //Access Token
        LabelBuilder.newLabel(control, "Access Token:");

        Text accessTokenText = TextBuilder.newText(control, SWT.BORDER)
                .layoutData(GridDataFactory.fillDefaults().grab(true, false).create())
                .build();
        VariableContentProposalProvider.support(accessTokenText, variableManager);
        accessToken = WidgetProperties.text(SWT.Modify)
                .observeDelayed(300, accessTokenText);

        //Token Secret
        LabelBuilder.newLabel(control, "Token Secret:");

        Text tokenSecretText = TextBuilder.newText(control, SWT.BORDER)
                .layoutData(GridDataFactory.fillDefaults().grab(true, false).create())
                .build();
        VariableContentProposalProvider.support(tokenSecretText, variableManager);
        tokenSecret = WidgetProperties.text(SWT.Modify)
                .observeDelayed(300, tokenSecretText);

        //Signature Method
        LabelBuilder.newLabel(control, "Signature Method:");

        // Read-only, so the user can only pick one of the listed enum values and cannot type a
        // free value.
        ComboViewer signatureMethodViewer = new ComboViewer(control, SWT.READ_ONLY);
        GridDataFactory.fillDefaults().grab(true, false).applyTo(signatureMethodViewer.getControl());
        signatureMethodViewer.setContentProvider(ArrayContentProvider.getInstance());
        signatureMethodViewer.setInput(OAuth1.SignatureMethod.values());
        // The selected element, an OAuth1.SignatureMethod constant, is the value that gets bound
        // to the bean.
        signatureMethod = ViewerProperties.singleSelection().observe(signatureMethodViewer);

        //Timestamp
        LabelBuilder.newLabel(control, "Timestamp");

        // The text of this field is bound in setOAuth1 through a String-to-Long converter rather
        // than directly.
        Text timestampText = TextBuilder.newText(control, SWT.BORDER)
                .digitsOnly()
                .layoutData(GridDataFactory.fillDefaults().grab(true, false).create())
                .build();
        timestamp = WidgetProperties.text(SWT.Modify)
                .observeDelayed(300, timestampText);

        //Nonce
        LabelBuilder.newLabel(control, "Nonce");

        Text nonceText = TextBuilder.newText(control, SWT.BORDER)
                .layoutData(GridDataFactory.fillDefaults().grab(true, false).create())
                .build();
        VariableContentProposalProvider.support(nonceText, variableManager);
        nonce = WidgetProperties.text(SWT.Modify)
                .observeDelayed(300, nonceText);

        //Version
        LabelBuilder.newLabel(control, "Version");

        Text versionText = TextBuilder.newText(control, SWT.BORDER)
                .layoutData(GridDataFactory.fillDefaults().grab(true, false).create())
                .build();
        VariableContentProposalProvider.support(versionText, variableManager);
        version = WidgetProperties.text(SWT.Modify).observeDelayed(300, versionText);

        //Realm
        LabelBuilder.newLabel(control, "Realm");

        Text realmText = TextBuilder.newText(control, SWT.BORDER)
                .layoutData(GridDataFactory.fillDefaults().grab(true, false).create())
                .build();
        VariableContentProposalProvider.support(realmText, variableManager);
        realm = WidgetProperties.text(SWT.Modify)
                .observeDelayed(300, realmText);

    }

    public Control getControl(){
        return control;
    }

    /**
     * Each plain bindValue below uses default strategies: the bean's value is copied into the
     * widget when bound, and later widget edits are written back. A null bean leaves the form with
     * no bindings, so the widgets keep their last text but edits reach no bean.
     */
    public void setOAuth1(OAuth1 oAuth1){
        // The bean-side observables are disposed first; the list is copied so the loop does not
        // walk the context's live binding list while bindings are torn down.
        ImmutableList.copyOf(bindingContext.getBindings())
                .forEach(binding -> binding.getModel().dispose());
        // After this, edits no longer flow to the previous bean.
        bindingContext.dispose();

        if (oAuth1 == null){
            return;
        }

        //Consumer Key
        bindingContext.bindValue(consumerKey, BeanProperties.value("consumerKey").observe(oAuth1));
        //Consumer Secret
        bindingContext.bindValue(consumerSecret, BeanProperties.value("consumerSecret").observe(oAuth1));

        //Access Token
        bindingContext.bindValue(accessToken, BeanProperties.value("accessToken").observe(oAuth1));

        //Token Secret
        bindingContext.bindValue(tokenSecret, BeanProperties.value("tokenSecret").observe(oAuth1));

        //Signature Method
        bindingContext.bindValue(signatureMethod, BeanProperties.value("signatureMethod").observe(oAuth1));

        //Timestamp
        // An unparsable value is passed on as its error message, which the validator then reports
        Binding timestampBind = bindingContext.bindValue(timestamp, BeanProperties.value("timestamp", Long.class).observe(oAuth1),
                new UpdateValueStrategy().setConverter(IConverter.create(String.class, Long.class,
                        s -> {
                            try{
                                // A blank or whitespace-only entry is stored as 0; for example ""
                                // becomes 0L and "42" becomes 42L.
                                return Long.parseLong(StringUtils.defaultIfBlank((String) s, "0"));
                            }
                            catch(NumberFormatException e){
                                // Digits that overflow a long, such as "99999999999999999999", end
                                // up here. Returning the message String instead of a Long makes
                                // the after-convert validator fail, so the bean keeps its previous
                                // timestamp.
                                return String.format("Invalid number, should be between %s and %s", Long.MIN_VALUE, Long.MAX_VALUE);
                            }
                        }))
                        .setAfterConvertValidator(val -> val instanceof String ?
                                ValidationStatus.error((String)val) : ValidationStatus.ok())
                ,new UpdateValueStrategy().setConverter(IConverter.create(Long.class, String.class,
                        l -> Long.toString((Long) l))));
        // Shows the timestamp binding's validation status as a decoration at the top left of the
        // field, so an out-of-range entry is flagged next to the input.
        ControlDecorationSupport.create(timestampBind, SWT.TOP | SWT.LEFT);

        //Nonce
        bindingContext.bindValue(nonce, BeanProperties.value("nonce").observe(oAuth1));

        //Version
        bindingContext.bindValue(version, BeanProperties.value("version").observe(oAuth1));

        //Realm
        bindingContext.bindValue(realm, BeanProperties.value("realm").observe(oAuth1));
    }

}
