/*
 * Reads serverconfig.properties through the class loader once, at construction, and builds the
 * directory service base URL from its host and port entries. A missing resource or a read error is
 * thrown as the unchecked ServerConfigException, so creating a ServerConfig can fail at runtime.
 */
package com.assaabloy.cliq.sdk.core.backend.directoryservice;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;

/**
 * Simple utility mechanism for loading individual environment settings for server URL construction
 */
class ServerConfig {

	private final Properties properties;

	ServerConfig() {
		this(new Properties());
	}

	private ServerConfig(Properties properties) {
		this.properties = properties;
		loadProperties();
	}

	String buildDirectoryServiceUrl() {
		String host = getProperty("directoryServiceHost");
		String port = getProperty("directoryServicePort");

		// A missing host is printed as null and a missing port as 0. A port value that is not a
		// number throws NumberFormatException.
		return String.format(Locale.ROOT, "https://%s:%d/", host, parsePort(port));
    }

	static InputStream openConfigResource(String resourceName) {
		InputStream inputStream = getResourceStream(ServerConfig.class.getClassLoader(), resourceName);
		if (inputStream == null) {
			throw new ServerConfigException("Couldn't find resource.");
		}
		return inputStream;
	}

	private static InputStream getResourceStream(ClassLoader classLoader, String resourceName) {
		// With no class loader there is nothing to search, so null is returned and
		// openConfigResource reports the resource as missing.
		return classLoader == null ? null : classLoader.getResourceAsStream(resourceName);
	}

	private void loadProperties() {
		// try-with-resources closes the stream even when load throws.
		try (InputStream configResource = openConfigResource("serverconfig.properties")) {
			properties.load(configResource);
		} catch (IOException e) {
			throw new ServerConfigException(e);
		}
	}

	static class ServerConfigException extends RuntimeException {

		private static final long serialVersionUID = -3261771486660243694L;

		ServerConfigException(String message) {
			super(message);
		}

		ServerConfigException(Throwable cause) {
			super(cause);
		}
	}

	private static int parsePort(String port) {
		return port == null ? 0 : Integer.parseInt(port);
	}

	private String getProperty(String key) {
		return properties.getProperty(key);
	}
}
