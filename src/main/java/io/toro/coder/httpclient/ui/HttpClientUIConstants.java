package io.toro.coder.httpclient.ui;

/**
 * Interface of constants used throughout the HTTP Client plugin.
 */
public interface HttpClientUIConstants {

	/**
	 * The plug-in ID.
	 */
	String ID_PLUGIN = "io.toro.coder.httpclient.ui";

	/**
	 * The ID for the view.
	 */
	String ID_HTTP_CLIENT_VIEW = ID_PLUGIN + ".view.HttpClientView";
}
