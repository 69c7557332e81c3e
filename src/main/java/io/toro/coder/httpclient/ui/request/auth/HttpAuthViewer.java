/*
 * Shows one authentication editor at a time, switching between pages built up front, one for each
 * AuthType in the set given to the constructor. Each page is registered in a StackLayout under its
 * type. setAuth raises the page for the requested type and hands the auth object to the editor
 * that matches the object's runtime class. The editor fields stay null for types that were not in
 * the set, and NO_AUTH has no editor to receive data.
 */
package io.toro.coder.httpclient.ui.request.auth;

import io.toro.coder.httpclient.request.auth.AbstractAuth;
import io.toro.coder.httpclient.request.auth.AbstractAuth.AuthType;
import io.toro.coder.httpclient.request.auth.BasicAuth;
import io.toro.coder.httpclient.request.auth.IntegrateSessionAuth;
import io.toro.coder.httpclient.request.auth.OAuth1;
import io.toro.coder.httpclient.request.auth.OAuth2;
import io.toro.coder.httpclient.variable.VariableManager;
import io.toro.coder.ui.control.layout.StackLayout;

import java.util.Set;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class HttpAuthViewer {

    private final VariableManager variableManager;

    private Composite control;
    private StackLayout<AuthType> stackLayout;

    /**
     * Null until setAuth is called with a non-null auth object; after that, it holds the type last
     * passed there.
     */
    private AuthType authType;

    private HttpAuthBasicViewer basicAuthViewer;
    private HttpOAuth1Viewer oAuth1Viewer;
    private HttpOAuth2Viewer oAuth2Viewer;
    private IntegrateSessionAuthViewer integrateSessionAuthViewer;

    public HttpAuthViewer(Composite parent, VariableManager variableManager, Set<AuthType> authTypes) {
        this.variableManager = variableManager;
        this.control = parent = new Composite(parent, SWT.NONE);
        stackLayout = new StackLayout<>(parent);
        parent.setLayout(stackLayout);

        for (AuthType type : authTypes) {
            stackLayout.put(type, createControls(type, parent));
        }

        // The first page shown is the set's first element in iteration order; with an empty set no
        // page is raised.
        if (!authTypes.isEmpty()) {
            stackLayout.setTopControl(authTypes.iterator().next());
        }
    }

    public Control getControl() {
        return control;
    }

    public AuthType getAuthType() {
        return authType;
    }

    public void setAuth(AuthType authType, AbstractAuth httpAuth) {
        // A null auth changes nothing, neither the page shown nor the stored type.
        if (httpAuth == null) {
            return;
        }

        this.authType = authType;
        stackLayout.setTopControl(authType);
        // The page raised follows the authType argument, but the editor that receives the data is
        // chosen by the object's class. An object of any other class is ignored after the page
        // switch.
        if (httpAuth instanceof BasicAuth) {
            basicAuthViewer.setBasicAuth((BasicAuth) httpAuth);

        } else if (httpAuth instanceof OAuth1) {
            oAuth1Viewer.setOAuth1((OAuth1) httpAuth);

        } else if (httpAuth instanceof OAuth2) {
            oAuth2Viewer.setOAuth2((OAuth2) httpAuth);

        } else if (httpAuth instanceof IntegrateSessionAuth) {
            integrateSessionAuthViewer.setIntegrateSessionAuth((IntegrateSessionAuth) httpAuth);
        }
    }

    private Control createControls(AbstractAuth.AuthType authType, Composite parent) {
        switch(authType) {
        case NO_AUTH:
            return createNoAuthViewer(parent);
        case BASIC_AUTH:
            return createBasicAuthViewer(parent);
        case OAUTH1:
            return createOAuth1Viewer(parent);
        case OAUTH2:
            return createOAuth2Viewer(parent);
        case INTEGRATE_SESSION:
            return createIntegrateSessionAuthViewer(parent);
        default:
            // Any AuthType constant not listed above stops construction with this exception.
            throw new IllegalArgumentException(String.format("AuthType '%s' not handled", authType));
        }
    }

    private Control createBasicAuthViewer(Composite parent) {
        basicAuthViewer = new HttpAuthBasicViewer(parent, variableManager, SWT.NONE);
        GridDataFactory.fillDefaults().grab(true, true).applyTo(basicAuthViewer.getControl());
        return basicAuthViewer.getControl();
    }

    private Control createNoAuthViewer(Composite parent) {
        HttpNoAuthViewer noAuthViewer = new HttpNoAuthViewer(parent, SWT.NONE);
        GridDataFactory.fillDefaults().grab(true, true).applyTo(noAuthViewer);
        return noAuthViewer;
    }

    private Control createOAuth1Viewer(Composite parent) {
        // The OAuth 1.0 page is wrapped for vertical scrolling only, since SWT.V_SCROLL is the
        // only scroll style given.
        ScrolledComposite scrolledComposite = new ScrolledComposite(parent, SWT.V_SCROLL);
        GridDataFactory.fillDefaults().grab(true, true).applyTo(scrolledComposite);

        oAuth1Viewer = new HttpOAuth1Viewer(scrolledComposite, variableManager, SWT.NONE);
        scrolledComposite.setContent(oAuth1Viewer.getControl());
        // With both expand flags on, the content is stretched to fill the visible area but never
        // shrinks below the minimum size. When that minimum is taller than the area, the vertical
        // scrollbar appears; for example, content needing 600 pixels in a 400-pixel-high area
        // scrolls by 200.
        scrolledComposite.setExpandHorizontal(true);
        scrolledComposite.setExpandVertical(true);
        scrolledComposite.setMinSize(oAuth1Viewer.getControl().computeSize(SWT.DEFAULT, SWT.DEFAULT));
        oAuth1Viewer.getControl().requestLayout();

        // The minimum size is measured again whenever the scrolled area moves or resizes, so the
        // scroll range follows the content's current preferred size, and the content is laid out
        // again to match.
        scrolledComposite.addControlListener(new ControlListener() {

            @Override
            public void controlMoved(ControlEvent e) {
                scrolledComposite.setMinSize(oAuth1Viewer.getControl().computeSize(SWT.DEFAULT, SWT.DEFAULT));
                oAuth1Viewer.getControl().requestLayout();
            }

            @Override
            public void controlResized(ControlEvent e) {
                scrolledComposite.setMinSize(oAuth1Viewer.getControl().computeSize(SWT.DEFAULT, SWT.DEFAULT));
                oAuth1Viewer.getControl().requestLayout();
            }

        });

        return scrolledComposite;
    }

    private Control createOAuth2Viewer(Composite parent) {
        oAuth2Viewer = new HttpOAuth2Viewer(parent, variableManager, SWT.NONE);
        GridDataFactory.fillDefaults().grab(true, true).applyTo(oAuth2Viewer.getControl());
        return oAuth2Viewer.getControl();
    }

    private Control createIntegrateSessionAuthViewer(Composite parent) {
        integrateSessionAuthViewer = new IntegrateSessionAuthViewer(parent, variableManager, SWT.NONE);
        GridDataFactory.fillDefaults().grab(true, true).applyTo(integrateSessionAuthViewer.getControl());
        return integrateSessionAuthViewer.getControl();
    }

}
