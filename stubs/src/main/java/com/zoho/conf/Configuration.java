package com.zoho.conf;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the host application server's settings service. A value comes from the system
 * properties first, then from the host's settings file {@code <server.home>/conf/configuration.properties}.
 * An absent key answers null, or the default the caller gives.
 */
public final class Configuration {

	private static final Logger LOG = Logger.getLogger(Configuration.class.getName());

	private static volatile Properties fileProperties;

	private Configuration() {
	}

	private static Properties file() {
		Properties props = fileProperties;
		if (props == null) {
			props = new Properties();
			String home = System.getProperty("server.home");
			Path path = home == null ? null : Paths.get(home, "conf", "configuration.properties");
			if (path != null && Files.isRegularFile(path)) {
				try (InputStream in = Files.newInputStream(path)) {
					props.load(in);
				} catch (IOException e) {
					LOG.log(Level.WARNING, "Unable to read settings file " + path, e);
				}
			}
			fileProperties = props;
		}
		return props;
	}

	public static String getString(String key) {
		String value = System.getProperty(key);
		return value != null ? value : file().getProperty(key);
	}

	public static String getString(String key, String def) {
		String value = getString(key);
		return value != null ? value : def;
	}

	public static int getInteger(String key) {
		return getInteger(key, 0);
	}

	public static int getInteger(String key, int def) {
		try {
			String value = getString(key);
			return value != null ? Integer.parseInt(value.trim()) : def;
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public static long getLong(String key) {
		return getLong(key, 0L);
	}

	public static long getLong(String key, long def) {
		try {
			String value = getString(key);
			return value != null ? Long.parseLong(value.trim()) : def;
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public static boolean getBoolean(String key) {
		return Boolean.parseBoolean(getString(key));
	}

	public static boolean getBoolean(String key, String def) {
		return Boolean.parseBoolean(getString(key, def));
	}
}
