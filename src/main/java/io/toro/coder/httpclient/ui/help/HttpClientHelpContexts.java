/*
 * Constant help context IDs for the HTTP client UI, one for each view, dialog and wizard, all
 * under one plugin prefix, grouped in a class that cannot be instantiated and is registered
 * through the HelpContextConstants annotation.
 */
package io.toro.coder.httpclient.ui.help;

import io.toro.coder.help.HelpContextConstants;

@SuppressWarnings("all")
@HelpContextConstants(pluginId = "io.toro.coder.httpclient.ui")
public abstract class HttpClientHelpContexts {
  /**
   * Not meant to be instantiated.
   */
  private HttpClientHelpContexts() {
    // Throwing here stops instantiation even through reflection, which the private modifier alone
    // would allow.
    throw new UnsupportedOperationException();
  }

  public static final String HTTP_CLIENT_VIEW = "io.toro.coder.httpclient.ui.http_client_view";

  public static final String COOKIE_MANAGER_DIALOG = "io.toro.coder.httpclient.ui.cookie_manager_dialog";

  public static final String IMPORT_REQUEST_WIZARD = "io.toro.coder.httpclient.ui.import_request_wizard";

  public static final String EXPORT_REQUEST_WIZARD = "io.toro.coder.httpclient.ui.export_request_wizard";

  public static final String CONFIGURE_REQUEST_GROUP_DIALOG = "io.toro.coder.httpclient.ui.configure_request_group_dialog";

  public static final String SAVE_REQUEST_DIALOG = "io.toro.coder.httpclient.ui.save_request_dialog";

  public static final String VARIABLES_DIALOG = "io.toro.coder.httpclient.ui.variables_dialog";
}
