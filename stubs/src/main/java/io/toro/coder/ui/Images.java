// Replaces the IDE's framework class io.toro.coder.ui.Images (the IDE is not available).
package io.toro.coder.ui;

/**
 * Image keys for {@link CoderUIPlugin#getImage(String)}.
 */
public interface Images {

    String ADD = "add";
    String DELETE = "delete";
    String ERROR_OVERLAY = "error_overlay";
    String INFO = "info";
    String REFRESH = "refresh";
    String REST_BODY_PARAMETER = "rest_body_parameter";
    String REST_COOKIE = "rest_cookie";
    String REST_HEADERS = "rest_headers";
    String REST_PARAMETERS = "rest_parameters";
    String REST_RESPONSES = "rest_responses";
    String REST_SUMMARY = "rest_summary";
    String SET_EXPRESSION = "set_expression";
    String USER_MANAGER = "user_manager";
    String WARNING = "warning";
}
