package io.toro.coder.httpclient.ui;

import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * The plug-in's activator. The dialogs keep their settings under this plug-in.
 */
public class HttpClientUIPlugin extends AbstractUIPlugin {

    /**
     * Set by the constructor, so this stays null until the plug-in has been created.
     */
    private static HttpClientUIPlugin instance;

    public HttpClientUIPlugin() {
        instance = this;
    }

    public static HttpClientUIPlugin getInstance() {
        return instance;
    }

}
