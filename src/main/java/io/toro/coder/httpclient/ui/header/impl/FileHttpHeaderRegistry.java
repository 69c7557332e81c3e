/*
 * Loads HTTP header definitions from a JSON array bundled with the plugin the first time any query
 * runs, then answers every lookup from an in-memory map keyed by the lower-cased header name, so
 * lookups ignore case. Each public query calls checkInit before touching the map, so the
 * OSGi-injected ObjectMapper must be set before the first query. The load is attempted once, and a
 * read failure is only logged.
 */
package io.toro.coder.httpclient.ui.header.impl;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import io.toro.coder.httpclient.ui.HttpClientUIConstants;
import io.toro.coder.httpclient.ui.header.HttpHeader;
import io.toro.coder.httpclient.ui.header.HttpHeaderRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class FileHttpHeaderRegistry implements HttpHeaderRegistry {

	private static final Logger logger = LoggerFactory.getLogger(FileHttpHeaderRegistry.class);

	private ObjectMapper objectMapper;

	private Map<String, HttpHeader> headers;

	/**
	 * Set in a finally block, so a load that fails is never retried and leaves the map with
	 * whatever was added before the failure.
	 */
	private boolean initialized;

	@Reference
	public void setObjectMapper(ObjectMapper objectMapper) {
		this.objectMapper = Objects.requireNonNull(objectMapper, "null objectMapper");
	}

	@Override
	public Map<String, String> getValues(String headerName) {
		checkInit();

		// The name is lower-cased to match the keys built in init; a null name throws
		// NullPointerException here.
		HttpHeader header = headers.get(headerName.toLowerCase());
		if (header == null) {
			// An unknown header yields an empty map rather than null, so callers can iterate
			// without a check.
			return Collections.emptyMap();
		}
		return header.getValues();
	}

	@Override
	public Optional<String> getDescription(String headerName) {
		checkInit();

		return Optional.ofNullable(headers.get(headerName.toLowerCase())).map(HttpHeader::getDescription);
	}

	@Override
	public Optional<HttpHeader> getHeader(String headerName) {
		checkInit();

		return Optional.ofNullable(headers.get(headerName.toLowerCase()));
	}

	@Override
	public Collection<HttpHeader> getHeaders() {
		checkInit();

		// A read-only view over the live map values, not a copy.
		return Collections.unmodifiableCollection(headers.values());
	}

	// Loads the header definitions bundled with the plugin, keyed by lower-cased header name.
	private void init() {
		this.headers = new HashMap<>();

		// The platform:/plugin URL resolves to a file inside the bundle identified by the plugin
		// ID.
		String filePath = String.format("platform:/plugin/%s/http_headers.json", HttpClientUIConstants.ID_PLUGIN);
		try (InputStream in = new URL(filePath).openStream()) {
			JsonNode root = objectMapper.readTree(in);
			TypeReference<Map<String, String>> mapType = new TypeReference<Map<String, String>>() {
			};
			((ArrayNode) root).forEach(node -> {
				// Each array element needs name, description, responseOnly and values fields, and
				// values is converted into a String-to-String map; a missing name or description
				// makes get return null and asText throw.
				HttpHeader header = new HttpHeader(node.get("name").asText(), node.get("description").asText(),
						node.get("responseOnly").asBoolean(), objectMapper.convertValue(node.get("values"), mapType));

				// If two entries differ only in case, such as Accept and accept, the later one
				// replaces the earlier.
				headers.put(header.getName().toLowerCase(), header);
			});
		} catch (IOException e) {
			logger.error(String.format("Failed to load headers file '%s'", filePath), e);
		} finally {
			this.initialized = true;
		}
	}

	private void checkInit() {
		if (!initialized) {
			init();
		}
	}
}
