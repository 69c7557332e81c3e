package io.toro.coder.httpclient.ui.header;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

/**
 * Represents a HTTP header.
 */
public class HttpHeader {

	private final String name;
	private final String description;
	private final boolean responseOnly;
	private final Map<String, String> values;

	/**
	 * Creates a new instance for properties.
	 *
	 * @param name         The name of the HTTP header.
	 * @param description  The description of the HTTP header.
	 * @param responseOnly {@code true} if the HTTP header is used for responses only, {@code false} otherwise.
	 * @param values       HTTP header values.
	 */
	public HttpHeader(String name, String description, boolean responseOnly, Map<String, String> values) {
		// Name and description are required, so the getters can promise non-null results.
		this.name = Objects.requireNonNull(name, "null name");
		this.description = Objects.requireNonNull(description, "null description");
		// The caller's map is wrapped, not copied, so later changes to it still show through; a
		// null map fails here.
		this.values = Collections.unmodifiableMap(values);
		this.responseOnly = responseOnly;
	}

	/**
	 * The name of the HTTP header.
	 *
	 * @return The name. Never {@code null}.
	 */
	public String getName() {
		return name;
	}

	/**
	 * A description for the HTTP header.
	 *
	 * @return The description. Never {@code null}.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * A flag indicating if the header is used for responses only.
	 *
	 * @return {@code true} if the header is for responses only else {@code false}.
	 */
	public boolean isResponseOnly() {
		return responseOnly;
	}

	/**
	 * The values for the HTTP header. The key is value and the value is the description.
	 *
	 * @return The values. Never {@code null}. The map has zero or more {@link Map.Entry} instances.
	 */
	public Map<String, String> getValues() {
		// Keys are the allowed values and map values are their descriptions.
		return this.values;
	}
}
