package io.toro.coder.httpclient.ui.header;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;

/**
 * An interface for managing HTTP headers.
 */
public interface HttpHeaderRegistry {

	/**
	 * Retrieves all the values for an HTTP header.
	 *
	 * @return An unmodifiable {@link Map} with each key representing the value and the value as the description of the
	 * value.
	 */
	Map<String, String> getValues(String name);

	/**
	 * Retrieves the description for an HTTP header.
	 *
	 * @return The description of the header. An empty {@link Optional} is returned if there is no description for the
	 * name.
	 */
	Optional<String> getDescription(String name);

	/**
	 * Retrieves the {@link HttpHeader} instance referred to by the name.
	 *
	 * @param name The HTTP header name.
	 * @return The {@link HttpHeader} instance if defined. An empty {@link Optional} is returned if there is no
	 * description for the name.
	 */
	Optional<HttpHeader> getHeader(String name);

	/**
	 * Retrieves all the HTTP headers defined, including response only headers.
	 *
	 * @return An unmodifiable {@link Collection} of {@link HttpHeader} instances.
	 */
	Collection<HttpHeader> getHeaders();
}
